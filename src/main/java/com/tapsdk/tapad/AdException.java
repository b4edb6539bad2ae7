/*
 * A failed ad load with its SDK error code (see ErrorCode).
 */
package com.tapsdk.tapad;

public class AdException extends Exception {
    public final int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }
}

/*
 * Device check result codes: the status byte the security module reports for each code (the code
 * itself, 12 = unknown as 0xFF), and the failures reported so far.
 */
package com.tapsdk.tapad;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceCodes {
    public static final int UNKNOWN = 12;
    /** Reported failure codes, oldest first. */
    public static final List<Integer> reported = new CopyOnWriteArrayList<>();

    private DeviceCodes() {
    }

    public static int statusOf(int code) {
        return code == UNKNOWN ? 0xFF : code;
    }

    public static void report(int code) {
        reported.add(code);
    }
}

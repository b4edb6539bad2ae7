/*
 * Base64 with the URL- and header-safe alphabet ('-' and '_') and no padding, for the ids the SDK
 * builds (track ids, request ids), which travel in URLs, headers and JSON.
 */
package com.tapsdk.tapad.group.utils;

import java.io.UnsupportedEncodingException;

public class CustomBase64 {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final CustomBase64 INSTANCE = new CustomBase64();

    public static CustomBase64 getInstance() {
        return INSTANCE;
    }

    /**
     * Every 3 bytes give 4 characters; a last group of 1 or 2 bytes gives 2 or 3.
     */
    public String encode(byte[] data) throws UnsupportedEncodingException {
        byte[] out = new byte[(data.length * 4 + 2) / 3];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            int chars = data.length - i >= 3 ? 4 : data.length - i + 1;
            for (int k = 0; k < chars; k++) {
                out[o++] = (byte) ALPHABET[(n >> (18 - 6 * k)) & 0x3f];
            }
        }
        return new String(out, 0, o, "US-ASCII");
    }
}

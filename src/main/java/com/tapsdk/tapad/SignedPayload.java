/*
 * A request the security module signed: header values and body. The module writes it as records
 * of 2-byte tag, 4-byte length (both little-endian) and value: 1 zilean (time/sequence), 2 fortune
 * (nonce), 3 zac (signature), 4 version, 5 request id, 6 body.
 */
package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SignedPayload {
    public String zilean;
    public String fortune;
    public String zac;
    public String version;
    public String requestId;
    public byte[] body;

    /** Null when the records are truncated or there is no body. */
    public static SignedPayload parse(byte[] data) {
        if (data == null) {
            return null;
        }
        SignedPayload p = new SignedPayload();
        int pos = 0;
        while (pos < data.length) {
            if (pos + 6 > data.length) {
                return null;
            }
            int tag = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
            long len = (data[pos + 2] & 0xFFL) | (data[pos + 3] & 0xFFL) << 8
                    | (data[pos + 4] & 0xFFL) << 16 | (data[pos + 5] & 0xFFL) << 24;
            pos += 6;
            if (len > data.length - pos) {
                return null;
            }
            byte[] value = Arrays.copyOfRange(data, pos, pos + (int) len);
            pos += (int) len;
            String s = new String(value, StandardCharsets.UTF_8);
            switch (tag) {
                case 1: p.zilean = s; break;
                case 2: p.fortune = s; break;
                case 3: p.zac = s; break;
                case 4: p.version = s; break;
                case 5: p.requestId = s; break;
                case 6: p.body = value; break;
                default: break;
            }
        }
        return p.body == null ? null : p;
    }
}

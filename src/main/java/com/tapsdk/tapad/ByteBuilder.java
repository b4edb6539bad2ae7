/*
 * Growable byte buffer for module input: strings as 4-byte little-endian length plus UTF-8 bytes
 * (null as empty), longs as 8 little-endian bytes. buffer[0..size) holds the data.
 */
package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ByteBuilder {
    public byte[] buffer;
    public int size;

    public ByteBuilder(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    public ByteBuilder append(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        writeLe(b.length, 4);
        ensure(b.length);
        System.arraycopy(b, 0, buffer, size, b.length);
        size += b.length;
        return this;
    }

    public ByteBuilder append(long v) {
        writeLe(v, 8);
        return this;
    }

    private void writeLe(long v, int n) {
        ensure(n);
        for (int i = 0; i < n; i++) {
            buffer[size++] = (byte) (v >>> (8 * i));
        }
    }

    private void ensure(int extra) {
        if (size + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + extra));
        }
    }
}

/*
 * Device check result codes: the codes 1..count, in order.
 */
package com.tapsdk.tapad;

public final class CodeTable {
    private CodeTable() {
    }

    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}

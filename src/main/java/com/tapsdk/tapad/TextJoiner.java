/*
 * Small string helper: builderOf starts a builder holding the given parts in order, for callers
 * that go on appending.
 */
package com.tapsdk.tapad;

public final class TextJoiner {
    private TextJoiner() {
    }

    public static StringBuilder builderOf(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }
}

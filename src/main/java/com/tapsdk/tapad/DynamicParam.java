/*
 * A setting that may be changed remotely: its stored name, how its raw value is parsed (with the
 * caller's default), and whether a raw value counts as set.
 */
package com.tapsdk.tapad;

public final class DynamicParam {
    public final String key;
    public final Parser parser;
    public final PresenceCheck presenceCheck;

    public DynamicParam(String key, Parser parser, PresenceCheck presenceCheck) {
        this.key = key;
        this.parser = parser;
        this.presenceCheck = presenceCheck;
    }

    public interface Parser {
        Object parse(String raw, Object def);
    }

    public interface PresenceCheck {
        boolean isSet(String raw);
    }
}

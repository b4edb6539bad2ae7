/*
 * The SDK's stored settings. A setting named k is the system property "tapad.setting.k"; a blank or
 * unparsable value gives the setting's default.
 */
package com.tapsdk.tapad;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class SettingsStore {
    public static final String PREFIX = "tapad.setting.";
    private static final SettingsStore INSTANCE = new SettingsStore();

    private SettingsStore() {
    }

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    public static SettingsStore get() {
        return INSTANCE;
    }

    /** Raw stored value, null when unset. */
    public String get(String key) {
        return key == null ? null : System.getProperty(PREFIX + key);
    }

    public <T> T get(Key<T> key) {
        String raw = get(key.name);
        if (raw == null || raw.trim().isEmpty()) {
            return key.defaultValue();
        }
        try {
            return key.parse(raw.trim());
        } catch (RuntimeException e) {
            return key.defaultValue();
        }
    }

    /** All stored settings by name. */
    public Map<String, String> getAll() {
        Map<String, String> all = new LinkedHashMap<>();
        Properties props = System.getProperties();
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                all.put(name.substring(PREFIX.length()), props.getProperty(name));
            }
        }
        return all;
    }

    /** A named, typed setting; its default may come from another setting (e.g. a host property). */
    public abstract static class Key<T> {
        public final String name;

        protected Key(String name) {
            this.name = name;
        }

        abstract T parse(String raw);

        abstract T defaultValue();
    }

    public static Key<String> string(String name, final String def) {
        return new Key<String>(name) {
            String parse(String raw) {
                return raw;
            }

            String defaultValue() {
                return def;
            }
        };
    }

    /** A string setting whose default is read from the system property fallbackProperty at each get. */
    public static Key<String> stringOrProperty(String name, final String fallbackProperty) {
        return new Key<String>(name) {
            String parse(String raw) {
                return raw;
            }

            String defaultValue() {
                return System.getProperty(fallbackProperty, "");
            }
        };
    }

    public static Key<Boolean> bool(String name, final boolean def) {
        return new Key<Boolean>(name) {
            Boolean parse(String raw) {
                return Boolean.valueOf(raw);
            }

            Boolean defaultValue() {
                return def;
            }
        };
    }
}

/*
 * Media-wide key/value settings the app sets through DirichletSdk.putMediaGlobalSettings. They are
 * copied into each network's media config and sent along with config requests and events. Not
 * thread-safe on its own: DirichletSdkImpl guards it with its monitor.
 */
package com.tapsdk.tapad;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MediaGlobalSettings {
    private final Map<String, String> settings = new LinkedHashMap<>();

    /**
     * Stores the value and reports whether it differs from the one stored before.
     */
    public boolean put(String key, String value) {
        if (settings.containsKey(key) && Objects.equals(settings.get(key), value)) {
            return false;
        }
        settings.put(key, value);
        return true;
    }

    /**
     * A copy, so the caller may keep or change it freely.
     */
    public Map<String, String> toMap() {
        return new LinkedHashMap<>(settings);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException ignored) {
            }
        }
        return object;
    }
}

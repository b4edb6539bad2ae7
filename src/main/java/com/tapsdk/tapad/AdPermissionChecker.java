/*
 * Impression guard: a loaded ad (by ad type and track id) may be presented once. An empty track id
 * cannot be told apart and is always allowed.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.AdType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AdPermissionChecker {
    private static final int MAX_REMEMBERED = 256;
    private static final Set<String> presented = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > MAX_REMEMBERED;
        }
    });

    private AdPermissionChecker() {
    }

    public static synchronized boolean isAllowed(AdType type, String trackId) {
        if (trackId == null || trackId.isEmpty()) {
            return true;
        }
        return presented.add(type.name() + ":" + trackId);
    }
}

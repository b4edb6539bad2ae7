package com.tapsdk.tapad.internal.runtime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Surface sessions registered per instance handle.
 */
public final class SurfaceSessions {
    private final HashMap<Integer, ArrayList<Object>> sessions = new HashMap<>();

    /**
     * A copy of the sessions of the handle, empty when there are none.
     */
    public synchronized ArrayList sessionsFor(int handle) {
        ArrayList<Object> list = sessions.get(handle);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    synchronized void add(int handle, Object session) {
        ArrayList<Object> list = sessions.get(handle);
        if (list == null) {
            list = new ArrayList<>();
            sessions.put(handle, list);
        }
        list.add(session);
    }

    synchronized void remove(int handle) {
        sessions.remove(handle);
    }
}

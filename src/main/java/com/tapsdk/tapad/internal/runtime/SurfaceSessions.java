/*
 * Surface sessions opened for each instance handle; the sessions themselves are kept as plain
 * objects.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.ArrayList;
import java.util.HashMap;

public final class SurfaceSessions {
    /**
     * Maps each handle to its sessions in insertion order; remove drops a handle's entry once its
     * list empties, so a present key always has at least one session.
     */
    private final HashMap<Integer, ArrayList<Object>> sessions = new HashMap<>();

    /**
     * Returns a copy, so callers can iterate it while other threads add or remove; an unknown
     * handle gives a new empty list, never null.
     */
    public synchronized ArrayList sessionsFor(int handle) {
        ArrayList<Object> list = sessions.get(handle);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized void add(int handle, Object session) {
        ArrayList<Object> list = sessions.get(handle);
        if (list == null) {
            list = new ArrayList<>();
            sessions.put(handle, list);
        }
        list.add(session);
    }

    public synchronized void remove(int handle, Object session) {
        ArrayList<Object> list = sessions.get(handle);
        if (list != null) {
            // ArrayList.remove(Object) drops only the first equal entry, so a session added twice
            // needs two removes.
            list.remove(session);
            if (list.isEmpty()) {
                sessions.remove(handle);
            }
        }
    }
}

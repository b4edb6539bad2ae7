/*
 * SDK self-monitoring: the tracker's param log lists which dynamic settings were read and how
 * often.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TapAdMonitor {
    private static final TapAdMonitor INSTANCE = new TapAdMonitor();

    public final Tracker tracker = new Tracker();
    /** Read count per dynamic setting name, kept by ParamReadCallback. */
    public final Map<String, Integer> paramReads = new ConcurrentHashMap<>();

    public static TapAdMonitor getInstance() {
        return INSTANCE;
    }

    public static final class Tracker {
        public final ParamLog paramLog = new ParamLog();
    }

    public static final class ParamLog {
        /** "event:key" entries in the order recorded. */
        public final List<String> entries = new ArrayList<>();

        public void record(String key, String event, ParamReadCallback callback) {
            synchronized (entries) {
                entries.add(event + ":" + key);
            }
            if (callback != null) {
                callback.onRecorded(key);
            }
        }
    }
}

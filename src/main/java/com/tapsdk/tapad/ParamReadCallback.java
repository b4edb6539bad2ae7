/*
 * Called when a dynamic setting read was logged; counts the read in the monitor.
 */
package com.tapsdk.tapad;

public final class ParamReadCallback {
    private final TapAdMonitor monitor;

    public ParamReadCallback(TapAdMonitor monitor) {
        this.monitor = monitor;
    }

    public void onRecorded(String key) {
        synchronized (monitor.paramReads) {
            Integer n = monitor.paramReads.get(key);
            monitor.paramReads.put(key, n == null ? 1 : n + 1);
        }
    }
}

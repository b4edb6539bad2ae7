/*
 * Load outcome of a WasmRewardAd: 0 idle, 1 loading, 2 failed before loading, 3 finished.
 */
package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicInteger;

public final class LoadState {
    public final AtomicInteger value = new AtomicInteger(0);
}

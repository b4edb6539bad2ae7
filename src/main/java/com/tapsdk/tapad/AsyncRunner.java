/*
 * Runs SDK background work on a shared pool of daemon threads.
 */
package com.tapsdk.tapad;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncRunner {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TapAd-Async");
        t.setDaemon(true);
        return t;
    });

    private AsyncRunner() {
    }

    public static void run(Runnable task) {
        POOL.execute(task);
    }
}

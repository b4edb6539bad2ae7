/*
 * Hands the result of an asynchronous module load to a waiting thread: the module or the error is
 * stored, then the latch is released.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ModuleLoadListener {
    private final AtomicReference<WasmModule> loaded;
    private final CountDownLatch latch;
    private final AtomicReference<Throwable> error;

    public ModuleLoadListener(AtomicReference<WasmModule> loaded, CountDownLatch latch,
                              AtomicReference<Throwable> error) {
        this.loaded = loaded;
        this.latch = latch;
        this.error = error;
    }

    public void onLoaded(WasmModule module) {
        loaded.set(module);
        latch.countDown();
    }

    public void onError(Throwable t) {
        error.set(t);
        latch.countDown();
    }
}

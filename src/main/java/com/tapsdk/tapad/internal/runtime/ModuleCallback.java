package com.tapsdk.tapad.internal.runtime;

/**
 * Answer of a module load; runs on the runtime queue thread.
 */
public interface ModuleCallback {
    void onLoaded(WasmModule module);

    void onError(Throwable error);
}

/*
 * Answer of an asynchronous module load; called on the runtime queue thread.
 */
package com.tapsdk.tapad.internal.runtime;

public interface ModuleCallback {
    void onLoaded(WasmModule module);

    void onError(Throwable error);
}

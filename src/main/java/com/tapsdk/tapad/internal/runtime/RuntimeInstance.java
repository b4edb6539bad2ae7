/*
 * One ad instance inside a loaded module, identified by the handle the module's
 * ad_create_instance export returns; its events go to the callback bound to that handle.
 */
package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

public final class RuntimeInstance {
    public final WasmModule module;
    public final int handle;
    private volatile boolean released;

    private RuntimeInstance(WasmModule module, int handle) {
        this.module = module;
        this.handle = handle;
    }

    /**
     * The runtime keeps the instance until release, so the returned reference stays set; it is
     * empty when the module has no ad_create_instance or answers a negative handle.
     */
    public static WeakReference<RuntimeInstance> create(WasmModule module, EventCallback callback) {
        if (module == null || !module.hasFunction("ad_create_instance")) {
            return new WeakReference<>(null);
        }
        int handle = module.callIntSync("ad_create_instance");
        if (handle < 0) {
            return new WeakReference<>(null);
        }
        RuntimeInstance instance = new RuntimeInstance(module, handle);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.registerCallback(handle, callback);
        runtime.keep(instance);
        return new WeakReference<>(instance);
    }

    public void release() {
        synchronized (this) {
            if (released) return;
            released = true;
        }
        DirichletRuntime.getInstance().forget(this);
        if (module.hasFunction("ad_destroy_instance")) {
            module.callVoid("ad_destroy_instance", handle);
        }
    }

    public boolean isReleased() {
        return released;
    }
}

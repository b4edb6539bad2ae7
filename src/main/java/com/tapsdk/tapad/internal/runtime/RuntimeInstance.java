package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

/**
 * One ad instance inside a shared module, known to the module by its handle. The runtime keeps
 * it alive until release.
 */
public final class RuntimeInstance {
    public final int handle;
    public final WasmModule module;
    private volatile boolean released;

    private RuntimeInstance(int handle, WasmModule module) {
        this.handle = handle;
        this.module = module;
    }

    public static WeakReference<RuntimeInstance> create(WasmModule module, EventCallback callback) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        RuntimeInstance instance = new RuntimeInstance(runtime.nextHandle.getAndIncrement(), module);
        runtime.instances.put(instance.handle, instance);
        runtime.registerCallback(instance.handle, callback);
        return new WeakReference<>(instance);
    }

    public void release() {
        if (released) return;
        released = true;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.instances.remove(handle);
        runtime.callbacks.remove(handle);
        runtime.surfaceSessions().remove(handle);
    }

    public boolean isReleased() {
        return released;
    }
}

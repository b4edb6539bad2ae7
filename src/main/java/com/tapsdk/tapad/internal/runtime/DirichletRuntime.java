/*
 * Process-wide wasm runtime: loads modules from the app's assets with Chicory, keeps them by
 * name, runs module work on one queue thread, and keeps per-handle event callbacks and surface
 * sessions.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.AdSurfaceListener;
import com.tapsdk.tapad.SurfaceSession;
import com.tapsdk.tapad.SurfaceSessionUtil;
import com.tapsdk.tapad.ModuleLoadListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DirichletRuntime {
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    /**
     * The application context is preferred; the first non-null context passed to init is kept.
     */
    private volatile Context context;
    /**
     * A single thread runs module loads and module work one at a time in submission order; the
     * queue is null until init has a context.
     */
    private volatile ExecutorService queue;
    /**
     * Modules are keyed by the name given at load, not by asset path.
     */
    private final ConcurrentHashMap<String, WasmModule> modules = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, EventCallback> callbacks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, RuntimeInstance> instances = new ConcurrentHashMap<>();
    private final SurfaceSessions surfaceSessions = new SurfaceSessions();

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * Repeated calls keep the first context and queue; a null context on the first call creates no
     * queue, because the queue needs a context.
     */
    public synchronized void init(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (queue == null && this.context != null) {
            queue = Executors.newSingleThreadExecutor(r -> new Thread(r, "TapAd-WasmRuntime"));
        }
    }

    public void initRuntimeOnly(Context context) {
        init(context);
    }

    public boolean isInitialized() {
        return context != null && queue != null;
    }

    /**
     * Returns false instead of throwing when there is no queue or the executor rejects the task,
     * so callers can report the failure themselves.
     */
    public boolean runOnRuntimeQueue(Runnable task) {
        ExecutorService executor = queue;
        if (executor == null) return false;
        try {
            executor.execute(task);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public void loadModuleFromBundle(String bundle, String path, String name, ModuleCallback callback) {
        // Bundle and path are joined with "/", so "sdk" and "core.wasm" open the asset
        // "sdk/core.wasm".
        loadModule(bundle + "/" + path, name, callback);
    }

    public void loadSecurityModuleFromAsset(String assetPath, String name, final ModuleLoadListener listener) {
        loadModule(assetPath, name, new ModuleCallback() {
            @Override
            public void onLoaded(WasmModule module) {
                listener.onLoaded(module);
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        });
    }

    public WasmModule getModule(String name) {
        return name == null ? null : modules.get(name);
    }

    /** A module already loaded under the name is reused; every other path reads the asset. */
    private void loadModule(final String assetPath, final String name, final ModuleCallback callback) {
        // The asset is read and both callbacks run on the queue thread.
        if (!runOnRuntimeQueue(() -> {
            WasmModule module;
            try {
                // The lock makes the lookup and put one step, so two loads under one name build
                // one module; a later load under that name with another path gets the first
                // module.
                synchronized (modules) {
                    module = modules.get(name);
                    if (module == null) {
                        module = new WasmModule(this, readAsset(assetPath));
                        modules.put(name, module);
                    }
                }
            } catch (Throwable t) {
                // Nothing is stored on failure, so a later load with the same name reads the asset
                // again.
                callback.onError(t);
                return;
            }
            callback.onLoaded(module);
        })) {
            // Without a working queue the error reaches the callback at once, on the caller's
            // thread.
            callback.onError(new IllegalStateException("wasm runtime not initialized"));
        }
    }

    private byte[] readAsset(String assetPath) throws Exception {
        // The context is set whenever this runs, because the queue exists only after init stored a
        // context.
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the asset in chunks of up to 8 KB until read returns -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * One callback per handle: a later one replaces the earlier, and null unregisters it.
     */
    public void registerCallback(int handle, EventCallback callback) {
        if (callback == null) {
            callbacks.remove(handle);
        } else {
            callbacks.put(handle, callback);
        }
    }

    EventCallback callbackFor(int handle) {
        return callbacks.get(handle);
    }

    void keep(RuntimeInstance instance) {
        instances.put(instance.handle, instance);
    }

    void forget(RuntimeInstance instance) {
        // The two-argument remove drops the entry only if it still maps to this instance, so a
        // newer instance under the same handle stays; the handle's callback is removed regardless.
        instances.remove(instance.handle, instance);
        callbacks.remove(instance.handle);
        // A released instance's surface sessions end with it.
        for (Object session : surfaceSessions.sessionsFor(instance.handle)) {
            SurfaceSessionUtil.release((SurfaceSession) session);
        }
    }

    public void registerAdSurface(int handle, WasmModule module, AdSurfaceListener listener, AdSurfaceListener owner) {
        // With no activity, no surface session is opened.
        registerAdSurface(handle, module, listener, owner, null);
    }

    /** Presenting in an activity opens a surface session for the handle; the listeners are not kept. */
    public void registerAdSurface(int handle, WasmModule module, AdSurfaceListener listener, AdSurfaceListener owner, Activity activity) {
        // Without an activity the call changes nothing.
        if (activity != null) {
            surfaceSessions.add(handle, new SurfaceSession(handle, activity));
        }
    }

    public SurfaceSessions surfaceSessions() {
        return surfaceSessions;
    }
}

package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.AdSurfaceListener;
import com.tapsdk.tapad.ModuleLoadListener;
import com.tapsdk.tapad.SurfaceSession;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide wasm runtime: loads modules from assets, runs queued module work on one thread and
 * routes module events to the callback registered for each instance handle.
 */
public final class DirichletRuntime {
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TapAd-WasmRuntime");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, WasmModule> modules = new ConcurrentHashMap<>();
    private final SurfaceSessions surfaceSessions = new SurfaceSessions();
    final Map<Integer, EventCallback> callbacks = new ConcurrentHashMap<>();
    final Map<Integer, RuntimeInstance> instances = new ConcurrentHashMap<>();
    final AtomicInteger nextHandle = new AtomicInteger(1);
    private volatile Context context;

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        initRuntimeOnly(context);
    }

    public void initRuntimeOnly(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
    }

    public boolean isInitialized() {
        return context != null;
    }

    public void loadModuleFromBundle(String bundle, String path, String name, ModuleCallback callback) {
        loadAsset(bundle + "/" + path, name, callback);
    }

    public void loadSecurityModuleFromAsset(String assetPath, String name, final ModuleLoadListener listener) {
        loadAsset(assetPath, name, new ModuleCallback() {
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

    /**
     * A module already loaded under the name is reused; the callback runs on the runtime queue.
     */
    private void loadAsset(final String assetPath, final String name, final ModuleCallback callback) {
        boolean queued = runOnRuntimeQueue(() -> {
            WasmModule module = modules.get(name);
            if (module == null) {
                try (InputStream in = context.getAssets().open(assetPath)) {
                    module = new WasmModule(name, in);
                    modules.put(name, module);
                } catch (Throwable t) {
                    callback.onError(t);
                    return;
                }
            }
            callback.onLoaded(module);
        });
        if (!queued) {
            callback.onError(new IllegalStateException("wasm runtime queue unavailable"));
        }
    }

    public WasmModule getModule(String name) {
        return name == null ? null : modules.get(name);
    }

    public boolean runOnRuntimeQueue(Runnable task) {
        try {
            queue.execute(task);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public void registerCallback(int handle, EventCallback callback) {
        callbacks.put(handle, callback);
    }

    public void registerAdSurface(int handle, WasmModule module, Object owner, AdSurfaceListener listener) {
        registerAdSurface(handle, module, owner, listener, null);
    }

    public void registerAdSurface(int handle, WasmModule module, Object owner, AdSurfaceListener listener, Activity activity) {
        surfaceSessions.add(handle, new SurfaceSession(handle, module, owner, listener, activity));
    }

    public SurfaceSessions surfaceSessions() {
        return surfaceSessions;
    }

    /**
     * Called from the module's emit_event import; events for an unknown handle are dropped.
     */
    void dispatch(int handle, String type, String payload) {
        EventCallback callback = callbacks.get(handle);
        if (callback != null) {
            callback.onEvent(type, payload);
        }
    }
}

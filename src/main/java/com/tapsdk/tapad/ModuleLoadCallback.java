/*
 * Hands the loaded portable reward module to its ad, or fails the ad's load.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ModuleCallback;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Hands a finished module load to its ad: on success the ad receives this runtime together with
 * the module, and on failure the ad is failed with the load error as the cause.
 */
public class ModuleLoadCallback implements ModuleCallback {
    /**
     * The ad that receives the result, whichever way the load ends.
     */
    protected final WasmRewardAd ad;
    /**
     * Kept so the ad is handed the same runtime that loaded the module.
     */
    protected final DirichletRuntime runtime;

    public ModuleLoadCallback(WasmRewardAd ad, DirichletRuntime runtime) {
        this.ad = ad;
        this.runtime = runtime;
    }

    @Override
    public void onLoaded(WasmModule module) {
        ad.onRuntimeReady(runtime, module);
    }

    @Override
    public void onError(Throwable error) {
        // The error is wrapped rather than passed on, so the ad's failure carries a fixed message
        // with the original cause attached.
        ad.fail(new RuntimeException("wasm module load failed", error));
    }
}

/*
 * ModuleLoadCallback for an ABI-specific build; a failure names the path that was tried.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

public final class AotModuleLoadCallback extends ModuleLoadCallback {
    public final String aotPath;

    public AotModuleLoadCallback(WasmRewardAd ad, DirichletRuntime runtime, String aotPath) {
        super(ad, runtime);
        this.aotPath = aotPath;
    }

    @Override
    public void onError(Throwable error) {
        ad.fail(new RuntimeException("wasm module load failed: " + aotPath, error));
    }
}

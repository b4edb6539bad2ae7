/*
 * TapADN's ad factory for one context: each load builds a WasmRewardAd for the request and starts
 * it.
 */
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdNative {
    private final Context context;
    private final TapAdConfig config;

    public TapAdNative(Context context, TapAdConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public WasmRewardAd loadRewardVideoAd(AdRequest request, WasmRewardAd.LoadCallback callback) {
        WasmRewardAd ad = new WasmRewardAd(context, request, config);
        ad.loadAd(callback);
        return ad;
    }
}

/*
 * Adapts the app's DirichletAdNative.InterstitialAdListener to the request-level listener that AdsLoadRunnable calls:
 * a success passes the first (best) ad on, a failure is passed on as onError.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

import java.util.List;

public class InterstitialAdLoadListener implements IAdIpc.IAdsLoadListener<DirichletInterstitialAd> {
    private final DirichletAdNative.InterstitialAdListener listener;

    public InterstitialAdLoadListener(DirichletAdNative.InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(List<DirichletInterstitialAd> ads) {
        if (listener != null) {
            listener.onInterstitialAdLoad(ads.get(0));
        }
    }

    @Override
    public void onLoadFail(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }
}

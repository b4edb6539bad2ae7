/*
 * Adapts the app's DirichletAdNative.SplashAdListener to the request-level listener that AdsLoadRunnable calls:
 * a success passes the first (best) ad on, a failure is passed on as onError.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.List;

public class SplashAdLoadListener implements IAdIpc.IAdsLoadListener<DirichletSplashAd> {
    private final DirichletAdNative.SplashAdListener listener;

    public SplashAdLoadListener(DirichletAdNative.SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(List<DirichletSplashAd> ads) {
        if (listener != null) {
            listener.onSplashAdLoad(ads.get(0));
        }
    }

    @Override
    public void onLoadFail(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }
}

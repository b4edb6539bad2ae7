/*
 * Adapts the app's DirichletAdNative.BannerAdListener to the request-level listener that AdsLoadRunnable calls:
 * a success passes the first (best) ad on, a failure is passed on as onError.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;

import java.util.List;

public class BannerAdLoadListener implements IAdIpc.IAdsLoadListener<DirichletBannerAd> {
    private final DirichletAdNative.BannerAdListener listener;

    public BannerAdLoadListener(DirichletAdNative.BannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(List<DirichletBannerAd> ads) {
        if (listener != null) {
            listener.onBannerAdLoad(ads.get(0));
        }
    }

    @Override
    public void onLoadFail(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }
}

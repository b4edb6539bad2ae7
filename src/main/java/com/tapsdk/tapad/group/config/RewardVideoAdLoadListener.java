/*
 * Adapts the app's DirichletAdNative.RewardVideoAdListener to the request-level listener that AdsLoadRunnable calls:
 * a success passes the first (best) ad on, a failure is passed on as onError.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.util.List;

public class RewardVideoAdLoadListener implements IAdIpc.IAdsLoadListener<DirichletRewardVideoAd> {
    private final DirichletAdNative.RewardVideoAdListener listener;

    public RewardVideoAdLoadListener(DirichletAdNative.RewardVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(List<DirichletRewardVideoAd> ads) {
        if (listener != null) {
            listener.onRewardVideoAdLoad(ads.get(0));
        }
    }

    @Override
    public void onLoadFail(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }
}

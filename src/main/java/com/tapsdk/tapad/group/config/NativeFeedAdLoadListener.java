/*
 * Adapts the app's DirichletAdNative.NativeFeedAdListener to the request-level listener that AdsLoadRunnable calls:
 * a success passes the list on, a failure is passed on as onError.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;

import java.util.List;

public class NativeFeedAdLoadListener implements IAdIpc.IAdsLoadListener<DirichletNativeFeedAd> {
    private final DirichletAdNative.NativeFeedAdListener listener;

    public NativeFeedAdLoadListener(DirichletAdNative.NativeFeedAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(List<DirichletNativeFeedAd> ads) {
        if (listener != null) {
            listener.onNativeFeedAdLoad(ads);
        }
    }

    @Override
    public void onLoadFail(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }
}

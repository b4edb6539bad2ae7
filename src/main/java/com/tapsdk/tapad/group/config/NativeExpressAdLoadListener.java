/*
 * Adapts the app's DirichletAdNative.NativeExpressAdListener to the request-level listener that AdsLoadRunnable calls:
 * a success passes the list on, a failure is passed on as onError.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeExpressAd;

import java.util.List;

public class NativeExpressAdLoadListener implements IAdIpc.IAdsLoadListener<DirichletNativeExpressAd> {
    private final DirichletAdNative.NativeExpressAdListener listener;

    public NativeExpressAdLoadListener(DirichletAdNative.NativeExpressAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(List<DirichletNativeExpressAd> ads) {
        if (listener != null) {
            listener.onNativeExpressAdLoad(ads);
        }
    }

    @Override
    public void onLoadFail(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }
}

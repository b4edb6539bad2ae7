/*
 * Load listener of one splash auto request. Only the newest request of its controller may show:
 * an ad loaded for an older serial is destroyed and its errors are dropped. The current ad is
 * recorded on the controller, so the next request can destroy it, and shown in the container.
 */
package com.tapsdk.tapad.group;

import android.view.ViewGroup;

import com.tapsdk.tapad.ErrorCode;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

public class AutoSplashAdListener implements DirichletAdNative.SplashAdListener {
    private final AutoAdController controller;
    private final int requestSerial;
    private final DirichletAdNative.SplashAutoAdListener adListener;
    private final ViewGroup container;

    public AutoSplashAdListener(AutoAdController controller, int requestSerial, DirichletAdNative.SplashAutoAdListener adListener, ViewGroup container) {
        this.controller = controller;
        this.requestSerial = requestSerial;
        this.adListener = adListener;
        this.container = container;
    }

    @Override
    public void onError(int code, String message) {
        synchronized (controller) {
            if (controller.splashRequestSerial != requestSerial) {
                return;
            }
        }
        if (adListener != null) {
            adListener.onError(code, message);
        }
    }

    @Override
    public void onSplashAdLoad(DirichletSplashAd ad) {
        synchronized (controller) {
            if (controller.splashRequestSerial != requestSerial) {
                ad.destroy();
                return;
            }
            controller.currentSplashAd = ad;
        }
        if (!ad.isValid()) {
            if (adListener != null) {
                adListener.onError(ErrorCode.AD_EXPIRED.code, "广告已失效");
            }
            return;
        }
        ad.setSplashInteractionListener(adListener);
        ad.show(container);
    }
}

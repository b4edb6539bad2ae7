/*
 * Loads one Baidu interstitial for the Dirichlet mediation layer, like
 * TapBDRewardedAdLoadRunnable: loadAd checks that the SDK was initialised and that the context is
 * an Activity, builds an InterstitialAd for the configured space id and starts the load. On
 * success the SDK listener wraps bdAd in a TapBDInterstitialInnerAd and forwards later show, click
 * and dismiss callbacks to that wrapper's listener. Each loadAd call overwrites both fields.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.InterstitialAd;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;

import java.util.Collections;

public class TapBDInterstitialAdLoadRunnable extends AdLoadRunnable<DirichletInterstitialAd, DirichletInterstitialInnerAd> {
    InterstitialAd bdAd;
    TapBDInterstitialInnerAd ad;

    @Override
    protected void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd> listener) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            listener.onLoadFail(9999, "context必须是Activity");
            return;
        }
        String spaceId = config.getNetworkSpaceId();
        bdAd = new InterstitialAd(context, spaceId, new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onAdReady() {
                ad = new TapBDInterstitialInnerAd(bdAd);
                listener.onLoadSuccess(Collections.singletonList(ad));
            }

            @Override
            public void onAdFailed(String msg) {
                listener.onLoadFail(-1, msg == null ? "百度插屏广告加载失败" : msg);
            }

            @Override
            public void onAdPresent() {
                if (ad != null) {
                    ad.getListener().onShow(ad, null);
                }
            }

            @Override
            public void onAdClick() {
                if (ad != null) {
                    ad.getListener().onClick(ad, null, null);
                }
            }

            @Override
            public void onAdDismissed() {
                if (ad != null) {
                    ad.getListener().onClose(ad);
                }
            }
        });
        bdAd.load();
    }
}

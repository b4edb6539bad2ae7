/*
 * Loads one Baidu banner for the Dirichlet mediation layer, like TapBDRewardedAdLoadRunnable:
 * loadAd checks that the SDK was initialised and that the context is an Activity, builds a
 * BannerAd for the configured space id and starts the load. On success the SDK listener wraps
 * bdAd in a TapBDBannerInnerAd and forwards later show, click and close callbacks to that
 * wrapper's listener. Each loadAd call overwrites both fields.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.BannerAd;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;

import java.util.Collections;

public class TapBDBannerAdLoadRunnable extends AdLoadRunnable<DirichletBannerAd, DirichletBannerInnerAd> {
    BannerAd bdAd;
    TapBDBannerInnerAd ad;

    @Override
    protected void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<DirichletBannerInnerAd> listener) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            listener.onLoadFail(9999, "context必须是Activity");
            return;
        }
        String spaceId = config.getNetworkSpaceId();
        bdAd = new BannerAd(context, spaceId, new BannerAd.BannerAdListener() {
            @Override
            public void onAdReady() {
                ad = new TapBDBannerInnerAd(bdAd);
                listener.onLoadSuccess(Collections.singletonList(ad));
            }

            @Override
            public void onAdFailed(String msg) {
                listener.onLoadFail(-1, msg == null ? "百度横幅广告加载失败" : msg);
            }

            @Override
            public void onAdShow() {
                if (ad != null) {
                    ad.getListener().onShow(ad, bdAd.getAdView());
                }
            }

            @Override
            public void onAdClick() {
                if (ad != null) {
                    ad.getListener().onClick(ad, null, null);
                }
            }

            @Override
            public void onAdClose() {
                if (ad != null) {
                    ad.getListener().onClose(ad);
                }
            }
        });
        bdAd.load();
    }
}

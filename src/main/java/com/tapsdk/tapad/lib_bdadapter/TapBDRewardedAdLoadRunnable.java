/*
 * Loads one Baidu reward video for the Dirichlet mediation layer: loadAd checks that the SDK was
 * initialised and that the context is an Activity, builds a RewardVideoAd for the configured space
 * id, and starts the load. On success the SDK listener wraps bdAd in a TapBDRewardVideoInnerAd,
 * and it forwards later show, click, close, skip, completion and reward callbacks to that
 * wrapper's listener. Each loadAd call overwrites both fields.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoInnerAd;
import com.tapsdk.tapad.group.model.RewardVideoAdLoadRunnable;

import java.util.Collections;
import java.util.Map;

public class TapBDRewardedAdLoadRunnable extends RewardVideoAdLoadRunnable {
    RewardVideoAd bdAd;
    TapBDRewardVideoInnerAd ad;

    @Override
    protected void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<DirichletRewardVideoInnerAd> listener) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            // Both precondition failures report code 9999 before any SDK object is created.
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            listener.onLoadFail(9999, "context必须是Activity");
            return;
        }
        // 获取所需的资源位id
        String spaceId = config.getNetworkSpaceId();
        RewardVideoAd.RewardVideoAdListener adListener = new RewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onAdLoaded() {
                // Reads bdAd at callback time; bdAd is assigned before load() is called, and this
                // callback depends on that order.
                ad = new TapBDRewardVideoInnerAd(bdAd);
                // Callbacks that arrive before this point find ad null and are dropped.
                listener.onLoadSuccess(Collections.singletonList(ad));
            }

            @Override
            public void onAdFailed(String msg) {
                // A null SDK message is replaced by a default text.
                listener.onLoadFail(-1, msg == null ? "百度激励视频广告加载失败" : msg);
            }

            @Override
            public void playCompletion() {
                // 视频播放完成
                if (ad != null) {
                    // No duration is available in this callback, so 0 is sent.
                    ad.getListener().onVideoComplete(ad, 0);
                }
            }

            @Override
            public void onAdShow() {
                // 激励视频广告被展示时回调
                if (ad != null) {
                    ad.getListener().onShow(ad, null);
                }
            }

            @Override
            public void onAdClick() {
                // 广告被点击时回调
                if (ad != null) {
                    ad.getListener().onClick(ad, null, null);
                }
            }

            @Override
            public void onAdClose(float playProgress) {
                // 激励视频广告被关闭时回调
                if (ad != null) {
                    ad.getListener().onClose(ad);
                }
            }

            @Override
            public void onAdSkip(float playProgress) {
                if (ad != null) {
                    ad.getListener().onSkip(ad);
                }
            }

            @Override
            public void onRewardVerify(boolean verified, Map<String, Object> rewardInfo) {
                // 激励验证通过时回调
                if (ad != null) {
                    // Passes the SDK's verify flag but takes the amount and name from the request;
                    // the SDK's rewardInfo is ignored.
                    ad.getListener().onRewardVerify(ad, verified, adRequest.rewardAmount, adRequest.rewardName, 0, "");
                }
            }

            @Override
            public void onVideoDownloadFailed() {
                // 激励视频下载失败时回调
            }

            @Override
            public void onVideoDownloadSuccess() {
                // 激励视频素材下载完成
            }
        };
        bdAd = new RewardVideoAd(context, spaceId, adListener);
        // Turns off the confirmation dialog on skip.
        bdAd.setShowDialogOnSkip(false);
        // The optional user id and extra string are set only when non-empty, and every setting is
        // applied before load().
        if (adRequest.userId != null && !adRequest.userId.isEmpty()) {
            bdAd.setUserId(adRequest.userId);
        }
        if (adRequest.extra1 != null && !adRequest.extra1.isEmpty()) {
            bdAd.setExtraInfo(adRequest.extra1);
        }
        bdAd.load();
    }
}

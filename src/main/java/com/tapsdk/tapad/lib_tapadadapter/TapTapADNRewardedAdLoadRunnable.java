/*
 * Loads one TapADN reward video for the Dirichlet mediation layer: builds the TapADN request from
 * the mediation request (the code bit's network space id is the TapADN space id), loads a
 * WasmRewardAd through the context's TapAdNative and hands the loaded ad on wrapped in a
 * TapTapADNRewardVideoInnerAd.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.AdException;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.WasmRewardAd;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoInnerAd;
import com.tapsdk.tapad.group.model.RewardVideoAdLoadRunnable;

import java.util.Collections;

public class TapTapADNRewardedAdLoadRunnable extends RewardVideoAdLoadRunnable {

    @Override
    protected void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<DirichletRewardVideoInnerAd> listener) {
        // adNative returns null until TapTapADNManagerHolder.init has stored a TapAdConfig, so a
        // load before init fails at once with 9999 and sends no request.
        TapAdNative adNative = TapTapADNManagerHolder.adNative(context);
        if (adNative == null) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        long spaceId;
        try {
            // config is the code bit config the base runnable holds; its network space id must
            // parse as a long, e.g. "2007" gives space 2007, while a null, empty or non-numeric id
            // throws NumberFormatException and fails the load with -1.
            spaceId = Long.parseLong(config.getNetworkSpaceId());
        } catch (NumberFormatException e) {
            listener.onLoadFail(-1, "TapADN广告位ID无效");
            return;
        }
        // Only the space id comes from the code bit config; every other field is copied from the
        // mediation request as it is.
        AdRequest request = new AdRequest.Builder()
                .withSpaceId(spaceId)
                .withUserId(adRequest.userId)
                .withExtra1(adRequest.extra1)
                .withRewardName(adRequest.rewardName)
                .withRewardAmount(adRequest.rewardAmount)
                .withQuery(adRequest.query)
                .withExpressViewAcceptedSize(adRequest.expressViewAcceptedWidth, adRequest.expressViewAcceptedHeight)
                .withMinaId(adRequest.minaId)
                .build();
        adNative.loadRewardVideoAd(request, new WasmRewardAd.LoadCallback() {
            @Override
            public void onLoaded(WasmRewardAd ad) {
                // One load yields one ad, so success hands on a one-element list;
                // RewardVideoAdWrapper makes the WasmRewardAd usable as a TapRewardVideoAd, and
                // the inner-ad wrapper then registers as its listener.
                listener.onLoadSuccess(Collections.<DirichletRewardVideoInnerAd>singletonList(
                        new TapTapADNRewardVideoInnerAd(new WasmRewardAd.RewardVideoAdWrapper(ad))));
            }

            @Override
            public void onFailed(Exception error, boolean timeout) {
                // An AdException keeps its own code; any other exception, timeouts included, maps
                // to -1, and a null message becomes a fixed text. The timeout flag is not passed
                // on.
                int code = error instanceof AdException ? ((AdException) error).code : -1;
                listener.onLoadFail(code, error.getMessage() == null ? "TapADN激励视频广告加载失败" : error.getMessage());
            }
        });
    }
}

/*
 * Loads Baidu native feed ads for the Dirichlet mediation layer, like TapBDRewardedAdLoadRunnable:
 * loadAd checks that the SDK was initialised and that the context is an Activity, then asks a
 * NativeAdLoader for the configured space id. Each returned NativeResponse is wrapped in a
 * TapBDNativeFeedInnerAd, which registers its own interaction callbacks when the app shows it.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.NativeAdLoader;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;

import java.util.ArrayList;
import java.util.List;

public class TapBDNativeFeedAdLoadRunnable extends AdLoadRunnable<DirichletNativeFeedAd, DirichletNativeFeedInnerAd> {

    @Override
    protected void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<DirichletNativeFeedInnerAd> listener) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            listener.onLoadFail(9999, "context必须是Activity");
            return;
        }
        String spaceId = config.getNetworkSpaceId();
        new NativeAdLoader(context, spaceId).load(new NativeAdLoader.NativeLoadListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                List<DirichletNativeFeedInnerAd> ads = new ArrayList<>();
                for (NativeResponse response : list) {
                    ads.add(new TapBDNativeFeedInnerAd(response, context));
                }
                listener.onLoadSuccess(ads);
            }

            @Override
            public void onNativeFail(int code, String msg) {
                listener.onLoadFail(code, msg == null ? "百度信息流广告加载失败" : msg);
            }
        });
    }
}

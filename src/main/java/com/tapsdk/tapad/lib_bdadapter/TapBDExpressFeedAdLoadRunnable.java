/*
 * Loads Baidu express (template-rendered) feed ads for the Dirichlet mediation layer, like
 * TapBDRewardedAdLoadRunnable: loadAd checks that the SDK was initialised and that the context is
 * an Activity, then asks a NativeAdLoader for the configured space id. Each returned
 * ExpressResponse is wrapped in a TapBDExpressFeedInnerAd, which takes the render, show, click and
 * close callbacks itself when the app renders it.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.NativeAdLoader;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeExpressAd;
import com.tapsdk.tapad.group.ads.DirichletNativeExpressInnerAd;

import java.util.ArrayList;
import java.util.List;

public class TapBDExpressFeedAdLoadRunnable extends AdLoadRunnable<DirichletNativeExpressAd, DirichletNativeExpressInnerAd> {

    @Override
    protected void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<DirichletNativeExpressInnerAd> listener) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        if (!(context instanceof Activity)) {
            listener.onLoadFail(9999, "context必须是Activity");
            return;
        }
        String spaceId = config.getNetworkSpaceId();
        new NativeAdLoader(context, spaceId).loadExpress(new NativeAdLoader.ExpressLoadListener() {
            @Override
            public void onExpressLoad(List<ExpressResponse> list) {
                List<DirichletNativeExpressInnerAd> ads = new ArrayList<>();
                for (ExpressResponse response : list) {
                    ads.add(new TapBDExpressFeedInnerAd(response));
                }
                listener.onLoadSuccess(ads);
            }

            @Override
            public void onExpressFail(int code, String msg) {
                listener.onLoadFail(code, msg == null ? "百度模板信息流广告加载失败" : msg);
            }
        });
    }
}

/*
 * Wraps a loaded Baidu SplashAd for the Dirichlet splash flow: valid while the SDK reports it
 * ready, shown into the app's container after the codebitShow notice, and the bidding methods
 * report auction results back to it. Show, click and dismiss come through the loader's SDK
 * listener.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.tapsdk.tapad.group.ads.DirichletSplashInnerAd;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TapBDSplashInnerAd extends DirichletSplashInnerAd {

    private SplashAd ad;

    public TapBDSplashInnerAd(SplashAd ad) {
        this.ad = ad;
    }

    @Override
    public void destroy() {
        super.destroy();
        ad = null;
    }

    @Override
    public boolean isValid() {
        return ad != null && ad.isReady();
    }

    @Override
    protected void innerShowSplashAd(ViewGroup container) {
        if (ad == null) {
            return;
        }
        getListener().codebitShow(this, container.getContext() instanceof Activity ? (Activity) container.getContext() : null);
        ad.show(container);
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> ret = new HashMap<>();
        ret.put(ADN_TRACK_ID, ad.getAdDataForKey("request_id"));
        return ret;
    }

    @Override
    protected long getEcpm() {
        if (ad != null) {
            return Long.parseLong(ad.getECPMLevel());
        }
        return 0;
    }

    @Override
    public void innerWin(long winPrice, long secondPrice, String adnName) {
        if (ad != null) {
            ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void innerLoss(long winPrice, String adnName, String reason) {
        if (ad != null) {
            ad.biddingFail(Utils.getWinInfo(winPrice, adnName, reason), null);
        }
    }
}

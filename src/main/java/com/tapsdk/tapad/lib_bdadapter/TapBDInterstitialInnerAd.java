/*
 * Wraps a loaded Baidu InterstitialAd for the Dirichlet interstitial flow, like
 * TapBDRewardVideoInnerAd: valid while the SDK reports it ready, shown after the codebitShow
 * notice, and the bidding methods report auction results back to it. destroy() clears the ad.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;

import com.baidu.mobads.sdk.api.InterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TapBDInterstitialInnerAd extends DirichletInterstitialInnerAd {

    private InterstitialAd ad;

    public TapBDInterstitialInnerAd(InterstitialAd ad) {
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
    protected Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> ret = new HashMap<>();
        ret.put(ADN_TRACK_ID, ad.getAdDataForKey("request_id"));
        return ret;
    }

    @Override
    protected void innerShowInterstitialAd(Activity activity) {
        if (ad == null) {
            return;
        }
        getListener().codebitShow(this, activity);
        ad.show();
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

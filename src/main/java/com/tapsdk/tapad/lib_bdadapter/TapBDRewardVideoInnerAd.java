/*
 * Wraps a loaded Baidu RewardVideoAd for the Dirichlet reward video flow: isValid gates on the
 * SDK's ready flag, innerShowRewardVideoAd notifies the listener and then shows the ad, and the
 * bidding methods report auction results back to it. destroy() clears the ad, after which showing
 * and bidding do nothing.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoInnerAd;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TapBDRewardVideoInnerAd extends DirichletRewardVideoInnerAd {

    private RewardVideoAd ad;

    public TapBDRewardVideoInnerAd(RewardVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public void destroy() {
        super.destroy();
        ad = null;
    }

    @Override
    public boolean isValid() {
        // Valid only while not destroyed and while the SDK reports the ad as ready to show.
        return ad != null && ad.isReady();
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> ret = new HashMap<>();
        ret.put(ADN_TRACK_ID, ad.getAdDataForKey("request_id"));
        return ret;
    }

    @Override
    protected void innerShowRewardVideoAd(Activity activity) {
        if (ad == null) {
            return;
        }
        // The codebitShow notice goes out before ad.show(), and not at all once destroyed.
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

/*
 * Wraps a loaded Baidu BannerAd for the Dirichlet banner flow: the banner view is the SDK's ad
 * view (null after destroy()), and the bidding methods report auction results back to the ad.
 * Show, click and close come through the loader's SDK listener.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.view.View;

import com.baidu.mobads.sdk.api.BannerAd;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TapBDBannerInnerAd extends DirichletBannerInnerAd {

    private BannerAd ad;

    public TapBDBannerInnerAd(BannerAd ad) {
        this.ad = ad;
    }

    @Override
    public void destroy() {
        super.destroy();
        ad = null;
    }

    @Override
    public boolean isValid() {
        return ad != null;
    }

    @Override
    protected View getInternalAdView() {
        return ad == null ? null : ad.getAdView();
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

/*
 * Adapts one Baidu ExpressResponse to the Dirichlet express feed contract: innerRender asks the
 * response to render, and the response's render, exposure, click and close callbacks become calls
 * on getListener(). The ad view is the rendered view (null before render and after destroy()).
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.view.View;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.tapsdk.tapad.group.ads.DirichletNativeExpressInnerAd;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TapBDExpressFeedInnerAd extends DirichletNativeExpressInnerAd {

    private ExpressResponse ad;

    public TapBDExpressFeedInnerAd(ExpressResponse ad) {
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
        return ad == null ? null : ad.getExpressAdView();
    }

    @Override
    protected void innerRender() {
        // After destroy() nothing is rendered and no listener is set, so no render or show
        // callbacks follow.
        if (ad == null) {
            return;
        }
        // The listener is set before render() so that a render result the SDK reports reaches it.
        ad.setInteractionListener(new ExpressResponse.ExpressInteractionListener() {
            @Override
            public void onAdRenderSuccess(View view, float width, float height) {
                getListener().onRenderSuccess(TapBDExpressFeedInnerAd.this, view, width, height);
            }

            @Override
            public void onAdRenderFail(View view, String msg, int code) {
                // The SDK passes message then code; the listener takes code then message.
                getListener().onRenderFail(TapBDExpressFeedInnerAd.this, code, msg);
            }

            @Override
            public void onAdExposed() {
                // Passes the current view, which is null if destroy() ran before exposure.
                getListener().onShow(TapBDExpressFeedInnerAd.this, getInternalAdView());
            }

            @Override
            public void onAdClick() {
                // The SDK gives no click position, so both position arguments are null.
                getListener().onClick(TapBDExpressFeedInnerAd.this, null, null);
            }

            @Override
            public void onAdClose() {
                getListener().onClose(TapBDExpressFeedInnerAd.this);
            }
        });
        ad.render();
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
            // The SDK's eCPM level is a string; a non-numeric value makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(ad.getECPMLevel());
        }
        return 0;
    }

    @Override
    public void innerWin(long winPrice, long secondPrice, String adnName) {
        if (ad != null) {
            // Reports the win with an info built from the winning and second price; after
            // destroy() it does nothing.
            ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void innerLoss(long winPrice, String adnName, String reason) {
        if (ad != null) {
            // Reports the loss with the winning price, winner name and reason; after destroy() it
            // does nothing.
            ad.biddingFail(Utils.getWinInfo(winPrice, adnName, reason), null);
        }
    }
}

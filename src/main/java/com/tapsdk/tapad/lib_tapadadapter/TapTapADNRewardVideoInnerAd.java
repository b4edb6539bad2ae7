/*
 * Wraps a loaded TapADN reward video for the Dirichlet reward video flow: the ad's interaction
 * callbacks are forwarded to this wrapper's listener (show and close are also reported to Ionia
 * with the ad's extra info), and the bidding results go back to the ad as win and loss notices.
 * destroy() disposes the ad.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;

import com.tapsdk.tapad.IoniaSecurityManager;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoInnerAd;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The wrapper is its own interaction listener, so each TapADN callback lands here and goes on with
 * this wrapper, not the TapADN ad, as the source the mediation listener sees.
 */
public class TapTapADNRewardVideoInnerAd extends DirichletRewardVideoInnerAd implements TapRewardVideoAd.RewardAdInteractionListener {
    private final TapRewardVideoAd ad;

    public TapTapADNRewardVideoInnerAd(TapRewardVideoAd ad) {
        this.ad = ad;
        // Registered in the constructor, so no callback the ad fires after wrapping is missed.
        ad.setRewardAdInteractionListener(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The field is final and stays set after dispose, so later isValid or show calls still
        // reach the disposed ad and depend on its own answer.
        ad.dispose();
    }

    @Override
    public boolean isValid() {
        return ad.isValid();
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        return ad.getMediaExtraInfo();
    }

    @Override
    protected void innerShowRewardVideoAd(Activity activity) {
        // The codebitShow notice is sent before the ad is asked to show, so it comes ahead of any
        // onAdShow the ad then reports.
        getListener().codebitShow(this, activity);
        ad.showRewardVideoAd(activity);
    }

    @Override
    protected long getEcpm() {
        return ad.getPrice();
    }

    @Override
    public void innerWin(long winPrice, long secondPrice, String adnName) {
        // These win_price / second_price keys are what sendWinNotification receives; adnName is
        // not sent. Example: a win at 120 over a second bid of 80 sends {win_price=120,
        // second_price=80}.
        Map<String, Object> info = new HashMap<>();
        info.put("win_price", winPrice);
        info.put("second_price", secondPrice);
        ad.sendWinNotification(info);
    }

    @Override
    public void innerLoss(long winPrice, String adnName, String reason) {
        // Losing to a bid of 150 from another network sends win_price=150 with that network's name
        // and the given reason.
        Map<String, Object> info = new HashMap<>();
        info.put("win_price", winPrice);
        info.put("adn", adnName);
        info.put("reason", reason);
        ad.sendLossNotification(info);
    }

    @Override
    public void onAdShow(TapRewardVideoAd ad) {
        // The ad's extra info map is serialised to JSON for Ionia before the listener hears of the
        // show; it is read from the callback argument, which shadows the field.
        IoniaSecurityManager.INSTANCE.showAsync(new JSONObject(ad.getMediaExtraInfo()).toString());
        getListener().onShow(this, null);
    }

    @Override
    public void onAdValidShow(TapRewardVideoAd ad) {
    }

    @Override
    public void onAdClose(TapRewardVideoAd ad) {
        IoniaSecurityManager.INSTANCE.closeAsync(new JSONObject(ad.getMediaExtraInfo()).toString());
        getListener().onClose(this);
    }

    @Override
    public void onVideoComplete(TapRewardVideoAd ad) {
        // The second argument is fixed at 0, as the TapADN callback carries no value for it.
        getListener().onVideoComplete(this, 0);
    }

    @Override
    public void onVideoError(TapRewardVideoAd ad) {
        // The callback carries no error detail, so every playback error is reported as -1 with one
        // fixed message.
        getListener().onVideoError(this, -1, "TapADN激励视频播放失败");
    }

    @Override
    public void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
        getListener().onRewardVerify(this, rewardVerify, rewardAmount, rewardName, code, msg);
    }

    @Override
    public void onSkippedVideo(TapRewardVideoAd ad) {
        getListener().onSkip(this);
    }

    @Override
    public void onAdClick(TapRewardVideoAd ad) {
        getListener().onClick(this, null, null);
    }
}

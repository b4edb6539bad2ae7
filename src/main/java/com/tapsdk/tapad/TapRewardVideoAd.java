/*
 * A loaded TapADN reward video as the app (here the TapADN adapter) sees it.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/**
 * A reward ad as its caller drives it: check it, read its price, set a listener, show it in an
 * activity, report the auction outcome and dispose of it.
 */
public interface TapRewardVideoAd {
    boolean isValid();

    void dispose();

    long getPrice();

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    /**
     * The win and loss reports each take a free-form map of outcome details.
     */
    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);

    Map<String, Object> getMediaExtraInfo();

    /**
     * Each callback receives the ad it concerns, so one listener can serve several ads.
     */
    interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);

        void onAdValidShow(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);

        /**
         * Carries whether the reward was verified, with the amount, name, code and message.
         */
        void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onSkippedVideo(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);
    }
}

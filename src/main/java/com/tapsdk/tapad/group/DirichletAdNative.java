/*
 * The app's ad loader for one Context, made by DirichletAdManager.createAdNative. The load methods
 * report the loaded ads (or an error) to their listener on the main thread. The auto methods load
 * and show in one step and report the shown ad's interaction and any error to their listener;
 * preLoad fills the reward video cache that showRewardVideoAutoAd shows from.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeExpressAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.List;

public interface DirichletAdNative {

    interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(DirichletBannerAd ad);
    }

    interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<DirichletNativeExpressAd> ads);
    }

    interface InterstitialAdListener {
        void onError(int code, String message);

        void onInterstitialAdLoad(DirichletInterstitialAd ad);
    }

    interface NativeFeedAdListener {
        void onError(int code, String message);

        void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads);
    }

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(DirichletSplashAd ad);
    }

    interface BannerAutoAdListener extends DirichletBannerAd.BannerInteractionListener {
        void onError(int code, String message);
    }

    interface InterstitialAutoAdListener extends DirichletInterstitialAd.InterstitialAdInteractionListener {
        void onError(int code, String message);
    }

    interface SplashAutoAdListener extends DirichletSplashAd.SplashInteractionListener {
        void onError(int code, String message);
    }

    interface RewardVideoAutoAdListener extends DirichletRewardVideoAd.RewardAdInteractionListener {
        void onError(int code, String message);
    }

    void loadBannerAd(DirichletAdRequest adRequest, BannerAdListener adListener);

    void loadExpressFeedAd(DirichletAdRequest adRequest, NativeExpressAdListener adListener);

    void loadInterstitialAd(DirichletAdRequest adRequest, InterstitialAdListener adListener);

    void loadNativeFeedAd(DirichletAdRequest adRequest, NativeFeedAdListener adListener);

    void loadRewardVideoAd(DirichletAdRequest adRequest, RewardVideoAdListener adListener);

    void loadSplashAd(DirichletAdRequest adRequest, SplashAdListener adListener);

    void showBannerAutoAd(DirichletAdRequest adRequest, ViewGroup viewContainer, BannerAutoAdListener adListener);

    void showInterstitialAutoAd(DirichletAdRequest adRequest, Activity activity, InterstitialAutoAdListener adListener);

    void showSplashAutoAd(DirichletAdRequest adRequest, ViewGroup container, SplashAutoAdListener adListener);

    /**
     * type 3 loads a reward video into the cache; other types do nothing.
     */
    void preLoad(DirichletAdRequest adRequest, int type);

    void showRewardVideoAutoAd(DirichletAdRequest adRequest, Activity activity, RewardVideoAutoAdListener adListener);
}

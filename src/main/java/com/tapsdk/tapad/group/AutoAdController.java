/*
 * Runs the auto-show ads of one DirichletAdNativeImpl. A banner is loaded into the app's container
 * and, when the request has a slideInternal, replaced by a fresh one every slideInternal seconds
 * while its Activity lives; an interstitial is shown as soon as it loads. The splash state
 * (current ad and request serial) lives here too, and DirichletAdNativeImpl changes it under this
 * object's lock. Every auto request is reported once with recordRequest.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.ErrorCode;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.group.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AutoAdController {
    final DirichletAdNative adNative;
    /**
     * Raised by every splash auto request; a splash that loads for an older serial is destroyed.
     */
    int splashRequestSerial;
    DirichletSplashAd currentSplashAd;

    /**
     * Raised by every banner auto request, so refreshes and loads of an earlier request stop.
     */
    private int bannerRequestSerial;
    private DirichletBannerAd currentBannerAd;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Spaces that already had an auto request through this controller.
     */
    private final Set<Long> autoRequestedSpaceIds = new HashSet<>();

    public AutoAdController(DirichletAdNative adNative) {
        this.adNative = adNative;
    }

    /**
     * Reports the auto request; is_first is set only on the first request for the space.
     */
    synchronized void recordRequest(DirichletAdRequest adRequest, AdType adType) {
        HashMap<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("ad_space_type", adType.getName());
        extraInfo.put("ad_space_id", adRequest.spaceId);
        if (autoRequestedSpaceIds.add(adRequest.spaceId)) {
            extraInfo.put("is_first", true);
        }
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_AUTO_SHOW, extraInfo);
    }

    public void showBannerAd(Context context, DirichletAdRequest adRequest, ViewGroup viewContainer, DirichletAdNative.BannerAutoAdListener adListener) {
        if (viewContainer == null) {
            if (adListener != null) {
                adListener.onError(ErrorCode.CONTAINER_EMPTY.code, "容器视图为空");
            }
            return;
        }
        int serial;
        synchronized (this) {
            serial = ++bannerRequestSerial;
        }
        recordRequest(adRequest, AdType.Banner);
        loadBanner(new WeakReference<>(context), adRequest, viewContainer, adListener, serial);
    }

    private void loadBanner(final WeakReference<Context> contextRef, final DirichletAdRequest adRequest, final ViewGroup viewContainer, final DirichletAdNative.BannerAutoAdListener adListener, final int serial) {
        adNative.loadBannerAd(adRequest, new DirichletAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                if (!isCurrentBanner(serial)) {
                    return;
                }
                if (adListener != null) {
                    adListener.onError(code, message);
                }
                scheduleBannerRefresh(contextRef, adRequest, viewContainer, adListener, serial);
            }

            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                if (!isCurrentBanner(serial)) {
                    ad.destroy();
                    return;
                }
                View bannerView = ad.getBannerView();
                if (bannerView == null || !ad.isValid()) {
                    if (adListener != null) {
                        adListener.onError(ErrorCode.AD_EXPIRED.code, "广告已失效");
                    }
                } else {
                    // The new banner replaces the old one in the container.
                    DirichletBannerAd previousAd;
                    synchronized (AutoAdController.this) {
                        previousAd = currentBannerAd;
                        currentBannerAd = ad;
                    }
                    if (previousAd != null) {
                        previousAd.destroy();
                    }
                    ad.setBannerInteractionListener(adListener);
                    viewContainer.removeAllViews();
                    viewContainer.addView(bannerView);
                }
                scheduleBannerRefresh(contextRef, adRequest, viewContainer, adListener, serial);
            }
        });
    }

    private synchronized boolean isCurrentBanner(int serial) {
        return serial == bannerRequestSerial;
    }

    /**
     * Loads the next banner after slideInternal seconds, unless the request has no interval, a
     * newer banner request came in or the Activity is gone by then.
     */
    private void scheduleBannerRefresh(final WeakReference<Context> contextRef, final DirichletAdRequest adRequest, final ViewGroup viewContainer, final DirichletAdNative.BannerAutoAdListener adListener, final int serial) {
        if (adRequest.slideInternal <= 0) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if (!isCurrentBanner(serial) || context == null
                        || (context instanceof Activity && ActivityUtil.isActivityNotAlive((Activity) context))) {
                    return;
                }
                loadBanner(contextRef, adRequest, viewContainer, adListener, serial);
            }
        }, adRequest.slideInternal * 1000L);
    }

    public void showInterstitialAd(DirichletAdRequest adRequest, final Activity activity, final DirichletAdNative.InterstitialAutoAdListener adListener) {
        recordRequest(adRequest, AdType.InterstitialAd);
        adNative.loadInterstitialAd(adRequest, new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {
                if (adListener != null) {
                    adListener.onError(code, message);
                }
            }

            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                if (!ad.isValid()) {
                    if (adListener != null) {
                        adListener.onError(ErrorCode.AD_EXPIRED.code, "广告已失效");
                    }
                    return;
                }
                ad.setInteractionListener(adListener);
                ad.show(activity);
            }
        });
    }
}

/*
 * Implements the ad-native interface for one Context, which it holds weakly. The plain load
 * methods pass that Context straight to DirichletSdkImpl, and it may be null once collected.
 * Banner and interstitial auto-show go to an AutoAdController, while splash auto-show runs here
 * under that controller's lock. Reward video keeps a per-space queue of loaded ads: preLoad fills
 * it, and showRewardVideoAutoAd either shows the first valid cached ad and loads a spare, or loads
 * one, shows it on arrival and then loads a spare.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.ErrorCode;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DirichletAdNativeImpl implements DirichletAdNative {
    /**
     * Weak because the manager's WeakHashMap stores this object as the value for the same Context,
     * and a strong reference here would keep that key reachable so the entry could never be
     * cleared.
     */
    WeakReference<Context> contextWeakReference;
    private AutoAdController autoAdController;
    /**
     * Queues are keyed by space id and are first-in first-out, since add appends and poll takes
     * the head; each method that touches the map is synchronized on this object.
     */
    HashMap<Long, Deque<DirichletRewardVideoAd>> rewardVideoAdMap = new HashMap<>();
    /**
     * Space ids that have already had an auto-show request on this instance.
     */
    private final Set<Long> autoRequestedSpaceIds = new HashSet<>();

    public DirichletAdNativeImpl(Context context) {
        contextWeakReference = new WeakReference<>(context);
        autoAdController = new AutoAdController(this);
    }

    @Override
    public void loadBannerAd(DirichletAdRequest adRequest, BannerAdListener adListener) {
        DirichletSdkImpl.getInstance().loadBannerAd(contextWeakReference.get(), adRequest, adListener);
    }

    @Override
    public void loadExpressFeedAd(DirichletAdRequest adRequest, NativeExpressAdListener adListener) {
        DirichletSdkImpl.getInstance().loadExpressFeedAd(contextWeakReference.get(), adRequest, adListener);
    }

    @Override
    public void loadInterstitialAd(DirichletAdRequest adRequest, InterstitialAdListener adListener) {
        DirichletSdkImpl.getInstance().loadInterstitialAd(contextWeakReference.get(), adRequest, adListener);
    }

    @Override
    public void loadNativeFeedAd(DirichletAdRequest adRequest, NativeFeedAdListener adListener) {
        DirichletSdkImpl.getInstance().loadNativeFeedAd(contextWeakReference.get(), adRequest, adListener);
    }

    @Override
    public void loadRewardVideoAd(DirichletAdRequest adRequest, RewardVideoAdListener adListener) {
        DirichletSdkImpl.getInstance().loadRewardVideoAd(contextWeakReference.get(), adRequest, adListener);
    }

    @Override
    public void loadSplashAd(DirichletAdRequest adRequest, SplashAdListener adListener) {
        DirichletSdkImpl.getInstance().loadSplashAd(contextWeakReference.get(), adRequest, adListener);
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest adRequest, ViewGroup viewContainer, BannerAutoAdListener adListener) {
        autoAdController.showBannerAd(contextWeakReference.get(), adRequest, viewContainer, adListener);
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest adRequest, Activity activity, InterstitialAutoAdListener adListener) {
        autoAdController.showInterstitialAd(adRequest, activity, adListener);
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest adRequest, ViewGroup container, SplashAutoAdListener adListener) {
        AutoAdController controller = autoAdController;
        // Locking the controller serializes concurrent splash requests that share it.
        synchronized (controller) {
            if (container != null) {
                // each new request invalidates results of earlier ones
                int requestSerial = ++controller.splashRequestSerial;
                DirichletSplashAd previousAd = controller.currentSplashAd;
                controller.currentSplashAd = null;
                // A failing destroy is ignored so that it cannot block the new request.
                if (previousAd != null) {
                    try {
                        previousAd.destroy();
                    } catch (Exception ignored) {
                    }
                }
                // Clears views left by the previous ad before the new one loads into the same
                // container.
                container.removeAllViews();
                controller.recordRequest(adRequest, AdType.SplashAd);
                // The listener gets this call's serial, so two calls in a row hand out 1 and then
                // 2.
                controller.adNative.loadSplashAd(adRequest, new AutoSplashAdListener(controller, requestSerial, adListener, container));
                return;
            }
            // With a null container nothing is loaded or destroyed and the serial is left
            // unchanged.
            if (adListener != null) {
                adListener.onError(ErrorCode.CONTAINER_EMPTY.code, "容器视图为空");
            }
        }
    }

    @Override
    public synchronized void preLoad(final DirichletAdRequest adRequest, int type) {
        // 3: reward video
        if (type == 3) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("ad_space_id", adRequest.spaceId);
            parameters.put("ad_space_type", AdType.RewardedAd.getName());
            // Reported before the load starts, whatever its outcome.
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_PRELOAD, parameters);

            // Load errors are dropped; a loaded ad only joins the cache for its space.
            loadRewardVideoAd(adRequest, new RewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {

                }

                @Override
                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    addRewardCachedAd(adRequest, ad);
                }
            });
        }
    }

    /**
     * Runs from load callbacks, and is synchronized so that it cannot race with
     * tryShowCachedRewardVideoAd polling the same queue.
     */
    private synchronized void addRewardCachedAd(DirichletAdRequest adRequest, DirichletRewardVideoAd ad) {
        Deque<DirichletRewardVideoAd> queue;
        if (!rewardVideoAdMap.containsKey(adRequest.spaceId)) {
            queue = new ArrayDeque<>();
            rewardVideoAdMap.put(adRequest.spaceId, queue);
        } else {
            queue = rewardVideoAdMap.get(adRequest.spaceId);
        }

        queue.add(ad);
    }

    @Override
    public synchronized void showRewardVideoAutoAd(final DirichletAdRequest adRequest, final Activity activity, final RewardVideoAutoAdListener adListener) {
        HashMap<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("ad_space_type", AdType.RewardedAd.getName());
        extraInfo.put("ad_space_id", adRequest.spaceId);
        // is_first is set to true only on the first request per space; later requests leave the
        // key out rather than sending false.
        if (!autoRequestedSpaceIds.contains(adRequest.spaceId)) {
            autoRequestedSpaceIds.add(adRequest.spaceId);
            extraInfo.put("is_first", true);
        }
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_AUTO_SHOW, extraInfo);

        // Cache hit: the ad is shown now and a silent load refills the cache. Cache miss: a load
        // is made that reports errors and shows its ad on arrival.
        if (!tryShowCachedRewardVideoAd(adRequest, activity, adListener)) {
            loadRewardVideoAutoAd(adRequest, activity, adListener, true, true);
        } else {
            loadRewardVideoAutoAd(adRequest, activity, adListener, false, false);
        }
    }

    /**
     * With showOnLoad set, errors are reported and the ad is shown when it arrives; with
     * refillAfterShow also set, a successful show chains one silent refill. For example, a miss
     * calls this with true and true, the arriving ad is cached, polled and shown, and then a load
     * with false and false only caches the next ad.
     */
    private synchronized void loadRewardVideoAutoAd(final DirichletAdRequest adRequest, final Activity activity, final RewardVideoAutoAdListener adListener, boolean showOnLoad, boolean refillAfterShow) {
        DirichletSdkImpl.getInstance().loadRewardVideoAd(contextWeakReference.get(), adRequest, new RewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                if (showOnLoad) {
                    // Only foreground loads report 200003; failures of silent refills are not
                    // passed on.
                    adListener.onError(ErrorCode.AUTO_NO_FILL.code, "无填充");
                }
            }

            @Override
            public void onRewardVideoAdLoad(final DirichletRewardVideoAd ad) {
                // The new ad is queued behind any older cached ads, so the show below may pick an
                // older valid one first.
                addRewardCachedAd(adRequest, ad);
                if (showOnLoad) {
                    if (tryShowCachedRewardVideoAd(adRequest, activity, adListener)) {
                        if (refillAfterShow) {
                            loadRewardVideoAutoAd(adRequest, activity, adListener, false, false);
                        }
                    } else {
                        // Reached when the queue yields no valid ad, for example when the ad just
                        // loaded has already expired.
                        adListener.onError(ErrorCode.AD_EXPIRED.code, "广告已失效");
                    }
                }
            }
        });
    }

    /**
     * Polls from the head, drops each invalid ad for good with one tracking event, and shows the
     * first valid ad, returning true. A missing or empty queue returns false; for a queue of
     * [expired, valid], one invalid event is sent, the second ad is shown and the queue ends
     * empty.
     */
    private synchronized boolean tryShowCachedRewardVideoAd(DirichletAdRequest adRequest, Activity activity, RewardVideoAutoAdListener adListener) {
        // The empty default makes a space with no entry skip the loop; the null check covers an
        // entry stored as null.
        Deque<DirichletRewardVideoAd> queue = new ArrayDeque<>();
        if (rewardVideoAdMap.containsKey(adRequest.spaceId)) {
            queue = rewardVideoAdMap.get(adRequest.spaceId);
        }

        if (queue != null) {
            while (!queue.isEmpty()) {
                DirichletRewardVideoAd cachedAd = queue.poll();
                if (cachedAd != null) {
                    if (cachedAd.isValid()) {
                        // Set before showing so that callbacks raised by the show reach the
                        // caller's listener.
                        cachedAd.setRewardAdInteractionListener(adListener);
                        cachedAd.showRewardVideoAd(activity);
                        return true;
                    } else {
                        Map<String, Object> extraInfo = cachedAd.getDirichletExtraInfo();
                        // Falls back to an empty string when track_id is absent, and the null
                        // check below does the same for a stored null.
                        Object trackId = "";
                        if (extraInfo != null && extraInfo.containsKey("track_id")) {
                            trackId = extraInfo.get("track_id");
                        }
                        HashMap<String, Object> parameters = new HashMap<>();
                        parameters.put("ad_space_type", AdType.RewardedAd.getName());
                        parameters.put("ad_space_id", adRequest.spaceId);
                        parameters.put("ad_track_id", trackId != null ? trackId : "");

                        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_CACHE_AD_INVALID, parameters);
                    }
                }
            }
        }
        return false;
    }

}

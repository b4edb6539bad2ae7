/*
 * Adapts the Dirichlet ad SDK to the Gameworks ad template so the host can preload, query and show
 * rewarded video, interstitial and auto-refreshing banner ads. initComponents parses the
 * configured app id and starts asynchronous SDK init; the success callback sets isInitialized,
 * creates the shared adNative and replays any preloadAd request stored before init finished. Each
 * load callback stores the loaded ad in a field, attaches interaction listeners that forward
 * events to the host's show, reward and preload listeners, and queues the next load after a close.
 * Failed loads retry through shared counters, and then a delayed reload posted on the activity's
 * decor view.
 */
package com.brineria.gameworks_adsdk.gwadsdk_dirichlet;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brineria.gameworks_adsdk.gwadsdkcore.BaseGameworksAdTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.GWADBannerManager;
import com.brineria.gameworks_adsdk.gwadsdkcore.GWADBox;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADBannerListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksAdEventTrackListener;
import com.brineria.gameworks_adsdk.utils.GLog;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.util.Map;

public class GWADSDK_dirichlet extends BaseGameworksAdTemplate implements IGameworksADTemplate {
    /**
     * Value returned by getPluginName, which is the key every getAppid and scene-id lookup in this
     * class passes to the base template.
     */
    public static final String ADSRV_MARK = "dirichlet";
    public static final String ADSRV_VERSION = "5.1.0.7";

    // 最大重试次数
    private static final int MAX_RETRY_COUNT = 3;

    // 是否是测试模式
    private boolean isTestMode = false;
    // 是否已初始化
    private boolean isInitialized = false;
    // 当前Activity上下文
    private Activity currentActivity;
    // 当前的插屏广告实例
    private DirichletInterstitialAd interstitialAd;
    // 当前的预加载监听器
    private IGameworksADPreloadListener preloadListener;
    // 当前的广告事件监听器
    private IGameworksADShowListener showListener;
    // 当前的广告奖励监听器
    private IGameworksADRewardListener rewardListener;
    // 当前的Banner广告监听器
    private IGameworksADBannerListener bannerListener;
    // 激励视频重试次数
    private int rewardVideoRetryCount = 0;
    // 插屏广告重试次数
    private int interstitialRetryCount = 0;
    // 插屏广告展示计数
    private int instAdShowCounter = 0;
    // Banner广告容器（可选）
    private FrameLayout mBannerContainer;
    // Banner广告对齐方式，默认为底部
    private int mBannerGravity = Gravity.BOTTOM;
    // Banner自动刷新广告标志位
    private boolean mBannerAutoAdStarted = false;
    // Dirichlet广告的DirichletAdNative实例
    private DirichletAdNative adNative;
    // Dirichlet广告的RewardVideoAd实例
    private DirichletRewardVideoAd rewardVideoAd;

    /**
     * Returns early with no SDK init when the app id has fewer than three comma-separated parts or
     * a non-numeric first part, so isInitialized stays false and every preload, reload and banner
     * call does nothing.
     */
    @Override
    public void initComponents(final Activity activity) {
        // Kept so later loads and delayed reloads can create adNative and post to this activity's
        // decor view.
        this.currentActivity = activity;
        String appIdStr = getAppid(getPluginName());
        GLog.Log(String.format("GWADSDK_dirichlet::initComponents: Init Dirichlet SDK, appId=%s", appIdStr));
        // 构建自定义隐私控制器
        DirichletAdCustomController customController = new DirichletAdCustomController() {
            // Privacy answers handed to the SDK: only Wi-Fi state is allowed, and the OAID is
            // shared only when GWADBox reports support.
            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public String getDevOaid() {
                // An empty string is returned when OAID is unsupported.
                if (GWADBox.supportOAID()) {
                    return GWADBox.getOAID();
                } else {
                    return "";
                }
            }

            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }
        };

        // 解析appId：格式 "mediaId,mediaName,mediaKey"
        String[] parts = appIdStr.split(",");
        // For example, "123,demo,key" gives mediaId 123, mediaName "demo" and mediaKey "key"; any
        // parts after the third are ignored.
        if (parts.length < 3) {
            GLog.Log("GWADSDK_dirichlet::initComponents: Invalid appId format, expected 'mediaId,mediaName,mediaKey'");
            return;
        }
        long mediaId;
        try {
            // Parts are trimmed before parsing, so "123 , demo , key" also yields 123.
            mediaId = Long.parseLong(parts[0].trim());
        } catch (NumberFormatException e) {
            GLog.Log("GWADSDK_dirichlet::initComponents: Invalid mediaId: " + parts[0]);
            return;
        }
        // isTestMode is read when the config is built below, so enableTestMode only affects the
        // SDK when it is called before initComponents.
        String mediaName = parts[1].trim();
        String mediaKey = parts[2].trim();

        // 构建 DirichletAdConfig
        DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(mediaId)
                .withMediaName(mediaName)
                .withMediaKey(mediaKey)
                .enableDebug(isTestMode)
                .withCustomController(customController)
                .build();

        // The SDK is initialised with the application context, but adNative is created from the
        // activity inside the success callback.
        DirichletSdk.init(activity.getApplicationContext(), config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                GLog.Log("GWADSDK_dirichlet::Dirichlet SDK initialized successfully");
                // Set before adNative is created; preloadAd and showBanner check both values, so
                // they keep returning early until both are set.
                isInitialized = true;
                adNative = DirichletAdManager.get().createAdNative(activity);
                // 初始化成功后再预加载广告
                if (preloadListener != null) {
                    // Replays a preloadAd that arrived before init finished, since preloadAd
                    // stores the listener even when it returns early.
                    preloadAd(activity, preloadListener);
                }
            }

            @Override
            public void onInitFail(int code, String msg) {
                GLog.Log("GWADSDK_dirichlet::Dirichlet SDK init failed: code=" + code + ", msg=" + msg);
            }
        });
    }

    @Override
    public String getPluginName() {
        return ADSRV_MARK;
    }

    @Override
    public String getVersionCode() {
        return ADSRV_VERSION;
    }

    @Override
    public boolean isInstAdAvaliable() {
        // True only when an interstitial has loaded and the SDK still reports it valid; the close
        // callback clears the field, so this turns false once the ad is dismissed.
        return interstitialAd != null && interstitialAd.isValid();
    }

    @Override
    public boolean isVideoAdAvaliable() {
        // The rewarded ad is not cleared on close, so availability here depends on the SDK's
        // isValid result.
        return rewardVideoAd != null && rewardVideoAd.isValid();
    }

    @Override
    public boolean isBannerAdAvaliable() {
        // Reports only that a banner scene id is configured, not that a banner has loaded.
        return !TextUtils.isEmpty(getBannerSceneID(getPluginName()));
    }

    @Override
    public void enableTestMode() {
        // Has an effect only if called before initComponents builds the config.
        isTestMode = true;
    }

    @Override
    public void preloadAd(Activity activity, IGameworksADPreloadListener preloadListener) {
        // Both retry counters are reset here and in reloadAd, so each explicit preload gets a
        // fresh budget of MAX_RETRY_COUNT retries per ad type.
        this.preloadListener = preloadListener;
        rewardVideoRetryCount = 0;
        interstitialRetryCount = 0;
        // The listener has already been stored, so onInitSuccess calls this method again once the
        // SDK is ready.
        if (!isInitialized || adNative == null) {
            GLog.Log("GWADSDK_dirichlet::preloadAd: SDK not initialized yet");
            return;
        }
        // A non-numeric scene id makes buildRequest throw NumberFormatException, which the catch
        // below turns into onPreloadFailed.
        try {
            String videoSceneID = getVideoSceneID(getPluginName());
            String instSceneID = getInstSceneID(getPluginName());
            // Video and interstitial loads run independently, so with both configured,
            // onPreloadSuccess can fire twice, once per ad type.
            if (!TextUtils.isEmpty(videoSceneID)) {
                loadRewardVideo(videoSceneID);
            }
            if (!TextUtils.isEmpty(instSceneID)) {
                loadInterstitial(instSceneID);
            }
        } catch (Exception e) {
            GLog.Log("GWADSDK_dirichlet::preloadAd error: " + e.getMessage());
            if (this.preloadListener != null) {
                this.preloadListener.onPreloadFailed(getPluginName(), e.getMessage());
            }
        }
    }

    /**
     * 构建 DirichletAdRequest
     */
    private DirichletAdRequest buildRequest(String spaceId) {
        // For example, "1001" gives a request for space 1001; "0" or "-5" gives null, and "abc"
        // throws NumberFormatException to the caller.
        long spaceIdLong = Long.parseLong(spaceId);
        // Callers treat null as "not configured" and skip the load without notifying any listener.
        if (spaceIdLong <= 0) return null;
        return new DirichletAdRequest.Builder()
                .withSpaceId(spaceIdLong)
                .build();
    }

    /**
     * 加载激励视频广告
     */
    private void loadRewardVideo(final String spaceIdConfig) {
        // A non-positive space id ends the load here with no callback.
        DirichletAdRequest request = buildRequest(spaceIdConfig);
        if (request == null) return;
        // Recreates the native loader from the stored activity when it is missing, for example on
        // retries or delayed reloads after adNative was never set.
        if (adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(currentActivity);
        }
        // Results arrive through this listener; the success branch swaps in the new ad and the
        // error branch drives the retry logic.
        adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                GLog.Log("GWADSDK_dirichlet::reward video ad loaded");
                // Replaces any previously loaded rewarded ad, so isVideoAdAvaliable and
                // showVideoAd always use the newest one.
                rewardVideoAd = ad;
                // Show, click and reward events are forwarded to the host's listeners; the host's
                // close event is sent from onRewardVerify, while the SDK close only starts loading
                // the next ad.
                rewardVideoAd.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        GLog.Log("GWADSDK_dirichlet::reward video ad shown");
                        if (showListener != null) {
                            showListener.onShowSuccess(getPluginName());
                        }
                    }

                    @Override
                    public void onAdClose() {
                        GLog.Log("GWADSDK_dirichlet::reward video ad closed");
                        // 广告关闭后自动加载下一条
                        String videoSceneID = getVideoSceneID(getPluginName());
                        // The scene id is read again at close time, so a scene id cleared from the
                        // configuration stops further automatic loads.
                        if (!TextUtils.isEmpty(videoSceneID)) {
                            loadRewardVideo(videoSceneID);
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount,
                                               String rewardName, int errorCode, String errorMsg) {
                        GLog.Log("GWADSDK_dirichlet::reward verify: " + rewardVerify
                                + ", amount=" + rewardAmount + ", name=" + rewardName);
                        // The reward string joins name and amount, for example "coin" and 10 give
                        // "coin:10"; nothing is granted when verification is false or no reward
                        // listener is set.
                        if (rewardVerify && rewardListener != null) {
                            rewardListener.onADRewardSuccess(rewardName + ":" + rewardAmount);
                        }
                        // 奖励验证后触发关闭回调
                        if (showListener != null) {
                            // Sent whether or not the reward was verified.
                            showListener.onADClose(getPluginName());
                        }
                    }

                    @Override
                    public void onAdClick() {
                        GLog.Log("GWADSDK_dirichlet::reward video ad clicked");
                        if (showListener != null) {
                            showListener.onADClick(getPluginName());
                        }
                    }
                });
                // 视频广告加载完成后通知预加载监听器
                if (preloadListener != null) {
                    // Success is reported through the shared preload listener, the same one the
                    // interstitial path uses.
                    preloadListener.onPreloadSuccess(getPluginName());
                }
            }

            @Override
            public void onError(int code, String msg) {
                GLog.Log("GWADSDK_dirichlet::reward video ad load failed: code=" + code + ", msg=" + msg);
                // With MAX_RETRY_COUNT at 3, a space that keeps failing is tried four times: the
                // first load plus retries while the counter goes 0 to 1, 1 to 2 and 2 to 3.
                if (rewardVideoRetryCount < MAX_RETRY_COUNT) {
                    rewardVideoRetryCount++;
                    GLog.Log("GWADSDK_dirichlet::retry reward video load (" + rewardVideoRetryCount + "/" + MAX_RETRY_COUNT + ")");
                    // Retries reuse the original space id string rather than reading the
                    // configuration again.
                    loadRewardVideo(spaceIdConfig);
                } else {
                    if (preloadListener != null) {
                        preloadListener.onPreloadFailed(getPluginName(), msg);
                    }
                    // The counter is reset here so the delayed reload below starts with a full
                    // retry budget.
                    rewardVideoRetryCount = 0;
                    // 30s 后重新加载
                    if (currentActivity != null) {
                        // Uses the decor view's message queue as a timer; 30 * 1000 is 30,000 ms,
                        // and the scene id is read again when the timer fires.
                        currentActivity.getWindow().getDecorView().postDelayed(() -> {
                            String videoSceneID = getVideoSceneID(getPluginName());
                            if (!TextUtils.isEmpty(videoSceneID)) {
                                GLog.Log("GWADSDK_dirichlet::delayed reload reward video");
                                loadRewardVideo(videoSceneID);
                            }
                        }, 30 * 1000);
                    }
                }
            }
        });
    }

    /**
     * 加载插屏广告
     */
    private void loadInterstitial(final String spaceIdConfig) {
        DirichletAdRequest request = buildRequest(spaceIdConfig);
        if (request == null) return;
        if (adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(currentActivity);
        }
        adNative.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                GLog.Log("GWADSDK_dirichlet::interstitial ad loaded");
                // Replaces any earlier interstitial; showInstAd and isInstAdAvaliable read this
                // field.
                interstitialAd = ad;
                interstitialAd.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        GLog.Log("GWADSDK_dirichlet::interstitial ad shown");
                        if (showListener != null) {
                            showListener.onShowSuccess(getPluginName());
                        }
                    }

                    @Override
                    public void onAdClose() {
                        GLog.Log("GWADSDK_dirichlet::interstitial ad closed");
                        // Cleared before the host is notified, so isInstAdAvaliable is already
                        // false inside the host's onADClose handler.
                        interstitialAd = null;
                        if (showListener != null) {
                            showListener.onADClose(getPluginName());
                        }
                        // 加载下一条
                        String instSceneID = getInstSceneID(getPluginName());
                        if (!TextUtils.isEmpty(instSceneID)) {
                            loadInterstitial(instSceneID);
                        }
                    }

                    @Override
                    public void onAdClick() {
                        GLog.Log("GWADSDK_dirichlet::interstitial ad clicked");
                        if (showListener != null) {
                            showListener.onADClick(getPluginName());
                        }
                    }
                });
                // 插屏广告加载完成后也通知预加载监听器
                if (preloadListener != null) {
                    // Each successful interstitial load, including the automatic ones after a
                    // close, calls onPreloadSuccess again.
                    preloadListener.onPreloadSuccess(getPluginName());
                }
            }

            @Override
            public void onError(int code, String msg) {
                GLog.Log("GWADSDK_dirichlet::interstitial ad load failed: code=" + code + ", msg=" + msg);
                // Same scheme as the rewarded path, but with its own counter, so interstitial
                // failures do not use up the video retry budget.
                if (interstitialRetryCount < MAX_RETRY_COUNT) {
                    interstitialRetryCount++;
                    GLog.Log("GWADSDK_dirichlet::retry interstitial load (" + interstitialRetryCount + "/" + MAX_RETRY_COUNT + ")");
                    loadInterstitial(spaceIdConfig);
                } else {
                    if (preloadListener != null) {
                        preloadListener.onPreloadFailed(getPluginName(), msg);
                    }
                    interstitialRetryCount = 0;
                    // 30s 后重新加载
                    if (currentActivity != null) {
                        // Delayed reload after 30,000 ms, again reading the interstitial scene id
                        // when it runs.
                        currentActivity.getWindow().getDecorView().postDelayed(() -> {
                            String instSceneID = getInstSceneID(getPluginName());
                            if (!TextUtils.isEmpty(instSceneID)) {
                                GLog.Log("GWADSDK_dirichlet::delayed reload interstitial");
                                loadInterstitial(instSceneID);
                            }
                        }, 30 * 1000);
                    }
                }
            }
        });
    }

    @Override
    public void reloadAd(Activity activity) {
        try {
            // Unlike preloadAd, this neither stores a listener nor is replayed after init, so a
            // call made before init finishes has no effect.
            if (!isInitialized) return;
            rewardVideoRetryCount = 0;
            interstitialRetryCount = 0;
            String videoSceneID = getVideoSceneID(getPluginName());
            String instSceneID = getInstSceneID(getPluginName());
            if (!TextUtils.isEmpty(videoSceneID)) {
                loadRewardVideo(videoSceneID);
            }
            if (!TextUtils.isEmpty(instSceneID)) {
                loadInterstitial(instSceneID);
            }
        } catch (Exception e) {
            GLog.Log("GWADSDK_dirichlet::reloadAd error: " + e.getMessage());
        }
    }

    @Override
    public void showAd(final Activity activity, final String adType) {
        try {
            // "banner" is checked on its own; "inst" and "video" are mutually exclusive, and any
            // other value does nothing.
            if (adType.equals("banner")) {
                showBanner(activity);
            }
            // A null adType throws NullPointerException here, and the catch below logs it.
            if (adType.equals("inst")) {
                showInstAd(activity);
            } else if (adType.equals("video")) {
                showVideoAd(activity);
            }
        } catch (Exception e) {
            GLog.Log("GWADSDK_dirichlet::showAd error: " + e.getMessage());
        }
    }

    @Override
    public void setBannerLayoutGravity(int gravity) {
        // The stored gravity is used when showBanner first creates the container, so setting it
        // before the first show also takes effect.
        this.mBannerGravity = gravity;
        // An existing container is updated on the UI thread; without a container the value only
        // waits for showBanner.
        if (null != mBannerContainer && null != currentActivity) {
            currentActivity.runOnUiThread(() -> {
                ViewGroup.LayoutParams layoutParams = mBannerContainer.getLayoutParams();
                // The new gravity is applied only when the container's params are
                // FrameLayout.LayoutParams, as showBanner creates them.
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
                    mBannerContainer.requestLayout();
                }
            });
        }
    }

    @Override
    public void showBanner(final Activity activity) {
        // Returns early when no banner scene id is set; the scene id is parsed with Long.parseLong
        // below, so a non-numeric value throws.
        String bannerSceneID = getBannerSceneID(getPluginName());
        if (TextUtils.isEmpty(bannerSceneID)) {
            GLog.Log("GWADSDK_dirichlet::showBanner: no banner scene id configured");
            return;
        }
        // Needs both flags because the banner uses the shared adNative created on init success.
        if (!isInitialized || adNative == null) {
            GLog.Log("GWADSDK_dirichlet::showBanner: SDK not initialized yet");
            return;
        }
        // The request is built on the calling thread, and the value 20 is passed to
        // withSlideInternal as it stands.
        final DirichletAdRequest bannerRequest = new DirichletAdRequest.Builder()
                .withSpaceId(Long.parseLong(bannerSceneID))
                .withSlideInternal(20)
                .build();
        // View creation and the SDK banner call run on the UI thread because they touch the view
        // tree.
        activity.runOnUiThread(() -> {
            // The container is created once per activity lifetime and reused; onActivityDestroy
            // removes it and sets it to null.
            if (mBannerContainer == null) {
                mBannerContainer = new FrameLayout(activity);
                // The width spans the full screen, for example 1080 px on a 1080-wide display, and
                // the height wraps the banner content.
                final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(
                        screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                bannerLayoutParams.gravity = mBannerGravity;
                GWADBannerManager.GetInstance().addViewToRoot(activity, mBannerContainer, bannerLayoutParams);
            }
            mBannerContainer.setVisibility(View.VISIBLE);
            mBannerContainer.bringToFront();
            // The flag makes showBannerAutoAd start only once, so later showBanner calls just make
            // the container visible again and bring it to the front.
            if (!mBannerAutoAdStarted) {
                mBannerAutoAdStarted = true;
                // The SDK fills and refreshes mBannerContainer itself; events are forwarded to the
                // banner listener, and clicks are only logged.
                adNative.showBannerAutoAd(bannerRequest, mBannerContainer, new DirichletAdNative.BannerAutoAdListener() {
                    @Override
                    public void onError(int code, String msg) {
                        GLog.Log("GWADSDK_dirichlet::auto banner error: code=" + code + ", msg=" + msg);
                        if (bannerListener != null) {
                            bannerListener.onBannerError(msg);
                        }
                    }

                    @Override
                    public void onAdShow() {
                        GLog.Log("GWADSDK_dirichlet::auto banner shown");
                        if (bannerListener != null) {
                            bannerListener.onBannerShow(getPluginName());
                        }
                    }

                    @Override
                    public void onAdClose() {
                        GLog.Log("GWADSDK_dirichlet::auto banner closed");
                        if (bannerListener != null) {
                            bannerListener.onBannerClose(getPluginName());
                        }
                    }

                    @Override
                    public void onAdClick() {
                        GLog.Log("GWADSDK_dirichlet::auto banner clicked");
                    }
                });
            }
        });
    }

    @Override
    public void hideBanner(Activity activity) {
        // Hides the container with GONE rather than removing it, so the running auto banner stays
        // attached and showBanner can make it visible again.
        if (mBannerContainer != null) {
            activity.runOnUiThread(() -> {
                mBannerContainer.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void reloadBanner(Activity activity) {
        // Clearing the flag and the container's child views makes the next showBanner start a new
        // auto banner in the same container.
        mBannerAutoAdStarted = false;
        if (null != mBannerContainer) {
            mBannerContainer.removeAllViews();
        }
        showBanner(activity);
    }

    @Override
    public void showInstAd(Activity activity) {
        // The same check as isInstAdAvaliable; when it fails, the host receives onShowFailed and a
        // new load starts at once.
        if (interstitialAd != null && interstitialAd.isValid()) {
            GLog.Log("GWADSDK_dirichlet::showInstAd: showing interstitial ad");
            interstitialAd.show(activity);
        } else {
            GLog.Log("GWADSDK_dirichlet::showInstAd: ad not ready");
            if (showListener != null) {
                showListener.onShowFailed(getPluginName(), "dirichlet interstitial ad not ready");
            }
            // 尝试重新加载
            String instSceneID = getInstSceneID(getPluginName());
            // This load uses whatever retry count is left, because the counters are reset only in
            // preloadAd, reloadAd and after the retries run out.
            if (!TextUtils.isEmpty(instSceneID)) {
                loadInterstitial(instSceneID);
            }
        }
    }

    @Override
    public void showVideoAd(Activity activity) {
        // On success, show events come from the listener attached at load time, not from this
        // method.
        if (rewardVideoAd != null && rewardVideoAd.isValid()) {
            rewardVideoAd.showRewardVideoAd(activity);
        } else {
            if (showListener != null) {
                // The failure is reported at once, and a fresh load follows if a video scene id is
                // configured.
                showListener.onShowFailed(getPluginName(), "dirichlet reward video ad not ready");
            }
            // 尝试重新加载
            String videoSceneID = getVideoSceneID(getPluginName());
            if (!TextUtils.isEmpty(videoSceneID)) {
                loadRewardVideo(videoSceneID);
            }
        }
    }

    @Override
    public void setBannerListener(IGameworksADBannerListener listener) {
        this.bannerListener = listener;
    }

    @Override
    public void setAdListener(IGameworksADShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void setAdRewardListener(IGameworksADRewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    @Override
    public void onActivityStart(Activity activity) {
        GLog.Log("GWADSDK_dirichlet::onActivityStart");
        // Recreates the native loader, which later loads and delayed reloads then use, only after
        // init succeeded and when none exists or the activity is a new one (recreated, e.g. on a
        // configuration change); the same check runs on resume.
        if (isInitialized && (adNative == null || activity != currentActivity)) {
            currentActivity = activity;
            adNative = DirichletAdManager.get().createAdNative(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        GLog.Log("GWADSDK_dirichlet::onActivityStop");
    }

    @Override
    public void onActivityPause(Activity activity) {
        GLog.Log("GWADSDK_dirichlet::onActivityPause");
    }

    @Override
    public void onActivityResume(Activity activity) {
        GLog.Log("GWADSDK_dirichlet::onActivityResume");
        if (isInitialized && (adNative == null || activity != currentActivity)) {
            currentActivity = activity;
            adNative = DirichletAdManager.get().createAdNative(activity);
        }
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        GLog.Log("GWADSDK_dirichlet::onActivityDestroy");
        // Both loaded ads are destroyed and cleared, so the availability checks return false until
        // the next load; adNative and isInitialized are kept.
        if (rewardVideoAd != null) {
            rewardVideoAd.destroy();
            rewardVideoAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // 清理 Banner Auto Ad
        mBannerAutoAdStarted = false;
        // Detaches the container through the banner manager and drops it, so the next showBanner
        // builds a new one with the current gravity.
        if (mBannerContainer != null) {
            GWADBannerManager.GetInstance().removeViewFromRoot(activity, mBannerContainer);
            mBannerContainer.removeAllViews();
            mBannerContainer = null;
        }
    }

    @Override
    public int getPriority(String laneName) {
        // Returns the same priority of 10 for every lane name.
        return 10;
    }

    @Override
    public void reportCustomEvent(String eventName, Map<String, String> params) {
    }

    @Override
    public void setAdEventTrackListener(IGameworksAdEventTrackListener listener) {
    }
}

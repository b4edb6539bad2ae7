/*
 * Central singleton that starts the ad SDK, holds the active ad config and media id, keeps a
 * registry of third-party network versions and owns the mutable media-wide settings. init wires
 * storage, dynamic params, user agent, tracking, config loading and lifecycle monitors in a fixed
 * order. update later swaps the config, but only after init has stored one. Each load method wraps
 * a request in an AdsLoadRunnable with an ad-type-specific listener adapter and a new pool, then
 * hands it to ThreadManager.syncExecute.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.util.Pair;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.AppInfoHolder;
import com.tapsdk.tapad.MediaGlobalSettings;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.AdsLoadRunnable;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.AdsPool;
import com.tapsdk.tapad.group.ads.RewardCapsuleProcessBridge;
import com.tapsdk.tapad.group.model.OaidModel;
import com.tapsdk.tapad.group.storage.SafeSP;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.group.utils.ApplicationLifecycleMonitor;
import com.tapsdk.tapad.group.utils.DirichletADLogger;
import com.tapsdk.tapad.group.utils.LuaScriptManager;
import com.tapsdk.tapad.group.utils.UserAgentStrategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DirichletSdkImpl {
    /**
     * Volatile is required for the double-checked locking in getInstance, so no thread can see a
     * half-built instance.
     */
    private static volatile DirichletSdkImpl instance = null;
    public static long minaId;
    /**
     * update compares this against a new config's id to decide whether configs must be reloaded.
     */
    public volatile long mMediaId;

    private volatile DirichletAdConfig dirichletAdConfig = null;

    boolean isAggregated = false;
    public ConfigHelper configHelper;

    /**
     * Concurrent map, so setThirdSdkVersion and the version getters need no lock. In each Pair,
     * first is the SDK version and second is the adapter version, matching the argument order of
     * setThirdSdkVersion.
     */
    private final Map<AdNetworkType, Pair<String, String>> versionMap = new ConcurrentHashMap<>();

    public static final String MEDIA_GLOBAL_SETTINGS = "media_global_settings";
    /**
     * Guarded by this object's monitor, since every accessor and putMediaGlobalSettings is
     * synchronized.
     */
    private final MediaGlobalSettings mediaGlobalSettings = new MediaGlobalSettings();


    /**
     * DirichletSDK初始化方法
     */
    public synchronized void init(final Context context, final DirichletAdConfig adConfig, final DirichletSdk.InitListener listener, boolean isNetworkSyncInit) {
        // Debug logging can only be switched on here. A later init with debug off leaves it on.
        if (adConfig.mIsDebug) {
            DirichletADLogger.setIsDebug(true);
        }
        SafeSP.initialize(context);
        // Must run before tracking registration below, which reads its device decision context.
        MediationDynamicParamManager.getInstance().init(context);
        // The id is stored before configs load so that update has a value to compare against.
        mMediaId = adConfig.mMediaId;
        this.dirichletAdConfig = adConfig;
        configHelper = ConfigHelper.getInstance();
        // Without a custom controller, phone-state access defaults to false.
        AppInfoHolder.Holder.INSTANCE.setCanUsePhoneState(adConfig.mCustomController == null ? false : adConfig.mCustomController.isCanUsePhoneState());
        OaidModel.prefetchAllOaids(context);
        //初始化UA
        UserAgentStrategy.get().init(context);

        UserAgentStrategy.get().getUASync();

        TrackingManager.getInstance().init(context, null, null);//初始化SiriusTrackingSDK

        // Runs only after both TrackingManager and MediationDynamicParamManager are initialized,
        // since it uses both. Of the config loads that follow, only media configs receive the init
        // listener and the isNetworkSyncInit flag.
        TrackingManager.getInstance().registerSiriusDeviceDecisions(MediationDynamicParamManager.getInstance().getDeviceDecisionContext());

        //加载融合媒体配置
        configHelper.initMediaConfigs(context, adConfig, listener, isNetworkSyncInit);
        //加载广告位的配置信息
        configHelper.initSpaceConfigs(context, adConfig);

        //初始化Lua脚本
        LuaScriptManager.getInstance();
        //添加应用生命周期监听
        ApplicationLifecycleMonitor.getInstance().init(context);

        RewardCapsuleProcessBridge.getInstance().init(context);
    }

    /**
     * Double-checked locking: the unsynchronized read keeps later calls lock-free, and the second
     * check stops two racing threads from both creating an instance.
     */
    public static DirichletSdkImpl getInstance() {
        if (instance == null) {
            synchronized (DirichletSdkImpl.class) {
                if (instance == null) {
                    instance = new DirichletSdkImpl();
                }
            }
        }
        return instance;
    }

    public DirichletAdConfig getDirichletAdConfig() {
        return dirichletAdConfig;
    }

    /**
     * Returns the shared object itself rather than a snapshot, so later puts are visible through
     * it.
     */
    public synchronized MediaGlobalSettings getMediaGlobalSettings() {
        return mediaGlobalSettings;
    }

    public synchronized JSONObject getMediaGlobalSettingsJson() {
        return mediaGlobalSettings.toJson();
    }

    public synchronized Map<String, String> getMediaGlobalSettingsMap(){
        return mediaGlobalSettings.toMap();
    }


    public String getSdkAdapterVersion(AdNetworkType adNetworkType) {
        Pair<String, String> versionPair = null;
        if (versionMap.containsKey(adNetworkType)) {
            versionPair = versionMap.get(adNetworkType);
        }

        if (versionPair == null) {
            return "";
        }

        return versionPair.second;
    }

    public String getSdkVersion(AdNetworkType adNetworkType) {

        Pair<String, String> versionPair = null;
        if (versionMap.containsKey(adNetworkType)) {
            versionPair = versionMap.get(adNetworkType);
        }

        if (versionPair == null) {
            return "";
        }

        return versionPair.first;
    }

    public boolean isAggregated() {
        return isAggregated;
    }

    /**
     * Each load call builds a new AdsPool and listener adapter, so nothing is shared between
     * requests. A null context drops the request without ever calling the listener. The same
     * pattern repeats for every ad type below.
     */
    public void loadBannerAd(final Context context, final DirichletAdRequest request, final DirichletAdNative.BannerAdListener listener) {
        ThreadManager.syncExecute(() -> {
            if (context == null) {
                return;
            }
            AdsLoadRunnable adsLoadRunnable = new AdsLoadRunnable<>(context, AdType.Banner, request, new BannerAdLoadListener(listener),
                    new AdsPool<>());
            adsLoadRunnable.run();
        });
    }

    public void loadExpressFeedAd(final Context context, final DirichletAdRequest request, final DirichletAdNative.NativeExpressAdListener listener) {
        ThreadManager.syncExecute(() -> {
            if (context == null) {
                return;
            }
            AdsLoadRunnable adsLoadRunnable = new AdsLoadRunnable<>(context, AdType.ExpressFeedAd, request, new NativeExpressAdLoadListener(listener),
                    new AdsPool<>());
            adsLoadRunnable.run();
        });

    }

    public void loadInterstitialAd(final Context context, final DirichletAdRequest request, final DirichletAdNative.InterstitialAdListener listener) {
        ThreadManager.syncExecute(() -> {
            if (context == null) {
                return;
            }

            AdsLoadRunnable adsLoadRunnable = new AdsLoadRunnable<>(context, AdType.InterstitialAd, request, new InterstitialAdLoadListener(listener),
                    new AdsPool<>());
            adsLoadRunnable.run();
        });
    }

    public void loadNativeFeedAd(final Context context, final DirichletAdRequest request, final DirichletAdNative.NativeFeedAdListener listener) {
        ThreadManager.syncExecute(() -> {
            if (context == null) {
                return;
            }

            AdsLoadRunnable adsLoadRunnable = new AdsLoadRunnable<>(context, AdType.NativeFeedAd, request, new NativeFeedAdLoadListener(listener),
                    new AdsPool<>());
            adsLoadRunnable.run();
        });
    }

    public void loadRewardVideoAd(final Context context, final DirichletAdRequest request, final DirichletAdNative.RewardVideoAdListener listener) {
        ThreadManager.syncExecute(() -> {
            if (context == null) {
                return;
            }

            AdsLoadRunnable adsLoadRunnable = new AdsLoadRunnable<>(context, AdType.RewardedAd, request, new RewardVideoAdLoadListener(listener),
                    new AdsPool<>());
            adsLoadRunnable.run();

        });
    }

    public void loadSplashAd(final Context context, final DirichletAdRequest request, final DirichletAdNative.SplashAdListener listener) {
        ThreadManager.syncExecute(() -> {
            if (context == null) {
                return;
            }
            AdsLoadRunnable adsLoadRunnable = new AdsLoadRunnable<>(context, AdType.SplashAd, request, new SplashAdLoadListener(listener),
                    new AdsPool<>());
            adsLoadRunnable.run();
        });
    }


    /**
     * put reports whether the stored value changed. Only a real change is passed to configHelper,
     * and only once init has set configHelper and an application context exists. Otherwise the
     * in-memory value still changes but goes no further.
     */
    public synchronized void putMediaGlobalSettings(String key, String value) {

        boolean isUpdated = mediaGlobalSettings.put(key, value);

        if (!isUpdated) {
            return;
        }

        if (configHelper != null && AppContextHolder.context != null) {
            configHelper.updateMediaGlobalSetting(AppContextHolder.context, key, value);
        }

    }



    public void setThirdSdkVersion(AdNetworkType adNetworkType, String version, String adapterVersion) {
        versionMap.put(adNetworkType, new Pair<>(version, adapterVersion));
    }


    /**
     * Before init, or without an application context, the call is ignored and the old config
     * stays.
     */
    public synchronized void update(DirichletAdConfig newAdConfig) {

        if (dirichletAdConfig == null) {
            return;
        }


        if (AppContextHolder.context == null) {
            return;
        }

        // Configs reload only when the media id changes. That reload passes no listener and does
        // not start AD_TAP early. For example, id 100 to 100 just swaps the config object,
        // while 100 to 200 reloads both media and space configs first.
        if (mMediaId != newAdConfig.mMediaId) {
            mMediaId = newAdConfig.mMediaId;
            configHelper.initMediaConfigs(AppContextHolder.context, newAdConfig, null, false);
            configHelper.initSpaceConfigs(AppContextHolder.context, newAdConfig);
        }

        dirichletAdConfig = newAdConfig;
    }

}

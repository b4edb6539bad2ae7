/*
 * Drives one rewarded-video ad whose logic runs in a WebAssembly module. loadAd picks a native-ABI
 * build of the module and asks the shared runtime to load it. The module-ready path
 * (onRuntimeReady, then instantiateAd) checks exports, creates a runtime instance, pushes crypto
 * and device data and calls ad_load_instance. The module answers with string-typed events through
 * dispatchEvent, which settles the load at most once via onLoaded or fail, forwards playback
 * events to the listener and applies experiment parameter snapshots. Callers hold a
 * RewardVideoAdWrapper whose owner can move to a replacement ad when the module asks to change the
 * ad mid-show: requestChangeAd loads a second instance, switchAd presents it and hands over the
 * wrapper, and the old ad waits for its close and then disposes itself.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RuntimeInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed twice as the surface listener argument to registerAdSurface, both after instance creation
 * and again when presenting.
 */
public final class WasmRewardAd implements AdSurfaceListener {
    /**
     * instantiateAd checks these in order before creating an instance; the first one the module
     * lacks fails the load, with its name in the message.
     */
    public static final String[] REQUIRED_EXPORTS = new String[] {
            "ad_load_instance",
            "ad_present_instance",
            "ad_send_win_notification_instance",
            "ad_send_loss_notification_instance",
            "on_change_ad_result_instance"
    };
    /**
     * Armed by loadAd and cleared by onLoaded, finishWithError and dispose; when it fires,
     * loadTimeoutTask routes an AdException with code 102002 through fail.
     */
    private static final long AD_LOAD_TIMEOUT_MS = 45000L;
    /**
     * After a change-ad switch, the old instance's surface sessions are released this long after
     * its close event.
     */
    private static final long CHANGE_AD_CLOSE_DELAY_MS = 300L;
    /**
     * The old ad disposes itself this long after its close event, so 150 ms after its surface
     * sessions were released.
     */
    private static final long CHANGE_AD_WINDOW_CLEANUP_DELAY_MS = 450L;

    /**
     * Holds the application context, never the passed-in context, so an Activity passed to the
     * constructor is not retained.
     */
    public final Context context;
    public final AdRequest adRequest;
    public final TapAdConfig adConfig;
    /**
     * Every listener callback, the load timeout and the delayed change-ad cleanup run on this
     * main-thread handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw map guarded by synchronizing on itself; applyAdInfo replaces its whole content and
     * getMediaExtraInfo hands out a copy.
     */
    public final HashMap extraInfo = new HashMap();

    /**
     * Atomic state that makes the load outcome single-shot: invokeAdLoad moves it from 0 to 1
     * before calling the module, and fail moves it to 2 or 3.
     */
    public final LoadState loadState = new LoadState();
    /**
     * Guards only runtimeRef, so creating, detaching and reading the instance never interleave.
     */
    public final Object runtimeLock = new Object();
    /**
     * Guards disposed, changePending, nextAd and awaitingClose during the change-ad handshake
     * between the current ad and its candidate.
     */
    public final Object stateLock = new Object();

    /**
     * Cleared by detachRuntimeInstance; getActiveInstance also treats a released instance as
     * absent.
     */
    public WeakReference<RuntimeInstance> runtimeRef = new WeakReference<>(null);
    public TapRewardVideoAd rewardVideoAd;
    public TapRewardVideoAd.RewardAdInteractionListener interactionListener;
    public LoadCallback loadCallback;
    /**
     * Replacement candidate while a change-ad is pending; dispose takes it and disposes it as
     * well, so a pending candidate never outlives this ad.
     */
    public WasmRewardAd nextAd;

    /**
     * Reset to null on each invokeAdLoad and rebuilt only when the module reports experiment
     * bridge version 1; later events read it without locking.
     */
    public volatile SiriusSnapshot siriusSnapshot;
    /**
     * Set once the load outcome is delivered, successful or not; after that loadAd either reports
     * ready or fails immediately.
     */
    public volatile boolean finished;
    public volatile boolean disposed;
    public boolean loading;
    public boolean ready;
    public boolean presenting;
    public boolean errorReported;
    public boolean rewardVerified;
    /**
     * True from the moment requestChangeAd claims the change until the candidate is switched in or
     * the attempt is given up; blocks overlapping change requests.
     */
    public boolean changePending;
    /**
     * Set once the old ad has scheduled its delayed cleanup, so a second close event or change
     * request is ignored.
     */
    public boolean closing;
    /**
     * Set on an old ad that has handed its wrapper to a replacement; its next close event then
     * takes the silent delayed-cleanup path instead of notifying the listener.
     */
    public boolean awaitingClose;
    /**
     * Read from the loaded payload's price field, 0 when absent.
     */
    public long price;
    /**
     * Epoch milliseconds after which the ad can no longer be presented; 0 means it never expires.
     */
    public long expireTime;
    /**
     * Prefers adn_track_id from the load payload and falls back to track_id; used for the
     * permission check and to match consumed-parameter events.
     */
    public String trackId;
    public String bundleTag;
    /**
     * Counts change attempts that had an activity to work with; each candidate request carries the
     * new count.
     */
    public int changeAdTimes;
    /**
     * Set by present; requestChangeAd and switchAd need it, and without a live activity the change
     * attempt fails.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Initializing the shared runtime here means every later loadAd call finds it set up,
     * including for candidates built during change-ad.
     */
    public WasmRewardAd(Context context, AdRequest adRequest, TapAdConfig adConfig) {
        this.context = context.getApplicationContext();
        this.adRequest = adRequest;
        this.adConfig = adConfig;
        DirichletRuntime.getInstance().init(this.context);
    }

    /**
     * The callback is stored before any check, so calling loadAd again while a load runs simply
     * replaces the earlier callback and only the latest one is answered.
     */
    public final void loadAd(LoadCallback callback) {
        this.loadCallback = callback;
        // An ad already loaded answers at once, always on the main thread: directly if already
        // there, otherwise by posting.
        if (ready) {
            loadCallback = null;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onLoaded(WasmRewardAd.this);
            } else {
                mainHandler.post(() -> callback.onLoaded(WasmRewardAd.this));
            }
            return;
        }
        // A finished ad that is not ready (failed, or ready consumed by present) fails right away
        // with timeout false, on the caller's thread.
        if (finished) {
            loadCallback = null;
            callback.onFailed(new IllegalStateException("wasm reward load already finished"), false);
            return;
        }
        if (loading) return;
        loading = true;
        // Removing first keeps a single timeout pending even if the task was left over from an
        // earlier attempt.
        mainHandler.removeCallbacks(loadTimeoutTask);
        mainHandler.postDelayed(loadTimeoutTask, AD_LOAD_TIMEOUT_MS);

        // The ABI follows the process width: a 64-bit process on a device listing arm64-v8a and
        // armeabi-v7a gets "aot/arm64-v8a/module.aot", a 32-bit process on the same device gets
        // the armeabi-v7a path, and a device listing neither gets no AOT path.
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        String[] abis = Build.SUPPORTED_ABIS;
        Boolean is64BitProcess = android.os.Process.is64Bit();
        String abi = null;
        if (abis != null) {
            if (Boolean.TRUE.equals(is64BitProcess)) {
                for (String candidate : abis) {
                    if ("arm64-v8a".equals(candidate)) {
                        abi = "arm64-v8a";
                        break;
                    }
                }
            } else if (Boolean.FALSE.equals(is64BitProcess)) {
                for (String candidate : abis) {
                    if ("armeabi-v7a".equals(candidate)) {
                        abi = "armeabi-v7a";
                        break;
                    }
                }
            } else {
                // Used only when the process width is unknown; takes whichever of the two ARM ABIs
                // the device lists first.
                for (String candidate : abis) {
                    if ("arm64-v8a".equals(candidate) || "armeabi-v7a".equals(candidate)) {
                        abi = candidate;
                        break;
                    }
                }
            }
        }
        String aotPath = ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi))
                ? "aot/" + abi + "/module.aot"
                : null;
        // With no usable ARM ABI the portable module.wasm is loaded instead of an AOT build.
        if (TextUtils.isEmpty(aotPath)) {
            runtime.loadModuleFromBundle("core", "module.wasm", "reward_ad", new ModuleLoadCallback(this, runtime));
            return;
        }
        // The AOT callback is given the chosen path alongside the runtime.
        runtime.loadModuleFromBundle("core", aotPath, "reward_ad", new AotModuleLoadCallback(this, runtime, aotPath));
    }

    /**
     * Idempotent: only the first caller passes the disposed check under stateLock; the pending
     * candidate is taken under the lock but disposed outside it, since its own dispose takes its
     * own stateLock.
     */
    public final void dispose() {
        RuntimeInstance runtimeInstance;
        WasmRewardAd pendingAd = null;
        synchronized (stateLock) {
            if (disposed) return;
            disposed = true;
            changePending = false;
            pendingAd = nextAd;
            nextAd = null;
        }
        // The self check keeps a candidate that somehow points at this ad from recursing.
        if (pendingAd != null && pendingAd != this) {
            pendingAd.dispose();
        }
        mainHandler.removeCallbacks(loadTimeoutTask);
        // Detaching before releasing means no other path can obtain and use the instance after
        // release.
        runtimeInstance = detachRuntimeInstance();
        if (runtimeInstance != null) {
            runtimeInstance.release();
        }
        // A pending load callback is dropped without being answered, so a caller waiting on loadAd
        // hears nothing after dispose.
        loadCallback = null;
        interactionListener = null;
        rewardVideoAd = null;
        ready = false;
        presenting = false;
        loading = false;
    }

    /**
     * Crypto setup runs only for a media key of at least 64 characters and a module exporting
     * init_crypto; the first 32 characters form one key and the rest the other, so a 70-character
     * key splits into 32 and 38 characters, and a blank media version becomes "1".
     */
    public final void setupModule(WasmModule wasmModule) {
        if (adConfig != null && !TextUtils.isEmpty(adConfig.mMediaKey) && adConfig.mMediaKey.length() >= 64 && wasmModule.hasFunction("init_crypto")) {
            String encryptKey1 = adConfig.mMediaKey.substring(0, 32);
            String encryptKey2 = adConfig.mMediaKey.substring(32);
            Long mediaId = adConfig.mMediaId;
            String mediaVersion = adConfig != null && adConfig.mMediaVersion != null && adConfig.mMediaVersion.trim().length() != 0 ? adConfig.mMediaVersion : "1";
            wasmModule.callVoidSync("init_crypto", mediaId, encryptKey1, encryptKey2, mediaVersion, "1");
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Width is always reported as the longer side: a 1080x2400 portrait screen is sent as
        // width 2400, height 1080.
        if (screenHeight > screenWidth) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        int connectType = 0;
        // An unparsable or failing connection type leaves 0.
        try {
            connectType = Integer.parseInt(ConnectTypeProvider.getConnectType(context));
        } catch (Throwable ignored) {
        }
        String androidId = "";
        try {
            androidId = DeviceInfo.getAndroidId(context, adConfig);
        } catch (Throwable ignored) {
        }
        String oaid = "";
        try {
            oaid = AppInfoHolder.INSTANCE.oaid.getOaid();
        } catch (Throwable ignored) {
        }

        // Each device value is fetched in its own try block, so one failing provider blanks only
        // its own field; a JSONException while building drops the whole snapshot silently.
        if (wasmModule.hasFunction("set_device_snapshot")) {
            Locale locale = Locale.getDefault();
            // 1 when the sandbox system property exists at all, whatever its value.
            int isSandbox = System.getProperties().get("flag_running_in_sandbox") != null ? 1 : 0;
            String adnDid = "";
            try {
                adnDid = DeviceIdProvider.from(context).get();
                if (adnDid == null) {
                    adnDid = "";
                }
            } catch (Throwable ignored) {
                adnDid = "";
            }
            String appInstallId = "";
            try {
                appInstallId = AdvertisingIdProvider.from(context).get();
                if (appInstallId == null) {
                    appInstallId = "";
                }
            } catch (Throwable ignored) {
                appInstallId = "";
            }
            try {
                JSONObject json = new JSONObject();
                json.put("model", DeviceInfo.getModel() != null ? DeviceInfo.getModel() : "");
                json.put("brand", DeviceInfo.getBrand() != null ? DeviceInfo.getBrand() : "");
                json.put("os_type", 1);
                json.put("os_version", Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE);
                json.put("screen_width", screenWidth);
                json.put("screen_height", screenHeight);
                json.put("device_type", DeviceInfo.isTablet(context) ? 2 : 1);
                // ad_model is 1 only when the flag extracted from the config data equals "0";
                // missing config or an extraction error leaves 0.
                int adModel = 0;
                try {
                    if (adConfig != null && "0".equals(DataUtil.extractFlag(adConfig.data))) {
                        adModel = 1;
                    }
                } catch (Throwable ignored) {
                }
                json.put("ad_model", adModel);
                json.put("fingerprint", Build.FINGERPRINT == null ? "" : Build.FINGERPRINT);
                json.put("product", Build.PRODUCT == null ? "" : Build.PRODUCT);
                json.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
                json.put("device_name", Build.DEVICE == null ? "" : Build.DEVICE);
                json.put("hardware", Build.HARDWARE == null ? "" : Build.HARDWARE);
                json.put("package_name", DeviceInfo.getPackageName(context) == null ? "" : DeviceInfo.getPackageName(context));
                json.put("app_version", DeviceInfo.getVersionName(context) == null ? "" : DeviceInfo.getVersionName(context));
                String appSha1 = "";
                try {
                    appSha1 = AppSignatureProvider.getSha1(context);
                } catch (Throwable ignored) {
                }
                json.put("app_sha1", appSha1 == null ? "" : appSha1);
                json.put("tap_client_id", adConfig != null ? (adConfig.mTapClientId == null ? "" : adConfig.mTapClientId) : "");
                String openId = getOpenId();
                json.put("tap_open_id", openId == null ? "" : openId);
                String localAdnId = "";
                try {
                    localAdnId = LocalAdnIdProvider.INSTANCE.getAdnId();
                } catch (Throwable ignored) {
                }
                json.put("local_adn_id", localAdnId == null ? "" : localAdnId);
                json.put("game_channel", adConfig != null ? (adConfig.gameChannel == null ? "" : adConfig.gameChannel) : "");
                json.put("android_id", androidId);
                // The IMEI is read from the device only when the controller allows phone state;
                // otherwise the controller's own value is sent, and a missing controller sends an
                // empty string.
                String imei = "";
                try {
                    if (adConfig != null && adConfig.mCustomController != null) {
                        imei = adConfig.mCustomController.isCanUsePhoneState()
                                ? DeviceInfo.getImei(context)
                                : adConfig.mCustomController.getDevImei();
                    }
                } catch (Throwable ignored) {
                    imei = "";
                }
                json.put("imei", imei == null ? "" : imei);
                json.put("oaid", oaid == null ? "" : oaid);
                String oaidManufacturer = "";
                try {
                    oaidManufacturer = AppInfoHolder.INSTANCE.oaid.manufacturer.getName();
                } catch (Throwable ignored) {
                }
                json.put("oaid_manufacturer", oaidManufacturer == null ? "" : oaidManufacturer);
                json.put("connect_type", connectType);
                json.put("aggregation_channel", adConfig != null ? (adConfig.aggregationChannel == null ? "" : adConfig.aggregationChannel) : "");
                // A cached user agent wins; if empty, a fixed SDK agent is used only when the base
                // URL is an SDK URL, else an empty string.
                String userAgent;
                try {
                    UserAgentCache userAgentCache = UserAgentCache.Holder.INSTANCE;
                    String baseUrl = ApiEndpoints.baseUrl;
                    userAgent = userAgentCache.get(baseUrl);
                    if (TextUtils.isEmpty(userAgent)) {
                        if (!TextUtils.isEmpty(baseUrl) && UserAgentCache.isSdkUrl(baseUrl)) {
                            userAgent = "TapADNSdk/5.1.0.7";
                        } else {
                            userAgent = "";
                        }
                    }
                } catch (Throwable ignored) {
                    userAgent = "";
                }
                json.put("user_agent", userAgent == null ? "" : userAgent);
                json.put("runtime_environment", isSandbox);
                int wxInstalledState = 0;
                try {
                    wxInstalledState = WeChatChecker.isInstalled(context) ? 1 : 0;
                } catch (Throwable ignored) {
                }
                json.put("wx_installed_state", wxInstalledState);
                // Location stays allowed unless a controller exists and refuses it; an exception
                // while asking turns it off.
                boolean useLocation = true;
                try {
                    if (adConfig != null && adConfig.mCustomController != null && !adConfig.mCustomController.isCanUseLocation()) {
                        useLocation = false;
                    }
                } catch (Throwable ignored) {
                    useLocation = false;
                }
                json.put("can_use_location", useLocation);
                boolean mediaEnableInstalledPackages = false;
                try {
                    mediaEnableInstalledPackages = adConfig != null && adConfig.mCustomController != null && adConfig.mCustomController.alist();
                } catch (Throwable ignored) {
                }
                json.put("media_enable_installed_packages", mediaEnableInstalledPackages);
                json.put("country", locale.getCountry() == null ? "" : locale.getCountry());
                json.put("language", locale.getLanguage() == null ? "" : locale.getLanguage());
                json.put("time_zone", TimeZone.getDefault().getID() == null ? "" : TimeZone.getDefault().getID());
                json.put("adn_did", adnDid);
                json.put("app_install_id", appInstallId);
                // Custom coordinates are sent only when device location is refused by the
                // controller, and only if the controller returns a location.
                boolean applyCustomLocation = false;
                try {
                    applyCustomLocation = adConfig != null && adConfig.mCustomController != null && !adConfig.mCustomController.isCanUseLocation();
                } catch (Throwable ignored) {
                    // a failing permission check still falls back to the custom location
                    applyCustomLocation = true;
                }
                TapAdLocation customLocation = null;
                if (applyCustomLocation && adConfig != null && adConfig.mCustomController != null) {
                    try {
                        customLocation = adConfig.mCustomController.getTapAdLocation();
                    } catch (Throwable ignored) {
                    }
                    if (customLocation != null) {
                        json.put("custom_location_lat", customLocation.latitude);
                        json.put("custom_location_lng", customLocation.longitude);
                    }
                }
                // Version code and name are fixed values sent alongside the device data.
                json.put("sdk_version_code", 50100007);
                json.put("sdk_version_name", "5.1.0.7");
                wasmModule.callVoidSync("set_device_snapshot", json.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Builds the load request for the module; callback_id is the instance handle, so the module's
     * events can be tied back to this instance.
     */
    public final void invokeAdLoad(WasmModule wasmModule, int handle) throws JSONException {
        if (!wasmModule.hasFunction("ad_load_instance")) {
            fail(new IllegalStateException("ad_load_instance not found"));
            return;
        }
        JSONObject json = new JSONObject();
        json.put("media_id", adConfig != null ? adConfig.mMediaId : 0L);
        json.put("media_key", adConfig != null ? (adConfig.mMediaKey == null ? "" : adConfig.mMediaKey) : "");
        json.put("space_id", adRequest.spaceId);
        json.put("callback_id", handle);
        json.put("user_id", adRequest.userId == null ? "" : adRequest.userId);
        json.put("reward_extras", adRequest.extra1 == null ? "" : adRequest.extra1);
        json.put("reward_name", adRequest.rewardName == null ? "" : adRequest.rewardName);
        json.put("reward_amount", adRequest.rewardAmount);
        json.put("query", adRequest.query == null ? "" : adRequest.query);
        json.put("mina_id", adRequest.minaId);
        json.put("wall_time_ms", System.currentTimeMillis());
        json.put("from_change_ad", adRequest.fromChangeAd);
        json.put("change_ad_times", adRequest.changeAdTimes);
        // Any failure reading the lose-notice template sends an empty string rather than aborting
        // the load.
        String loseNoticeTemplate = "";
        try {
            if (AppConfigHolder.INSTANCE.store.adTemplate != null) {
                loseNoticeTemplate = AppConfigHolder.INSTANCE.store.adTemplate.loseNoticeTemplate == null ? "" : AppConfigHolder.INSTANCE.store.adTemplate.loseNoticeTemplate;
            }
        } catch (Throwable ignored) {
            loseNoticeTemplate = "";
        }
        json.put("lose_notice_template", loseNoticeTemplate);
        json.put("request_id", adRequest.requestId != null ? adRequest.requestId : "");
        // Cleared first so a snapshot from an earlier load never leaks into this one when the
        // bridge is unavailable.
        siriusSnapshot = null;
        boolean siriusReady = false;
        // Experiment parameters are attached only when both exports exist and the bridge reports
        // version 1; any error reading the version leaves them off.
        if (wasmModule.hasFunction("sirius_experiment_bridge_version")
                && wasmModule.hasFunction("ad_apply_sirius_snapshot_instance")) {
            try {
                siriusReady = wasmModule.callIntSync("sirius_experiment_bridge_version") == 1;
            } catch (Throwable ignored) {
            }
        }
        if (siriusReady) {
            SdkRuntime sdk = SdkRuntime.get();
            ExperimentEngine engine = sdk.experiments.engine;
            Map<String, String> base = SettingsStore.get().getAll();
            LinkedHashMap<String, String> extra = new LinkedHashMap<>(base);
            // If the parameters cannot be attached, both maps are emptied, so the snapshot records
            // empty base and extra parameters.
            if (!sdk.attachParams(adRequest.requestId, extra,
                    Collections.<String>emptyList(), adConfig != null ? adConfig.mMediaId : 0L,
                    engine, sdk.isEnabled())) {
                base = Collections.emptyMap();
                extra.clear();
            }
            RequestContext ctx = sdk.requestContext(adRequest.requestId);
            siriusSnapshot = new SiriusSnapshot(engine, base, extra, ctx);
            // The module receives the context's current parameters and experiment ids with the
            // load request.
            json.put("dynamic_params", new JSONObject(ctx.parameters.values));
            json.put("experiment_vids", ctx.engine.vids);
        }
        // The call happens only on the 0 to 1 transition; if fail already moved the state to 2,
        // for example from the timeout, ad_load_instance is skipped.
        if (loadState.value.compareAndSet(0, 1)) {
            wasmModule.callVoidSync("ad_load_instance", handle, "reward", json.toString());
        }
    }

    /**
     * Work moves to the runtime's queue; a queue that refuses the task fails the load, and a
     * disposed or finished ad does nothing.
     */
    public final void onRuntimeReady(DirichletRuntime runtime, WasmModule module) {
        if (!disposed && !finished && !runtime.runOnRuntimeQueue(() -> instantiateAd(runtime, module))) {
            fail(new IllegalStateException("wasm runtime queue unavailable"));
        }
    }

    /**
     * Runs on the runtime queue; every exception ends the load through fail with the cause
     * attached.
     */
    public final void instantiateAd(DirichletRuntime runtime, WasmModule module) {
        try {
            if (disposed || finished) return;

            String missingExport = null;
            for (String exportName : REQUIRED_EXPORTS) {
                if (!module.hasFunction(exportName)) {
                    missingExport = exportName;
                    break;
                }
            }
            if (missingExport != null) {
                fail(new IllegalStateException("required wasm instance export not found: " + missingExport));
                return;
            }
            // dispatchEvent becomes the instance's event sink, so module events arrive on whatever
            // thread the runtime uses.
            WeakReference<RuntimeInstance> created = RuntimeInstance.create(module, this::dispatchEvent);
            RuntimeInstance instance = created.get();
            if (instance == null) {
                fail(new RuntimeException("ad_create_instance failed"));
                return;
            }
            // Rechecked under the lock because dispose or a failure may have run while the
            // instance was being created; the fresh instance is then released instead of stored.
            synchronized (runtimeLock) {
                if (disposed || finished) {
                    instance.release();
                    return;
                }
                runtimeRef = created;
                runtime.registerAdSurface(instance.handle, module, this, this);
            }
            // Device data must reach the module before ad_load_instance; the recheck after it
            // stops a load for an ad ended during setup.
            setupModule(module);
            if (disposed || finished) return;
            invokeAdLoad(module, instance.handle);
        } catch (Throwable throwable) {
            fail(new RuntimeException("wasm reward prepare failed", throwable));
        }
    }

    /**
     * Retries the compare-and-set until it wins or finds a final state. From 0 it moves to 2 and
     * reports with timeout true; from 1 it moves to 3 and reports with timeout false; from 2 or 3
     * it does nothing. onLoaded does not touch this state, so a fail after a successful load still
     * reaches finishWithError, which then returns because finished is set.
     */
    public final void fail(Exception error) {
        // 0: idle, 1: loading, 2: failed before loading, 3: finished
        int outcome;
        while (true) {
            int current = loadState.value.get();
            if (current == 2 || current == 3) {
                outcome = 3;
                break;
            }
            int target = current == 0 ? 2 : 3;
            if (loadState.value.compareAndSet(current, target)) {
                outcome = current == 0 ? 1 : 2;
                break;
            }
        }
        if (outcome == 3) return;
        finishWithError(error, outcome == 1);
    }

    /**
     * Hops to the main thread first so the callback and the flags are only touched there.
     */
    public final void onLoaded() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::onLoaded);
            return;
        }
        if (finished || disposed) return;
        finished = true;
        loading = false;
        mainHandler.removeCallbacks(loadTimeoutTask);
        // The callback is cleared before it runs, so a loadAd call made from inside onLoaded sees
        // no stale callback.
        LoadCallback callback = loadCallback;
        loadCallback = null;
        if (callback != null) {
            callback.onLoaded(WasmRewardAd.this);
        }
    }

    /**
     * Always runs the failure on the main thread; a repeat after finish or dispose is ignored.
     */
    public final void finishWithError(final Exception error, final boolean timeout) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> finishWithError(error, timeout));
            return;
        }
        if (finished || disposed) return;
        finished = true;
        loading = false;
        mainHandler.removeCallbacks(loadTimeoutTask);

        // The instance is detached and released, so a failed ad can no longer be presented or
        // receive notifications.
        RuntimeInstance instance = detachRuntimeInstance();
        ready = false;
        presenting = false;

        if (instance != null) {
            instance.release();
        }
        LoadCallback callback = loadCallback;
        loadCallback = null;
        if (callback != null) {
            callback.onFailed(error, timeout);
        }
    }

    /**
     * Receives every module event by type; apart from the disposed check, the load, error, change,
     * device-id and experiment events are handled before the listener is needed, and only playback
     * events require a bound listener.
     */
    public final void dispatchEvent(String type, String payloadJson) {
        if (disposed) return;

        // A snapshot still at Integer.MIN_VALUE never went through apply and is accepted; any
        // recorded result other than 1 fails the load, so an apply returning 0 or -1 makes the
        // later load event fail.
        if ("onRewardAdLoaded".equals(type)) {
            SiriusSnapshot snapshot = siriusSnapshot;
            if (snapshot != null
                    && snapshot.applyResult != Integer.MIN_VALUE
                    && snapshot.applyResult != 1) {
                fail(new IllegalStateException("Sirius response snapshot was not applied before reward load, result=" + snapshot.applyResult));
                return;
            }
            try {
                // Parse errors are swallowed; the ad is still marked ready and reported loaded
                // with whatever fields were read.
                JSONObject json = new JSONObject(payloadJson != null ? payloadJson : "{}");
                price = json.optLong("price", 0L);
                trackId = json.optString("adn_track_id", "");
                if (TextUtils.isEmpty(trackId)) {
                    trackId = json.optString("track_id", "");
                }
                long expireSec = json.optLong("expire_time", 0L);
                // The payload carries seconds, stored as milliseconds: expire_time 1000 becomes
                // 1000000; zero or negative means no expiry.
                expireTime = expireSec > 0L ? expireSec * 1000L : 0L;
                // Reset so the first reward event of this load is delivered.
                rewardVerified = false;
                applyAdInfo(json);
                String uuid = "";
                synchronized (extraInfo) {
                    uuid = stringOrEmpty(extraInfo.get("req_uuid"));
                }
                IoniaSecurityManager.INSTANCE.reportEventAsync(uuid);
            } catch (Throwable ignored) {
            }
            ready = true;
            onLoaded();
            return;
        }

        if ("onRewardAdError".equals(type)) {
            // Code mapping: a positive code is kept, 0 becomes 102001, -2 becomes 103002, and any
            // other negative value or a missing code stays 103001; an empty message falls back to
            // the message for the chosen code.
            int code = ErrorCode.AD_ERROR.code;
            String msg = "";
            try {
                JSONObject json = new JSONObject(payloadJson != null ? payloadJson : "{}");
                if (json.has("code")) {
                    int c = json.optInt("code", Integer.MIN_VALUE);
                    if (c > 0) {
                        code = c;
                    } else if (c == 0) {
                        code = ErrorCode.NO_FILL.code;
                    } else if (c == -2) {
                        code = ErrorCode.AD_ABNORMAL.code;
                    }
                }
                msg = json.optString("message", "");
            } catch (Throwable ignored) {
            }
            if (TextUtils.isEmpty(msg)) {
                msg = ErrorCode.fromCode(code).message;
            }
            fail(new AdException(code, msg));
            return;
        }

        // The module asks to swap the playing ad; requestChangeAd decides whether that can start.
        if ("onChangeAd".equals(type)) {
            requestChangeAd();
            return;
        }

        // A non-empty device id from the module is persisted for later loads.
        if ("onAdnDidUpdated".equals(type)) {
            try {
                JSONObject json = new JSONObject(payloadJson != null ? payloadJson : "{}");
                String adnDid = json.optString("adn_did", "");
                if (!TextUtils.isEmpty(adnDid)) {
                    DeviceIdProvider.from(context).set(adnDid);
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        // Handled only while a snapshot exists and the event's request_id matches this ad's
        // request id.
        if ("onSiriusResponseParams".equals(type)) {
            SiriusSnapshot snapshot = siriusSnapshot;
            if (snapshot != null) {
                try {
                    JSONObject json = new JSONObject(payloadJson != null ? payloadJson : "{}");
                    String eventRequestId = json.optString("request_id", "");
                    String requestId = adRequest.requestId != null ? adRequest.requestId : "";
                    if (requestId.equals(eventRequestId)) {
                        // Empty entries in track_ids are dropped.
                        ArrayList<String> trackIds = new ArrayList<>();
                        JSONArray jsonArray = json.optJSONArray("track_ids");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String s = jsonArray.optString(i, "");
                                if (!TextUtils.isEmpty(s)) {
                                    trackIds.add(s);
                                }
                            }
                        }
                        // Response parameters count only when response_request_id matches too;
                        // then a missing or empty params object yields an empty map and non-string
                        // values are skipped, otherwise params stays null and nothing is merged.
                        String responseRequestId = json.optString("response_request_id", "");
                        Map<String, String> params = null;
                        if (!TextUtils.isEmpty(responseRequestId) && responseRequestId.equals(adRequest.requestId)) {
                            JSONObject object = json.optJSONObject("params");
                            if (object != null && object.length() != 0) {
                                LinkedHashMap<String, String> parsed = new LinkedHashMap<>();
                                Iterator<String> iterator = object.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    Object val = object.opt(key);
                                    if (val instanceof String) {
                                        parsed.put(key, (String) val);
                                    }
                                }
                                params = parsed;
                            } else {
                                params = Collections.emptyMap();
                            }
                        }
                        // Response parameters override base parameters with the same key; if
                        // attaching the merged set is refused, the extra parameters from load time
                        // are attached instead.
                        LinkedHashMap<String, String> merged = new LinkedHashMap<>(snapshot.baseParams);
                        if (params != null) {
                            merged.putAll(params);
                        }
                        SdkRuntime runtime = SdkRuntime.get();
                        if (!runtime.attachParams(adRequest.requestId, merged, trackIds,
                                adConfig != null ? adConfig.mMediaId : 0L, snapshot.engine,
                                runtime.isEnabled())) {
                            runtime.attachParams(adRequest.requestId, snapshot.extraParams, trackIds,
                                    adConfig != null ? adConfig.mMediaId : 0L, snapshot.engine,
                                    runtime.isEnabled());
                        }

                        RequestContext context = runtime.requestContext(adRequest.requestId);
                        // Results 1 and 0 keep the context just attached as the selection;
                        // anything else reattaches the load-time extra parameters and selects that
                        // context.
                        int applyResult = applySiriusSnapshot(snapshot, context);
                        if (applyResult == 1 || applyResult == 0) {
                            snapshot.setSelection(context);
                        } else {
                            runtime.attachParams(adRequest.requestId, snapshot.extraParams, trackIds,
                                    adConfig != null ? adConfig.mMediaId : 0L, snapshot.engine,
                                    runtime.isEnabled());
                            snapshot.setSelection(runtime.requestContext(adRequest.requestId));
                        }
                        // Recorded for the load event, which fails unless this is 1.
                        snapshot.applyResult = applyResult;
                    }
                } catch (Throwable ignored) {
                }
            }
            return;
        }

        // Reports a consumed experiment parameter, only for this ad's request id.
        if ("onSiriusParamConsumed".equals(type)) {
            try {
                JSONObject json = new JSONObject(payloadJson != null ? payloadJson : "{}");
                String eventRequestId = json.optString("request_id", "");
                String requestId = adRequest.requestId != null ? adRequest.requestId : "";
                if (requestId.equals(eventRequestId)) {
                    String featureKey = json.optString("feature_key", "");
                    String exposurePoint = json.optString("exposure_point", "");
                    // Both names must be 1 to 256 characters with no surrounding whitespace; "
                    // key" or an empty name drops the event.
                    if (featureKey.isEmpty() || featureKey.length() > 256
                            || !featureKey.equals(featureKey.trim())
                            || exposurePoint.isEmpty() || exposurePoint.length() > 256
                            || !exposurePoint.equals(exposurePoint.trim())) {
                        return;
                    }
                    String tid = json.optString("track_id", "");
                    String current = trackId != null ? trackId : "";
                    // A mismatched track id drops the event only when both ids are non-empty.
                    if (!tid.isEmpty() && !current.isEmpty() && !current.equals(tid)) {
                        return;
                    }
                    SiriusSnapshot snapshot = siriusSnapshot;
                    if (snapshot != null) {
                        SdkRuntime runtime = SdkRuntime.get();
                        // Exposure is reported only when the selected context is valid; a missing
                        // selection falls back to the empty context.
                        RequestContext consumedContext = snapshot.selection != null ? snapshot.selection : RequestContext.EMPTY;
                        if (consumedContext.valid) {
                            String eventKey = SdkRuntime.eventKey(adRequest.requestId);
                            consumedContext.engine.onParamConsumed(featureKey, exposurePoint,
                                    new ConsumeCallback(runtime, eventKey));
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        if ("onAdClose".equals(type)) {
            onAdClosed();
            return;
        }

        // Handled once per ad; the listener hears onVideoError, then an old ad in a change-ad
        // close finishes through onAdClosed and any other ad is disposed, even if the listener
        // throws.
        if ("onError".equals(type)) {
            if (errorReported) return;
            errorReported = true;
            presenting = false;
            ready = false;
            TapRewardVideoAd ad = rewardVideoAd;
            TapRewardVideoAd.RewardAdInteractionListener inter = interactionListener;
            try {
                if (inter != null && ad != null) {
                    inter.onVideoError(ad);
                }
            } finally {
                if (awaitingClose || closing) {
                    onAdClosed();
                } else {
                    dispose();
                }
            }
            return;
        }

        // The remaining events need a bound listener and wrapper; an old ad that handed them to a
        // replacement drops these events.
        TapRewardVideoAd ad = rewardVideoAd;
        TapRewardVideoAd.RewardAdInteractionListener inter = interactionListener;
        if (inter == null || ad == null) return;

        switch (type) {
            // Delivered once per load; the request's reward is the default and payload fields
            // override it, so a payload of only {"amount":5} reports success true, amount 5, the
            // request's name and code 0.
            case "onRewardVerify":
                if (rewardVerified) return;
                rewardVerified = true;
                int rewardAmount = adRequest.rewardAmount;
                String rewardName = adRequest.rewardName != null ? adRequest.rewardName : "";
                boolean success = true;
                int errorCode = 0;
                String serverMessage = "";
                try {
                    JSONObject json = new JSONObject(payloadJson != null ? payloadJson : "{}");
                    success = json.optBoolean("success", true);
                    rewardAmount = json.optInt("amount", rewardAmount);
                    rewardName = json.optString("name", rewardName);
                    errorCode = json.optInt("code", 0);
                    serverMessage = json.optString("message", "");
                } catch (Throwable ignored) {
                }
                inter.onRewardVerify(ad, success, rewardAmount, rewardName, errorCode, serverMessage);
                break;
            case "onVideoComplete":
                inter.onVideoComplete(ad);
                break;
            case "onAdClick":
                inter.onAdClick(ad);
                break;
            case "onAdValidShow":
                inter.onAdValidShow(ad);
                break;
            case "onSkippedVideo":
                inter.onSkippedVideo(ad);
                break;
            case "onAdShow":
                inter.onAdShow(ad);
                break;
            // Playback errors end readiness, so the wrapper reports the ad as not valid
            // afterwards.
            case "onVideoError":
                presenting = false;
                ready = false;
                inter.onVideoError(ad);
                break;
            default:
                break;
        }
    }

    /**
     * An old ad that handed over its wrapper closes silently: it releases its surface sessions
     * after 300 ms and disposes after 450 ms; closing blocks a second pass. Any other ad tells the
     * listener and disposes, even if the listener throws.
     */
    public final void onAdClosed() {
        if (awaitingClose) {
            awaitingClose = false;
            closing = true;
            RuntimeInstance instance = getActiveInstance();
            if (instance != null) {
                int handle = instance.handle;
                mainHandler.postDelayed(() -> releaseSurfaceSessions(handle), CHANGE_AD_CLOSE_DELAY_MS);
            }
            mainHandler.postDelayed(() -> dispose(), CHANGE_AD_WINDOW_CLEANUP_DELAY_MS);
            return;
        }
        if (closing) return;
        presenting = false;
        ready = false;
        TapRewardVideoAd ad = rewardVideoAd;
        TapRewardVideoAd.RewardAdInteractionListener inter = interactionListener;
        try {
            if (inter != null && ad != null) {
                inter.onAdClose(ad);
            }
        } finally {
            dispose();
        }
    }

    /**
     * Does nothing without a live instance; a null map sends an empty object and any error is
     * swallowed.
     */
    public final void sendNotification(Map map, boolean win) {
        RuntimeInstance instance = getActiveInstance();
        if (instance == null) return;
        WasmModule wasmModule = instance.module;
        String fn = win ? "ad_send_win_notification_instance" : "ad_send_loss_notification_instance";
        try {
            if (wasmModule.hasFunction(fn)) {
                JSONObject json = map == null ? new JSONObject() : new JSONObject(map);
                wasmModule.callVoid(fn, instance.handle, json.toString());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * One change at a time: the claim on changePending is taken under stateLock and refused while
     * disposed or while closing after an earlier change.
     */
    public final void requestChangeAd() {
        synchronized (stateLock) {
            if (disposed || changePending || awaitingClose || closing) return;
            changePending = true;
        }
        Activity activity = activityRef.get();
        // Without a live activity the module is told the change failed with code -1.
        if (activity == null) {
            synchronized (stateLock) {
                changePending = false;
            }
            sendChangeAdResult(false, -1, "");
            return;
        }

        changeAdTimes++;

        // The candidate repeats this ad's request, marked as coming from a change and carrying the
        // updated count.
        AdRequest request = new AdRequest.Builder()
                .withSpaceId(adRequest.spaceId)
                .withExtra1(adRequest.extra1)
                .withRewardName(adRequest.rewardName)
                .withRewardAmount(adRequest.rewardAmount)
                .withUserId(adRequest.userId)
                .withQuery(adRequest.query)
                .withExpressViewAcceptedSize(adRequest.expressViewAcceptedWidth, adRequest.expressViewAcceptedHeight)
                .withFromChangeAd(true)
                .withChangeAdTimes(changeAdTimes)
                .withMinaId(adRequest.minaId)
                .build();

        WasmRewardAd candidate = new WasmRewardAd(context, request, adConfig);
        // The candidate shares the current listener and wrapper, so it can report to the same
        // listener once switched in.
        candidate.interactionListener = interactionListener;
        candidate.rewardVideoAd = rewardVideoAd;
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onLoaded(WasmRewardAd loadedAd) {
                switchAd(candidate, loadedAd);
            }

            @Override
            public void onFailed(Exception error, boolean timeout) {
                // Only the path that still owns the pending candidate disposes it and reports; a
                // stale failure is ignored.
                if (!clearPending(candidate)) return;
                candidate.dispose();
                int code;
                // A positive AdException code is passed on; anything else reports 100003.
                if (error instanceof AdException && ((AdException) error).code > 0) {
                    code = ((AdException) error).code;
                } else {
                    code = ErrorCode.LOAD_FAILED.code;
                }
                String msg = error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "加载失败";
                sendChangeAdResult(false, code, msg);
            }
        };

        boolean prepared = false;
        try {
            // Registering the candidate and starting its load under the same lock keeps dispose
            // from slipping in between; the lock is reentrant, so a callback that loadAd runs
            // synchronously can still take it.
            synchronized (stateLock) {
                if (!disposed && changePending) {
                    nextAd = candidate;
                    candidate.loadAd(callback);
                    prepared = true;
                }
            }
        } catch (Throwable throwable) {
            // Only if the candidate is still the pending one is it disposed and the failure
            // reported, and the report is skipped when this ad was disposed meanwhile.
            boolean owned = false;
            synchronized (stateLock) {
                if (nextAd == candidate) {
                    nextAd = null;
                    changePending = false;
                    owned = true;
                }
            }
            if (owned) {
                candidate.dispose();
            }
            if (owned && !disposed) {
                sendChangeAdResult(false, ErrorCode.LOAD_FAILED.code, "change-ad prepare failed");
            }
            return;
        }
        // The candidate never started because this ad was disposed or the change was dropped, so
        // it is discarded.
        if (!prepared) {
            candidate.dispose();
        }
    }

    /**
     * The module is told the outcome when it can be; with no instance, no export, or a failing
     * call, the change is settled locally through finishChangeAd.
     */
    public final void sendChangeAdResult(boolean success, int code, String message) {
        RuntimeInstance instance = getActiveInstance();
        if (instance == null) {
            finishChangeAd(success);
            return;
        }
        WasmModule wasmModule = instance.module;
        if (!wasmModule.hasFunction("on_change_ad_result_instance")) {
            finishChangeAd(success);
            return;
        }
        try {
            wasmModule.callVoid("on_change_ad_result_instance", instance.handle, success ? 1 : 0, code, message != null ? message : "");
        } catch (Throwable ignored) {
            finishChangeAd(success);
        }
    }

    /**
     * Ignores callbacks for anything but the pending candidate. Present result 1 means the new ad
     * is showing; anything else, or no activity (counted as 2), discards the candidate and reports
     * failure with code -1.
     */
    public final void switchAd(final WasmRewardAd candidate, final WasmRewardAd loadedAd) {
        if (loadedAd != candidate || !isCurrentPending(candidate)) {
            return;
        }
        Activity activity = activityRef.get();
        int presentResult = activity == null ? 2 : loadedAd.present(activity);
        if (presentResult != 1) {
            if (clearPending(candidate)) {
                loadedAd.dispose();
                sendChangeAdResult(false, -1, "");
            }
            return;
        }

        RuntimeInstance currentInstance = null;
        boolean currentScheduled = false;
        boolean nextOwnershipFailed = false;
        // Rechecked under the lock because dispose or a failure may have cleared the candidate
        // while it was being presented.
        synchronized (stateLock) {
            if (disposed || this.nextAd != candidate) {
                return;
            }
            TapRewardVideoAd currentWrapper = rewardVideoAd;
            boolean ownerReplaced = true;
            // The wrapper's owner moves to the new ad only if the wrapper is not disposed;
            // disposed is checked again after the move so a concurrent wrapper dispose that
            // already ran is caught, and whichever side reclaims the owner disposes the new ad. A
            // listener-side object that is not this wrapper type counts as handed over.
            if (currentWrapper instanceof RewardVideoAdWrapper) {
                RewardVideoAdWrapper wrapper = (RewardVideoAdWrapper) currentWrapper;
                ownerReplaced = false;
                // hand the wrapper over to the new ad unless the wrapper gets disposed meanwhile
                if (loadedAd != null) {
                    if (!wrapper.disposed.get()) {
                        wrapper.ownerRef.set(loadedAd);
                        if (wrapper.disposed.get()) {
                            if (wrapper.ownerRef.compareAndSet(loadedAd, null)) {
                                loadedAd.dispose();
                            }
                        } else {
                            ownerReplaced = true;
                        }
                    } else {
                        loadedAd.dispose();
                    }
                }
            }
            // A failed handover clears the pending state and disposes the new ad, which is
            // harmless if it was already disposed.
            if (!ownerReplaced) {
                this.nextAd = null;
                changePending = false;
                nextOwnershipFailed = true;
            } else {
                // The old ad drops its listener and wrapper and waits for its own close event to
                // clean up.
                this.nextAd = null;
                interactionListener = null;
                rewardVideoAd = null;
                awaitingClose = true;
                currentInstance = getActiveInstance();
                currentScheduled = true;
            }
        }
        if (nextOwnershipFailed) {
            loadedAd.dispose();
            return;
        }
        if (!currentScheduled) {
            return;
        }

        if (currentInstance != null) {
            // Re-registers this ad's dispatchEvent for the old handle, so the old instance's close
            // event still reaches this ad after the switch.
            DirichletRuntime.getInstance().registerCallback(currentInstance.handle, this::dispatchEvent);
        }
        sendChangeAdResult(true, 0, "");
    }

    /**
     * True only while this ad is alive and the given candidate is still the pending one.
     */
    public final boolean isCurrentPending(WasmRewardAd candidate) {
        synchronized (stateLock) {
            return !disposed && nextAd == candidate;
        }
    }

    /**
     * Returns true to exactly one caller per candidate, which then owns disposing it and reporting
     * the result.
     */
    public final boolean clearPending(WasmRewardAd candidate) {
        synchronized (stateLock) {
            if (disposed || nextAd != candidate) {
                return false;
            }
            nextAd = null;
            changePending = false;
            return true;
        }
    }

    /**
     * Success marks the ad as waiting for close (unless already closing) and onAdClosed then
     * schedules the silent cleanup; failure clears awaitingClose, so onAdClosed takes the normal
     * path, telling the listener the ad closed and disposing it.
     */
    public final void finishChangeAd(boolean success) {
        synchronized (stateLock) {
            changePending = false;
            if (success) {
                if (!closing) {
                    awaitingClose = true;
                }
            } else {
                awaitingClose = false;
            }
        }
        onAdClosed();
    }

    /**
     * Returns -1 for an invalid context, no live instance, no export or any error; otherwise
     * whatever the module returns.
     */
    public final int applySiriusSnapshot(SiriusSnapshot snapshot, RequestContext context) {
        if (context == null || !context.valid) return -1;
        RuntimeInstance instance = getActiveInstance();
        if (instance == null) return -1;
        WasmModule wasmModule = instance.module;
        String fn = "ad_apply_sirius_snapshot_instance";
        if (!wasmModule.hasFunction(fn)) return -1;
        try {
            JSONObject json = new JSONObject()
                    .put("request_id", adRequest.requestId != null ? adRequest.requestId : "")
                    .put("params", new JSONObject(context.parameters.values))
                    .put("vids", context.engine.vids);
            return wasmModule.callIntSync(fn, instance.handle, json.toString());
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Static so the delayed task keeps only the handle, not the ad; a negative handle skips the
     * release.
     */
    public static void releaseSurfaceSessions(int handle) {
        if (handle >= 0) {
            for (SurfaceSession session : (ArrayList<SurfaceSession>) DirichletRuntime.getInstance().surfaceSessions().sessionsFor(handle)) {
                SurfaceSessionUtil.release(session);
            }
        }
    }

    /**
     * Swapping under the lock means at most one caller gets the instance to release.
     */
    public final RuntimeInstance detachRuntimeInstance() {
        synchronized (runtimeLock) {
            RuntimeInstance runtimeInstance = runtimeRef.get();
            runtimeRef = new WeakReference<>(null);
            return runtimeInstance;
        }
    }

    /**
     * A released instance counts as absent, so callers never call into it.
     */
    public final RuntimeInstance getActiveInstance() {
        RuntimeInstance runtimeInstance;
        synchronized (runtimeLock) {
            runtimeInstance = runtimeRef.get();
        }
        return runtimeInstance != null && !runtimeInstance.isReleased() ? runtimeInstance : null;
    }

    /**
     * Routed through fail, so the timeout reports true only if ad_load_instance was never called
     * and false once it was.
     */
    public final Runnable loadTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            fail(new AdException(ErrorCode.LOAD_TIMEOUT.code, "wasm reward load timeout"));
        }
    };

    /**
     * Answers from onLoaded and finishWithError arrive on the main thread; the already-finished
     * failure in loadAd arrives on the caller's thread.
     */
    public interface LoadCallback {
        void onLoaded(WasmRewardAd ad);

        void onFailed(Exception error, boolean timeout);
    }

    /**
     * Experiment state captured at load time: the parameter maps are unmodifiable copies, while
     * the selection and the apply result change later; Integer.MIN_VALUE means apply has not run.
     */
    public static final class SiriusSnapshot {
        public volatile RequestContext selection;
        public volatile int applyResult = Integer.MIN_VALUE;
        public final ExperimentEngine engine;
        public final Map<String, String> baseParams;
        public final Map<String, String> extraParams;

        public SiriusSnapshot(
                ExperimentEngine engine,
                Map<String, String> baseParams,
                LinkedHashMap<String, String> extraParams,
                RequestContext context) {
            // A null engine falls back to the default engine.
            this.engine = engine != null ? engine : ExperimentEngine.defaultEngine();
            this.baseParams = Collections.unmodifiableMap(new LinkedHashMap<>(baseParams));
            this.extraParams = Collections.unmodifiableMap(new LinkedHashMap<>(extraParams));
            setSelection(context);
        }

        /**
         * Selection is never null: an invalid or missing context becomes the empty context.
         */
        public final void setSelection(RequestContext context) {
            selection = context != null && context.valid ? context : RequestContext.EMPTY;
        }
    }

    /**
     * Reads the openid from the login session JSON first, then from the stored account JSON;
     * optString gives an empty string when the key is missing, and any other failure returns an
     * empty string.
     */
    public static String getOpenId() {
        try {
            String openId = "";
            try {
                JSONObject json = new JSONObject(LoginSession.getJson());
                openId = json.has("openid") ? json.getString("openid") : "";
            } catch (JSONException ignored) {
                openId = "";
            }
            if (openId == null || openId.length() == 0) {
                String account = AppContextHolder.context.getSharedPreferences("taptap_sharepreference", Context.MODE_PRIVATE).getString("taptap_account", "");
                return new JSONObject(account).optString("openid");
            }
            return openId;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * JSONObject.NULL is treated like null, so absent JSON values never become the text "null".
     */
    public static String stringOrEmpty(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    public interface ErrorCallback {
        void onError(Exception error);
    }

    /**
     * Builds a fresh map from media_extra_info, skipping null values, adds derived ids, then
     * replaces the shared map in one locked step.
     */
    public final void applyAdInfo(JSONObject json) {
        HashMap<String, Object> info = new HashMap<>();
        JSONObject mediaExtraInfo = json.optJSONObject("media_extra_info");
        if (mediaExtraInfo != null) {
            Iterator<String> keys = mediaExtraInfo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = mediaExtraInfo.opt(key);
                if (value != null && value != JSONObject.NULL) {
                    info.put(key, value);
                }
            }
        }
        // The parsed price becomes bid_price only when the payload has a price and the media info
        // does not already set one.
        if (json.has("price") && !info.containsKey("bid_price")) {
            info.put("bid_price", price);
        }
        // Precedence: media adn_track_id, then media track_id, then the payload's adn_track_id or
        // track_id; media info with only track_id "t1" stores adn_track_id "t1".
        String adnTrackId = firstNonEmpty(
                stringOrEmpty(info.get("adn_track_id")),
                stringOrEmpty(info.get("track_id")),
                json.optString("adn_track_id", json.optString("track_id", ""))
        );
        if (!TextUtils.isEmpty(adnTrackId)) {
            info.put("adn_track_id", adnTrackId);
        }
        // request_id prefers the media info value, then the payload, then this ad's request id.
        String requestId = firstNonEmpty(
                stringOrEmpty(info.get("request_id")),
                json.optString("request_id", adRequest.requestId != null ? adRequest.requestId : "")
        );
        if (!TextUtils.isEmpty(requestId)) {
            info.put("request_id", requestId);
        }
        String reqUuid = firstNonEmpty(
                stringOrEmpty(info.get("req_uuid")),
                json.optString("req_uuid", "")
        );
        // trace_id prefers req_uuid, then request_id, and never overwrites a trace_id already in
        // the media info.
        if (!TextUtils.isEmpty(reqUuid)) {
            info.put("req_uuid", reqUuid);
            if (!info.containsKey("trace_id")) {
                info.put("trace_id", reqUuid);
            }
        } else if (!TextUtils.isEmpty(requestId) && !info.containsKey("trace_id")) {
            info.put("trace_id", requestId);
        }
        synchronized (extraInfo) {
            extraInfo.clear();
            extraInfo.putAll(info);
        }
    }

    /**
     * Returns the first non-empty argument, or an empty string when all are empty.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Handle given to callers; its owner can move to a replacement ad, and once disposed every
     * call becomes a no-op or returns a default.
     */
    public static final class RewardVideoAdWrapper implements TapRewardVideoAd {
        public final AtomicBoolean disposed = new AtomicBoolean(false);
        public final AtomicReference<WasmRewardAd> ownerRef;

        public RewardVideoAdWrapper(WasmRewardAd ad) {
            ownerRef = new AtomicReference<>(ad);
        }

        @Override
        public final boolean isValid() {
            WasmRewardAd ad = getOwner();
            return ad != null
                    && ad.ready
                    && !ad.presenting
                    && (ad.expireTime <= 0L || ad.expireTime > System.currentTimeMillis())
                    && ad.getActiveInstance() != null;
        }

        @Override
        public final void dispose() {
            if (disposed.compareAndSet(false, true)) {
                WasmRewardAd ad = ownerRef.getAndSet(null);
                if (ad != null) {
                    ad.dispose();
                }
            }
        }

        @Override
        public final long getPrice() {
            WasmRewardAd ad = getOwner();
            return ad != null ? ad.price : 0L;
        }

        @Override
        public final void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            WasmRewardAd ad = getOwner();
            if (ad != null) {
                ad.interactionListener = listener;
                ad.rewardVideoAd = this;
            }
        }

        @Override
        public final void showRewardVideoAd(Activity activity) {
            WasmRewardAd ad = getOwner();
            if (ad == null) return;
            int result = ad.present(activity);
            if (result == 3) {
                RewardAdInteractionListener listener = ad.interactionListener;
                if (listener != null) {
                    listener.onVideoError(this);
                }
            }
        }

        @Override
        public final void sendWinNotification(Map<String, Object> map) {
            WasmRewardAd ad = getOwner();
            if (ad != null) {
                ad.sendNotification(map, true);
            }
        }

        @Override
        public final void sendLossNotification(Map<String, Object> map) {
            WasmRewardAd ad = getOwner();
            if (ad != null) {
                ad.sendNotification(map, false);
            }
        }

        @Override
        public final Map<String, Object> getMediaExtraInfo() {
            WasmRewardAd ad = getOwner();
            if (ad != null) {
                synchronized (ad.extraInfo) {
                    return new HashMap<>(ad.extraInfo);
                }
            }
            return Collections.emptyMap();
        }

        public final WasmRewardAd getOwner() {
            return ownerRef.get();
        }
    }

    /**
     * Returns 1 when presentation started, 2 when the ad is not presentable (not ready,
     * presenting, expired, no instance, not permitted) and 3 when the activity is finishing or
     * destroyed, the export is missing or the call throws; a null activity passes the activity
     * check.
     */
    public final int present(Activity activity) {
        if (!ready || presenting || (expireTime > 0L && expireTime <= System.currentTimeMillis())) {
            return 2;
        }
        if (getActiveInstance() == null) {
            return 2;
        }
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return 3;
        }
        if (!AdPermissionChecker.isAllowed(AdType.RewardedAd, trackId != null ? trackId : "")) {
            return 2;
        }
        RuntimeInstance instance = getActiveInstance();
        if (instance == null) {
            return 2;
        }
        WasmModule wasmModule = instance.module;

        try {
            if (!wasmModule.hasFunction("ad_present_instance")) {
                return 3;
            }
            // The activity is kept weakly for change-ad, and the surface is registered with it
            // before the module presents.
            activityRef = new WeakReference<>(activity);
            DirichletRuntime.getInstance().registerAdSurface(instance.handle, wasmModule, this, this, activity);
            int handle = instance.handle;
            // Flags flip before the call so a second present is refused; if the call throws they
            // are restored so the ad can be tried again.
            presenting = true;
            ready = false;
            wasmModule.callVoid("ad_present_instance", handle);
            return 1;
        } catch (Throwable ignored) {
            presenting = false;
            ready = true;
            return 3;
        }
    }
}

/*
 * Runs a WebAssembly security module that the runtime loads from app assets. init merges the app's
 * TapAdConfig values with stored settings and remote switches, then starts one background
 * bootstrap. initSecurityModule sends the init data to the module and gets an eid from
 * SharedPreferences or a signed resolve request. It can then fetch a device token from the enrich
 * endpoint. Show, close and touch events go through a single worker thread to the module by
 * opcode, and event reports run on AsyncRunner with at most ten pending. Most calls return early
 * until the bootstrap has stored config and module.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Internal Ionia security lifecycle owner. */
public final class IoniaSecurityManager {
    /**
     * Content type for the signed request bodies posted by postSignedRequest.
     */
    public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Single shared instance; every field below is state of this one object.
     */
    public static final IoniaSecurityManager INSTANCE = new IoniaSecurityManager();

    /**
     * Guards the initializing and moduleReady changes made by init and its bootstrap task, so only
     * one bootstrap is claimed at a time.
     */
    public final Object stateLock = new Object();
    /**
     * One worker thread runs show, close and motion tasks in the order they were queued, so these
     * module calls never run at the same time as each other.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "TapAd-IoniaPlayback"));
    /**
     * Guards pendingCount, the number of event reports queued through reportEventAsync.
     */
    public final Object counterLock = new Object();
    /**
     * Guards lastToken, acceptedTokenCount and pendingResponse, which applyEncodedToken writes and
     * requestDeviceToken clears.
     */
    public final Object tokenLock = new Object();

    /**
     * Set by initSecurityModule and replaced by updateAttributionFlags; readers copy it to a local
     * and check for null.
     */
    public volatile IoniaConfig config;
    /**
     * Published only after the module answered the init opcode with non-empty data.
     */
    public volatile WasmModule module;
    /**
     * Holds the call that postSignedRequest is executing, and null when no request is in flight.
     */
    public volatile Call activeCall;
    /**
     * Result of the last bootstrap. It is true when initSecurityModule returned true, even if no
     * eid was obtained.
     */
    public volatile boolean moduleReady;
    /**
     * True from the moment a caller claims the bootstrap until the bootstrap task finishes.
     */
    public volatile boolean initializing;
    /**
     * Cached eid from the "ionia_security" preferences or from a resolve response; empty or null
     * means none is known.
     */
    public volatile String eid;

    /**
     * Last encoded token the module accepted; the same token is not applied twice.
     */
    public volatile String lastToken;
    /**
     * The module's answer to an accepted token, sent in the next enrich payload.
     */
    public volatile byte[] pendingResponse;
    /**
     * Count of accepted tokens; applyEncodedToken stops after five.
     */
    public int acceptedTokenCount;
    /**
     * Queued event reports; reportEventAsync refuses new ones at ten.
     */
    public int pendingCount;

    public final void init(Context context, TapAdConfig tapAdConfig) {
        // The application context is captured by the async bootstrap, and a null context or config
        // makes init do nothing.
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null || tapAdConfig == null) {
            return;
        }
        SettingsStore store = SettingsStore.getInstance();
        // A blank switches value, or JSON that fails to parse, gives RemoteSwitches(null); each
        // get below passes the stored per-feature setting as its fallback.
        String switchesJson = store.get(SettingKeys.IONIA_SWITCHES);
        IoniaConfig.RemoteSwitches switches;
        if (switchesJson != null && switchesJson.trim().length() != 0) {
            try {
                switches = new IoniaConfig.RemoteSwitches(new JSONObject(switchesJson));
            } catch (Throwable e) {
                switches = new IoniaConfig.RemoteSwitches(null);
            }
        } else {
            switches = new IoniaConfig.RemoteSwitches(null);
        }
        boolean remoteIdentity = switches.get(IoniaConfig.KEY_IDENTITY,
                store.get(SettingKeys.IONIA_IDENTITY_ENABLED).booleanValue());
        boolean remoteResolve = switches.get(IoniaConfig.KEY_RESOLVE,
                store.get(SettingKeys.IONIA_RESOLVE_ENABLED).booleanValue());
        boolean remoteEnrich = switches.get(IoniaConfig.KEY_ENRICH,
                store.get(SettingKeys.IONIA_ENRICH_ENABLED).booleanValue());
        IoniaConfig.Builder builder = new IoniaConfig.Builder();
        // Each feature flag is decided by IoniaConfig.choose from the app's explicit value and the
        // remote or stored value.
        builder.identityEnabled = IoniaConfig.choose(tapAdConfig.ioniaIdentityEnabled, remoteIdentity);
        builder.resolveEnabled = IoniaConfig.choose(tapAdConfig.ioniaResolveEnabled, remoteResolve);
        builder.enrichEnabled = IoniaConfig.choose(tapAdConfig.ioniaEnrichEnabled, remoteEnrich);
        // Explicit TapAdConfig values win over stored defaults unless blank.
        String ioniaBaseUrl = tapAdConfig.ioniaBaseUrl;
        String defaultBaseUrl = store.get(SettingKeys.IONIA_BASE_URL);
        // A null or whitespace-only app value falls back to the stored one: a base URL of "  "
        // trims to empty, so the stored default is used. The same rule applies to the four fields
        // below.
        builder.baseUrl = ioniaBaseUrl == null || ioniaBaseUrl.trim().length() == 0 ? defaultBaseUrl : ioniaBaseUrl;
        String ioniaResolvePath = tapAdConfig.ioniaResolvePath;
        String defaultResolvePath = store.get(SettingKeys.IONIA_RESOLVE_PATH);
        builder.resolvePath = ioniaResolvePath == null || ioniaResolvePath.trim().length() == 0
                ? defaultResolvePath : ioniaResolvePath;
        String ioniaEnrichPath = tapAdConfig.ioniaEnrichPath;
        String defaultEnrichPath = store.get(SettingKeys.IONIA_ENRICH_PATH);
        builder.enrichPath = ioniaEnrichPath == null || ioniaEnrichPath.trim().length() == 0
                ? defaultEnrichPath : ioniaEnrichPath;
        String ioniaAssetPath = tapAdConfig.ioniaAssetPath;
        String defaultAssetPath = store.get(SettingKeys.IONIA_ASSET_PATH);
        builder.assetPath = ioniaAssetPath == null || ioniaAssetPath.trim().length() == 0
                ? defaultAssetPath : ioniaAssetPath;
        String ioniaModuleName = tapAdConfig.ioniaModuleName;
        String defaultModuleName = store.get(SettingKeys.IONIA_MODULE_NAME);
        builder.moduleName = ioniaModuleName == null || ioniaModuleName.trim().length() == 0
                ? defaultModuleName : ioniaModuleName;
        DynamicParam flagsParam = SettingKeys.IONIA_ATTRIBUTION_FLAGS;
        // Fallback flags used when the stored value is missing or the parser throws; the parser
        // also receives this value as its default.
        Object flags = 33554431L;
        if (flagsParam != null) {
            String raw = store.get(flagsParam.key);
            try {
                flags = flagsParam.parser.parse(raw, flags);
            } catch (Throwable e) {
                // Keep the default flags when the stored value cannot be parsed.
            }
            boolean dynamic;
            try {
                // The read is logged to the monitor's param log only when presenceCheck reports
                // the raw value as set; a throwing check counts as not set.
                dynamic = flagsParam.presenceCheck.isSet(raw);
            } catch (Throwable e) {
                dynamic = false;
            }
            if (dynamic) {
                String key = flagsParam.key;
                if (key != null) {
                    TapAdMonitor monitor = TapAdMonitor.getInstance();
                    monitor.tracker.paramLog.record(key, "dynamic_param_read", new ParamReadCallback(monitor));
                }
            }
        }
        // The cast assumes the parser returned a Long; any other type throws ClassCastException
        // here.
        builder.attributionFlags = (Long) flags;
        builder.sdkVersion = "5.1.0.7";
        builder.buildId = "7e532e9ae";
        builder.mediaId = String.valueOf(tapAdConfig.mMediaId);
        IoniaConfig baseConfig = new IoniaConfig(builder);
        // With identity off nothing is started, so config, module and eid stay unset and the event
        // methods return early.
        if (!baseConfig.identityEnabled) {
            return;
        }
        boolean refreshOnly = false;
        // Under the lock, a bootstrap already in progress makes this call a no-op. A ready module
        // with a known eid, from memory or preferences, leads to a flags refresh only; otherwise
        // this caller claims the bootstrap.
        synchronized (stateLock) {
            if (initializing) {
                return;
            }
            if (moduleReady) {
                String cur = eid;
                if (TextUtils.isEmpty(cur)) {
                    cur = appContext.getApplicationContext().getSharedPreferences("ionia_security", Context.MODE_PRIVATE)
                            .getString("eid", "");
                    eid = cur;
                }
                if (!TextUtils.isEmpty(cur)) {
                    refreshOnly = true;
                } else {
                    initializing = true;
                }
            } else {
                initializing = true;
            }
        }
        // The refresh runs outside the lock; updateAttributionFlags does nothing when the flags
        // are unchanged.
        if (refreshOnly) {
            updateAttributionFlags(baseConfig.attributionFlags);
            return;
        }
        // Async bootstrap after init passes the minimal config gate.
        AsyncRunner.run(() -> {
            boolean ok;
            try {
                ok = initSecurityModule(appContext, enrichConfig(appContext, baseConfig));
            } catch (Throwable e) {
                ok = false;
            }
            synchronized (stateLock) {
                moduleReady = ok;
                initializing = false;
            }
        });
    }

    public final void showAsync(String extjson) {
        runAsync(() -> reportShow(extjson), "show");
    }

    public final void closeAsync(String extjson) {
        runAsync(() -> reportCloseInternal(extjson), "close");
    }

    /**
     * The op label is not used. Exceptions inside the task are swallowed, and a rejected
     * submission drops the task.
     */
    public final void runAsync(Runnable task, String op) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    // close/show are best-effort.
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }

    public final void sendMotionEventAsync(MotionEvent event) {
        if (event == null) {
            return;
        }
        int action = event.getActionMasked();
        // Only down, up, cancel and pointer down/up are forwarded; other actions, such as moves,
        // are dropped before any copy is made.
        if (action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL
                && action != MotionEvent.ACTION_POINTER_DOWN
                && action != MotionEvent.ACTION_POINTER_UP) {
            return;
        }
        // The framework may recycle the caller's event after dispatch, so an owned copy is taken.
        // The task recycles it in finally, and the rejection path recycles it because the task
        // will not run.
        MotionEvent copied = MotionEvent.obtain(event);
        try {
            executor.execute(() -> {
                try {
                    recordMotionEvent(copied);
                } catch (Throwable e) {
                    // Motion forwarding is best-effort.
                } finally {
                    copied.recycle();
                }
            });
        } catch (RejectedExecutionException e) {
            copied.recycle();
        }
    }

    /**
     * Copies base and adds the OAID, its status, the install id and the ADN id. Each lookup is
     * isolated, so one failure leaves that field "" and the rest still fill.
     */
    public static IoniaConfig enrichConfig(Context context, IoniaConfig base) {
        String oaid = "";
        String oaidStatus;
        String appInstallId = "";
        String adnId = "";
        try {
            oaid = AppInfoHolder.Source.INSTANCE.getOaid();
            // The status is "ok" only for a non-empty OAID; a throw leaves it "".
            oaidStatus = TextUtils.isEmpty(oaid) ? "" : "ok";
        } catch (Throwable e) {
            // Best-effort only. Missing privacy value should not cancel Ionia init.
            oaidStatus = "";
        }
        try {
            appInstallId = AdvertisingIdProvider.get(context).getId();
        } catch (Throwable e) {
            // Best-effort only. Missing privacy value should not cancel Ionia init.
        }
        try {
            adnId = DeviceIdProvider.get(context).getId();
        } catch (Throwable e) {
            // Best-effort only. Missing privacy value should not cancel Ionia init.
        }
        IoniaConfig.Builder builder = new IoniaConfig.Builder();
        builder.mediaId = base.mediaId;
        builder.sdkVersion = base.sdkVersion;
        builder.buildId = base.buildId;
        builder.oaid = oaid;
        builder.oaidStatus = oaidStatus;
        builder.appInstallId = appInstallId;
        builder.adnId = adnId;
        builder.baseUrl = base.baseUrl;
        builder.resolvePath = base.resolvePath;
        builder.enrichPath = base.enrichPath;
        builder.assetPath = base.assetPath;
        builder.moduleName = base.moduleName;
        builder.identityEnabled = base.identityEnabled;
        builder.resolveEnabled = base.resolveEnabled;
        builder.enrichEnabled = base.enrichEnabled;
        builder.attributionFlags = base.attributionFlags;
        return new IoniaConfig(builder);
    }

    /**
     * Returns false when the runtime is not initialized, the module can't be obtained, or the init
     * opcode answers empty. Otherwise it returns true, even when no eid or device token was
     * obtained.
     */
    public final boolean initSecurityModule(Context context, IoniaConfig config) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.initRuntimeOnly(context);
        if (!runtime.isInitialized()) {
            return false;
        }
        // An already loaded module is reused; otherwise the module is loaded from assets and this
        // thread blocks up to 8000 ms for the listener.
        WasmModule m = runtime.getModule(config.moduleName);
        if (m == null) {
            // Load the module from assets and wait for the callback.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<WasmModule> loaded = new AtomicReference<>();
            AtomicReference<Throwable> error = new AtomicReference<>();
            runtime.loadSecurityModuleFromAsset(config.assetPath, config.moduleName,
                    new ModuleLoadListener(loaded, latch, error));
            boolean done;
            try {
                // An interrupt restores the thread's flag and, like a timeout, leaves m null, so
                // the method returns false.
                done = latch.await(8000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                done = false;
            }
            if (done) {
                Throwable t = error.get();
                if (t != null) {
                }
                m = loaded.get();
            }
        }
        if (m == null) {
            return false;
        }
        // config is stored before the init call, so it stays set even when this method then
        // returns false.
        this.config = config;
        // Init data holds the media id, SDK version, build id and flags in that order; exactly
        // size bytes are copied, leaving out any unused tail of the buffer.
        ByteBuilder initBuilder = new ByteBuilder(0)
                .append(config.mediaId)
                .append(config.sdkVersion)
                .append(config.buildId)
                .append(config.attributionFlags);
        byte[] initData = new byte[initBuilder.size];
        System.arraycopy(initBuilder.buffer, 0, initData, 0, initBuilder.size);
        byte[] initAnswer = m.callSecurityExecSync(1, initData);
        if (initAnswer == null || initAnswer.length == 0) {
            return false;
        }
        // applyEncodedToken needs this.module, so the module is published before the stored token
        // is applied.
        this.module = m;
        applyEncodedToken(SettingsStore.getInstance().get(SettingKeys.IONIA_TOKEN));
        SharedPreferences sp = context.getSharedPreferences("ionia_security", Context.MODE_PRIVATE);
        String eid = sp.getString("eid", "");
        boolean moduleReady = false;
        // A cached eid skips the network: it is sent under op 2 and marks the module ready.
        if (!TextUtils.isEmpty(eid)) {
            this.eid = eid;
            m.callSecurityExecSync(2, eid.getBytes(StandardCharsets.UTF_8));
            moduleReady = true;
        } else if (config.resolveEnabled) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(25, TimeUnit.SECONDS)
                    .writeTimeout(25, TimeUnit.SECONDS)
                    .build();
            String result = "";
            StringBuilder json = new StringBuilder(192);
            json.append('{');
            // OAID fields are included only when bit 0 of the flags is set: flags 6 leaves them
            // out, flags 7 includes them.
            if ((config.attributionFlags & 1L) == 1L) {
                IoniaConfig.appendJson(json, "oaid", config.oaid);
                IoniaConfig.appendJson(json, "oaid_status", config.oaidStatus);
            }
            IoniaConfig.appendJson(json, "app_install_id", config.appInstallId);
            IoniaConfig.appendJson(json, "adn_id", config.adnId);
            IoniaConfig.appendJson(json, "ionia_request_path", config.resolvePath);
            // The JSON request is handed to the module under op 16, and its output is parsed into
            // a SignedPayload for the resolve endpoint.
            byte[] resolveRequest = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
            // Up to three attempts. An empty module output, an unparsable payload, an empty or
            // failed response, a missing eid or an exception moves on to the next attempt; the
            // first non-empty eid ends the loop.
            for (int i = 0; i < 3; i++) {
                try {
                    byte[] signedRequest = m.callSecurityExecSync(16, resolveRequest);
                    if (signedRequest == null || signedRequest.length == 0) {
                        continue;
                    }
                    SignedPayload signed = SignedPayload.parse(signedRequest);
                    if (signed == null) {
                        continue;
                    }
                    String responseBody = postSignedRequest(client, config, signed, config.resolvePath);
                    if (TextUtils.isEmpty(responseBody)) {
                        continue;
                    }
                    String parsed = new JSONObject(responseBody).optString("eid", "");
                    if (!TextUtils.isEmpty(parsed)) {
                        result = parsed;
                        break;
                    }
                } catch (Throwable e) {
                }
            }
            if (!TextUtils.isEmpty(result)) {
                this.eid = result;
                // The eid is saved to preferences, so later bootstraps take the cached path;
                // apply() writes it in the background.
                sp.edit().putString("eid", result).apply();
                m.callSecurityExecSync(2, result.getBytes(StandardCharsets.UTF_8));
                moduleReady = true;
            }
        }
        // Enrichment needs an eid. A phase-1 token is sent under op 3, then the startup data is
        // exchanged.
        if (config.enrichEnabled && moduleReady) {
            String deviceToken = requestDeviceToken(m, config, 1, "");
            if (!TextUtils.isEmpty(deviceToken)) {
                m.callSecurityExecSync(3, deviceToken.getBytes(StandardCharsets.UTF_8));
                sendStartupData(m);
            }
        }
        return true;
    }

    // Fetches data from the module and feeds it back under the matching ops.
    public static void sendStartupData(WasmModule m) {
        // Each pair runs on its own: the first op's output is forwarded to the second op only when
        // non-empty, 19 to 145 and 25 to 22.
        SecurityExecutor executor = m::callSecurityExecSync;
        byte[] startupData = executor.execute(19, new byte[0]);
        if (startupData != null && startupData.length > 0) {
            executor.execute(145, startupData);
        }
        byte[] extraData = executor.execute(25, new byte[0]);
        if (extraData != null && extraData.length > 0) {
            executor.execute(22, extraData);
        }
    }

    // Requests a device token from the enrich endpoint; tries up to twice.
    public final String requestDeviceToken(WasmModule m, IoniaConfig config, int phase, String extjson) {
        // A new client is built per call, with the same timeouts as the resolve request.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .build();

        for (int i = 0; i < 2; i++) {
            try {
                // The payload carries the phase, the attempt number (1 or 2), elapsed realtime,
                // pendingResponse, extjson and wall-clock time, and the module signs it under op
                // 17.
                byte[] signedRequest = m.callSecurityExecSync(17, config.buildEnrichPayload(
                        phase,
                        i + 1,
                        SystemClock.elapsedRealtime(),
                        pendingResponse,
                        extjson,
                        System.currentTimeMillis()
                ));
                if (signedRequest == null || signedRequest.length == 0) {
                    continue;
                }
                SignedPayload signed = SignedPayload.parse(signedRequest);
                if (signed == null) {
                    continue;
                }
                String responseBody = postSignedRequest(client, config, signed, config.enrichPath);
                if (TextUtils.isEmpty(responseBody)) {
                    continue;
                }
                JSONObject o = new JSONObject(responseBody);
                String token = o.optString("device_token", "");
                if (!TextUtils.isEmpty(token)) {
                    // pendingResponse is cleared only after a token arrives, so after a failure
                    // the same answer is sent again in the next request.
                    synchronized (tokenLock) {
                        pendingResponse = null;
                    }
                    return token;
                }
            } catch (Throwable e) {
            }
        }
        // An empty string means failure; callers test it with isEmpty.
        return "";
    }

    public static void writeIntField(ByteArrayOutputStream out, int tag, int value) {
        // Example: tag 0x0204 with value 1 writes 04 02, then length 04 00 00 00, then 01 00 00
        // 00.
        writeBytesField(out, tag, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    // Writes a record as: 2-byte tag, 4-byte length, then the payload (little-endian).
    public static void writeBytesField(ByteArrayOutputStream out, int tag, byte[] value) {
        // A null value becomes a zero-length record, which is just the six header bytes.
        if (value == null) {
            value = new byte[0];
        }
        // Only the low 16 bits of the tag are written.
        out.write(tag & 0xFF);
        out.write((tag >>> 8) & 0xFF);
        int len = value.length;
        out.write(len & 0xFF);
        out.write((len >>> 8) & 0xFF);
        out.write((len >>> 16) & 0xFF);
        out.write((len >>> 24) & 0xFF);
        out.write(value, 0, value.length);
    }

    /**
     * Pushes changed attribution flags to the module and keeps a config copy carrying them.
     */
    public final void updateAttributionFlags(long flags) {
        IoniaConfig current = config;
        // Unchanged flags return before any module call.
        if (current != null && current.attributionFlags == flags) {
            return;
        }
        WasmModule m = this.module;
        if (m == null) {
            return;
        }
        SecurityExecutor executor = m::callSecurityExecSync;
        // config is read again, and this snapshot is both compared and copied, so the replacement
        // is built from the latest values seen.
        IoniaConfig latest = config;
        if (latest != null && latest.attributionFlags == flags) {
            return;
        }
        byte[] res;
        try {
            // Flags are sent as 8 little-endian bytes under op 27: flags 1 gives 01 and then seven
            // 00 bytes.
            res = executor.execute(27, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(flags).array());
        } catch (Throwable e) {
            return;
        }
        // The local config changes only when the module answered non-empty and a config already
        // exists.
        if (res != null && res.length != 0 && latest != null) {
            IoniaConfig.Builder builder = new IoniaConfig.Builder();
            builder.mediaId = latest.mediaId;
            builder.sdkVersion = latest.sdkVersion;
            builder.buildId = latest.buildId;
            builder.oaid = latest.oaid;
            builder.oaidStatus = latest.oaidStatus;
            builder.appInstallId = latest.appInstallId;
            builder.adnId = latest.adnId;
            builder.baseUrl = latest.baseUrl;
            builder.resolvePath = latest.resolvePath;
            builder.enrichPath = latest.enrichPath;
            builder.assetPath = latest.assetPath;
            builder.moduleName = latest.moduleName;
            builder.identityEnabled = latest.identityEnabled;
            builder.resolveEnabled = latest.resolveEnabled;
            builder.enrichEnabled = latest.enrichEnabled;
            builder.attributionFlags = flags;
            config = new IoniaConfig(builder);
        }
    }

    /**
     * Decodes a Base64 token from settings and keeps the module's answer for the next device-token request.
     */
    public final void applyEncodedToken(String encoded) {
        if (encoded == null) {
            return;
        }
        String safe = encoded.trim();
        if (safe.isEmpty()) {
            return;
        }
        WasmModule m = this.module;
        if (m == null) {
            return;
        }
        synchronized (tokenLock) {
            // Skips a repeated token, or any token after five accepted ones. The check is repeated
            // further down because the lock is released during decoding and the module call.
            if (safe.equals(lastToken) || acceptedTokenCount >= 5) {
                return;
            }
        }
        byte[] attestationCode;
        try {
            // Malformed Base64 throws IllegalArgumentException, which ends the call without
            // counting an attempt.
            attestationCode = Base64.decode(safe, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return;
        }
        byte[] res;
        try {
            res = m.callSecurityExecSync(24, attestationCode);
        } catch (Throwable e) {
            return;
        }
        if (res == null || res.length == 0) {
            // Map the module's status byte to a failure code; UNKNOWN is the fallback.
            int failureCode = DeviceCodes.UNKNOWN;
            try {
                byte[] statusBytes = m.callSecurityExecSync(26, new byte[0]);
                if (statusBytes != null && statusBytes.length != 0) {
                    // The first byte is read unsigned, so a byte of -1 compares as 255.
                    int status = statusBytes[0] & 0xFF;
                    for (int code : CodeTable.values(12)) {
                        if (DeviceCodes.statusOf(code) == status) {
                            failureCode = code;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Keep the fallback code when the status is unavailable.
            }
            // A rejection leaves lastToken and acceptedTokenCount unchanged, so the same token can be
            // tried again on a later call.
            DeviceCodes.report(failureCode);
            return;
        }
        try {
            byte[] statusBytes = m.callSecurityExecSync(26, new byte[0]);
            if (statusBytes != null && statusBytes.length != 0) {
                int status = statusBytes[0] & 0xFF;
                for (int code : CodeTable.values(12)) {
                    if (DeviceCodes.statusOf(code) == status) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Status lookup is best-effort.
        }
        synchronized (tokenLock) {
            // Rechecked under the lock so that two concurrent calls cannot both record a token or
            // push the count past five.
            if (!safe.equals(lastToken) && acceptedTokenCount < 5) {
                lastToken = safe;
                acceptedTokenCount++;
                // requestDeviceToken sends this answer in its next payload and clears it once a
                // token is returned.
                pendingResponse = res;
            }
        }
    }

    /**
     * Has the same shape as callSecurityExecSync, so a method reference on a module serves as an
     * executor.
     */
    public interface SecurityExecutor {
        byte[] execute(int op, byte[] payload);
    }

    /**
     * Forwards a show event to the security module.
     */
    public final void reportShow(String extjson) {
        // The module is looked up by the config's module name in the runtime, not taken from
        // this.module; with no config nothing is sent. The show event uses op 20, with an empty
        // payload for null or empty extjson.
        WasmModule m = null;
        IoniaConfig c = this.config;
        if (c != null) {
            m = DirichletRuntime.getInstance().getModule(c.moduleName);
        }
        if (m == null) {
            return;
        }
        byte[] payload = extjson == null || extjson.length() == 0
                ? new byte[0]
                : extjson.getBytes(StandardCharsets.UTF_8);
        m.callSecurityExecSync(20, payload);
    }

    /**
     * Forwards a close event to the security module.
     */
    public final void reportClose(String extjson) {
        // Same lookup as reportShow, but sends the close event under op 21.
        WasmModule m = null;
        IoniaConfig c = this.config;
        if (c != null) {
            m = DirichletRuntime.getInstance().getModule(c.moduleName);
        }
        if (m == null) {
            return;
        }
        byte[] payload = extjson == null || extjson.length() == 0
                ? new byte[0]
                : extjson.getBytes(StandardCharsets.UTF_8);
        m.callSecurityExecSync(21, payload);
    }

    /**
     * Runs on the worker thread through closeAsync and sends op 21 with the UTF-8 bytes of
     * extjson, or an empty payload.
     */
    private void reportCloseInternal(String extjson) {
        WasmModule m = null;
        IoniaConfig c = this.config;
        if (c != null) {
            m = DirichletRuntime.getInstance().getModule(c.moduleName);
        }
        if (m == null) {
            return;
        }
        byte[] payload = extjson == null || extjson.length() == 0
                ? new byte[0]
                : extjson.getBytes(StandardCharsets.UTF_8);
        m.callSecurityExecSync(21, payload);
    }

    public final void recordMotionEvent(MotionEvent event) {
        if (event == null) {
            return;
        }
        int actionFilter = event.getActionMasked();
        // The filter is repeated because this public method can be called directly, not only
        // through sendMotionEventAsync.
        if (actionFilter != MotionEvent.ACTION_DOWN
                && actionFilter != MotionEvent.ACTION_UP
                && actionFilter != MotionEvent.ACTION_CANCEL
                && actionFilter != MotionEvent.ACTION_POINTER_DOWN
                && actionFilter != MotionEvent.ACTION_POINTER_UP) {
            return;
        }
        WasmModule m = null;
        IoniaConfig c = this.config;
        if (c != null) {
            m = DirichletRuntime.getInstance().getModule(c.moduleName);
        }
        if (m == null) {
            return;
        }
        // When the module's own recorder accepts the event, the manual encoding below is skipped.
        if (m.recordSecurityMotionEvent(event)) {
            return;
        }
        byte[] record;
        try {
            int action = event.getActionMasked();
            int pointerCount = event.getPointerCount();
            int actionIndex = event.getActionIndex();
            // An out-of-range action index falls back to pointer 0, so the per-pointer reads below
            // stay in bounds.
            if (actionIndex < 0 || actionIndex >= pointerCount) {
                actionIndex = 0;
            }

            // The record is a run of tag-length-value fields from 0x0201 to 0x0210 in ascending
            // order: longs take 8 bytes, ints and floats 4.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            long eventTime = event.getEventTime();
            writeBytesField(out, 0x0201, ByteBuffer.allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(eventTime)
                    .array());

            // Tag 0x0202 always carries zero, as does tag 0x020B further down.
            long nanoPressure = 0L;
            writeBytesField(out, 0x0202, ByteBuffer.allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(nanoPressure)
                    .array());

            // Nanoseconds since boot at encoding time, whereas eventTime is the event's uptime in
            // milliseconds.
            long collectedAt = SystemClock.elapsedRealtimeNanos();
            writeBytesField(out, 0x0203, ByteBuffer.allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(collectedAt)
                    .array());

            writeIntField(out, 0x0204, action);

            int pointerId = event.getPointerId(actionIndex);
            writeIntField(out, 0x0205, pointerId);
            writeIntField(out, 0x0206, pointerCount);

            float x = event.getX(actionIndex);
            writeBytesField(out, 0x0207, ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat(x)
                    .array());
            float y = event.getY(actionIndex);
            writeBytesField(out, 0x0208, ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat(y)
                    .array());
            float pressure = event.getPressure(actionIndex);
            writeBytesField(out, 0x0209, ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat(pressure)
                    .array());
            float size = event.getSize(actionIndex);
            writeBytesField(out, 0x020A, ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat(size)
                    .array());
            writeIntField(out, 0x020B, 0);

            int deviceId = event.getDeviceId();
            writeIntField(out, 0x020C, deviceId);

            int source = event.getSource();
            writeIntField(out, 0x020D, source);

            int toolType = event.getToolType(actionIndex);
            writeIntField(out, 0x020E, toolType);

            int flags = event.getFlags();
            writeIntField(out, 0x020F, flags);

            long downTime = event.getDownTime();
            writeBytesField(out, 0x0210, ByteBuffer.allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(downTime)
                    .array());

            // Any throw during encoding leaves an empty record, and nothing is sent.
            record = out.toByteArray();
        } catch (Throwable e) {
            // Serialization failures must not break touch handling.
            record = new byte[0];
        }

        if (record.length > 0) {
            m.callSecurityExecSync(23, record);
        }
    }

    /**
     * Schedules a device-token refresh for an event; at most 10 may be pending.
     */
    public final void reportEventAsync(String extjson) {
        // Requires non-empty extjson, enrichment enabled and a known eid; with more than ten
        // reports pending, the new one is dropped without notice.
        if (TextUtils.isEmpty(extjson)) {
            return;
        }
        IoniaConfig current = this.config;
        if (current == null || !current.enrichEnabled || TextUtils.isEmpty(eid)) {
            return;
        }
        boolean acquired;
        synchronized (counterLock) {
            if (pendingCount < 10) {
                pendingCount++;
                acquired = true;
            } else {
                acquired = false;
            }
        }
        if (acquired) {
            // The config snapshot checked above is passed along, so the request uses it even if
            // config is replaced meanwhile.
            AsyncRunner.run(() -> reportEvent(current, extjson));
        }
    }

    /**
     * Requests a fresh device token for an event and forwards it to the module.
     */
    private void reportEvent(IoniaConfig config, String extjson) {
        try {
            // The module is found by the current config's name, while the token request uses the
            // config snapshot passed in.
            WasmModule m = null;
            IoniaConfig c = this.config;
            if (c != null) {
                m = DirichletRuntime.getInstance().getModule(c.moduleName);
            }
            if (m == null) {
                // With no module the reserved slot is released before returning.
                decrementPending();
                return;
            }

            // Phase 2 marks an event-driven refresh, and extjson goes into the signed payload.
            String deviceToken = requestDeviceToken(m, config, 2, extjson);
            if (!TextUtils.isEmpty(deviceToken)) {
                m.callSecurityExecSync(3, deviceToken.getBytes(StandardCharsets.UTF_8));
                sendStartupData(m);
                decrementPending();
                return;
            }
        } catch (Throwable e) {
        }
        // Reached after an empty token or an exception; like the delivered case above, it
        // releases the slot taken in reportEventAsync.
        decrementPending();
    }

    public final void decrementPending() {
        synchronized (counterLock) {
            // The floor at zero keeps extra calls from making the count negative.
            if (pendingCount > 0) {
                pendingCount--;
            }
        }
    }

    public final String postSignedRequest(OkHttpClient client,
                                          IoniaConfig config,
                                          SignedPayload signed,
                                          String path) throws IOException {
        // URL joining: an empty base uses the path alone, and an empty path uses the base. When
        // the base ends in a slash and the path starts with one, one slash is dropped ("api/" +
        // "/v1" gives "api/v1"); when neither has one, a slash is added.
        String url = path;
        String base = config.baseUrl;
        if (!TextUtils.isEmpty(base)) {
            if (TextUtils.isEmpty(path)) {
                url = base;
            } else {
                boolean baseEndsWithSlash = base.endsWith("/");
                boolean pathStartsWithSlash = path.startsWith("/");
                if (baseEndsWithSlash && pathStartsWithSlash) {
                    url = base + path.substring(1);
                } else if (baseEndsWithSlash || pathStartsWithSlash) {
                    url = base + path;
                } else {
                    url = base + "/" + path;
                }
            }
        }
        // Null header values are sent as "", the request id goes into two headers, and the signed
        // body is posted as octet-stream.
        Request request = new Request.Builder()
                .url(url)
                .header("X-Zilean", signed.zilean == null ? "" : signed.zilean)
                .header("X-Fortune", signed.fortune == null ? "" : signed.fortune)
                .header("X-Zac", signed.zac == null ? "" : signed.zac)
                .header("X-Ver", signed.version == null ? "" : signed.version)
                .header("Request-Id", signed.requestId == null ? "" : signed.requestId)
                .header("X-Adnrequest-Id", signed.requestId == null ? "" : signed.requestId)
                .header("X-Media-Id", config.mediaId == null ? "" : config.mediaId)
                .post(RequestBody.create(OCTET_STREAM, signed.body))
                .build();

        Call call = client.newCall(request);
        // activeCall exposes the in-flight call; finally clears it only if no other request has
        // replaced it since.
        activeCall = call;
        // Try-with-resources closes the response. A non-2xx status returns "", which callers treat
        // as failure, and an IOException propagates to the caller's catch.
        try (Response response = call.execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                return "";
            }
            return body;
        } finally {
            if (activeCall == call) {
                activeCall = null;
            }
        }
    }

}

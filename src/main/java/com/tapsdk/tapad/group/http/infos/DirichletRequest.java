/*
 * Builds and sends the SDK's protobuf POST requests: two media-config fetches, a space-config
 * fetch, and event and fill reports that retry on failure. Each request embeds device, app and SDK
 * info, gets shared headers from requestCommonHeader, and goes through one of four OkHttp clients
 * built in initClient. The clients share this instance's dispatcher and a process-wide connection
 * pool, and differ only in their encryption interceptor. Config responses go to
 * MediaConfigRequestCallback or SpaceConfigRequestCallback, while report responses are handled
 * inline, with a failure status event once the retry counter runs out.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.tapsdk.tapad.UrlConfig;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.MediationDynamicParamManager;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.DirichletEventEncryptionInterceptor;
import com.tapsdk.tapad.group.http.DirichletFillEncryptionInterceptor;
import com.tapsdk.tapad.group.http.MediaConfigEncryptionInterceptor;
import com.tapsdk.tapad.group.http.MediaConfigRequestCallback;
import com.tapsdk.tapad.group.http.SpaceConfigEncryptionInterceptor;
import com.tapsdk.tapad.group.http.SpaceConfigRequestCallback;
import com.tapsdk.tapad.group.model.OaidModel;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.group.utils.CryptoStrategy;
import com.tapsdk.tapad.group.utils.CustomBase64;
import com.tapsdk.tapad.group.utils.DecryptionInterceptor;
import com.tapsdk.tapad.group.utils.HttpUtil;
import com.tapsdk.tapad.group.utils.UserAgentStrategy;
import com.tapsdk.tapad.AppContextHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class DirichletRequest {

    /**
     * Sent only by the space-config fetch, and only when the caller supplies a non-empty id.
     */
    private static final String REQUEST_ID_HEADER = "X-Sirius-Request-Id";
    /**
     * Static, so every instance and all four clients reuse one pool, holding up to 5 idle
     * connections, each kept for 5 minutes.
     */
    private static final ConnectionPool sharedPool =
            new ConnectionPool(5,
            5, TimeUnit.MINUTES);
    /**
     * One dispatcher per instance is passed to all four clients, so the limits of 10 concurrent
     * calls and 5 per host apply to their combined traffic, not to each client separately.
     */
    private final Dispatcher dispatcher = new Dispatcher();
    /**
     * Captured once in the constructor and reused by most requests, so later changes to app info
     * are not picked up.
     */
    private final AppInfo appInfo;
    private final DeviceInfo deviceInfo;

    /**
     * Assigned once in initClient; the constructor must finish before any make*Request method runs
     * or these are null.
     */
    private OkHttpClient mediaClient;
    private OkHttpClient spaceClient;
    private OkHttpClient eventClient;
    private OkHttpClient fillClient;

    /**
     * Starts empty; setDeviceId only ever replaces it with a non-empty value, though the field is
     * public and can be written directly.
     */
    public String deviceId = "";

    public DirichletRequest() {
        appInfo = AppInfo.newInstance();
        deviceInfo = DeviceInfo.newInstance();
        // These limits mutate the shared dispatcher object, so they cover the clients built
        // afterwards as well.
        dispatcher.setMaxRequests(10);
        dispatcher.setMaxRequestsPerHost(5);
        // Runs last because it reads the ad config from DirichletSdkImpl; that config must already
        // exist, or construction fails.
        initClient();
    }

    /**
     * A new builder on each call keeps each client's interceptors separate, while dispatcher and
     * pool are the same shared objects. retryOnConnectionFailure is OkHttp's own connection-level
     * retry and is separate from the retryCount used by the report methods.
     */
    private OkHttpClient.Builder getBaseClientBuilder() {
        return new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectionPool(sharedPool)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
    }

    /**
     * Rebuilt for every request, so each body carries the adapter versions and dynamic-parameter
     * version current at send time rather than at construction.
     */
    private DirichletSdk.SdkObject getSdkInfo() {
        return DirichletSdk.SdkObject.newBuilder()
                .setSdkVersionCode(50100007L)
                .setSdkVersionName("5.1.0.7")
                .setCsjSdkVersion(DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_TT))
                .setCsjSdkAdapterVersion(DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_TT))
                .setGdtSdkVersion(DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_GDT))
                .setGdtSdkAdapterVersion(DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_GDT))
                .setIqySdkVersion(DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_IQY))
                .setIqySdkAdapterVersion(DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_IQY))
                .setBdSdkVersion(DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_BD))
                .setBdSdkAdapterVersion(DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_BD))
                .setSdkParamVersion(MediationDynamicParamManager.getInstance().getVersion())
                .build();
    }

    /**
     * Sends the base MediaConfigRequest, without the extra info or adn device fields that
     * makeMediaConfigRequest adds, through mediaClient. enqueue is asynchronous, so this returns
     * at once and the listener is called later through MediaConfigRequestCallback.
     */
    public void makeLuaConfigRequest(long mediaId, MediaConfigRequestCallback.LuaConfigListener listener) {
        DirichletSdk.MediaConfigRequest request = DirichletSdk.MediaConfigRequest.newBuilder()
                .setMediaId(mediaId)
                .setDeviceInfo(deviceInfo.toProto())
                .setAppInfo(appInfo.toProto())
                .setSdkInfo(getSdkInfo())
                .build();

        // An empty parameter map is passed, so no query parameters are supplied for this URL.
        String url = HttpUtil.buildUrl(UrlConfig.joinPath(UrlConfig.CONFIG_HOST, "/sdk-config/get_lua_script"),
                new HashMap<>());
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        requestCommonHeader(url, requestBuilder);
        // MediaType.parse returns null for a malformed type string; requireNonNull turns that into
        // an immediate NullPointerException instead of a body without a type.
        requestBuilder.method("POST", RequestBody.create(Objects.requireNonNull(MediaType.parse("application/x-protobuf")), request.toByteArray()));
        mediaClient.newCall(requestBuilder.build()).enqueue(new MediaConfigRequestCallback(listener));
    }

    /**
     * Same endpoint family and client as the Lua fetch, but the adn device proto comes from a
     * freshly created DeviceInfo instead of the cached deviceInfo, and extra info is serialized
     * JSON from ExtraInfo.
     */
    public void makeMediaConfigRequest(long mediaId, MediaConfigRequestCallback.MediaConfigListener listener) {
        DirichletSdk.MediaConfigRequest request = DirichletSdk.MediaConfigRequest.newBuilder()
                .setMediaId(mediaId)
                .setDeviceInfo(deviceInfo.toProto())
                .setAppInfo(appInfo.toProto())
                .setSdkInfo(getSdkInfo())
                .setExtraInfo(ExtraInfo.newInstance().toJsonString())
                .setAdnDevice(DeviceInfo.newInstance().toAdnDeviceProto())
                .build();

        String url = HttpUtil.buildUrl(UrlConfig.joinPath(UrlConfig.CONFIG_HOST, "/sdk-config/sdk_media_config"),
                new HashMap<>());
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        requestCommonHeader(url, requestBuilder);
        requestBuilder.method("POST", RequestBody.create(Objects.requireNonNull(MediaType.parse("application/x-protobuf")), request.toByteArray()));
        mediaClient.newCall(requestBuilder.build()).enqueue(new MediaConfigRequestCallback(listener));
    }

    public void makeSpaceConfigRequest(long mediaId, Map<Long, Long> spaceConfigMap, long minaId, SpaceConfigRequestCallback.SpaceConfigListener listener) {
        // Passing an empty request id means no REQUEST_ID_HEADER is sent.
        makeSpaceConfigRequest(mediaId, spaceConfigMap, minaId, "", listener);
    }

    public void makeSpaceConfigRequest(long mediaId, Map<Long, Long> spaceConfigMap, long minaId, String requestId, SpaceConfigRequestCallback.SpaceConfigListener listener) {
        // Stays null if building the JSON throws, and the request still goes out with an empty
        // extra-info string instead of failing.
        String jsonStr = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("media_global_settings",
                    DirichletSdkImpl.getInstance().getMediaGlobalSettingsJson());

            jsonStr = jsonObject.toString();
        } catch (Exception e) {
            // pass
        }


        // spaceConfigMap's entries are copied as they are into the space version map; unlike the
        // media fetch, the adn device proto here comes from the cached deviceInfo.
        DirichletSdk.SpaceConfigRequest request = DirichletSdk.SpaceConfigRequest.newBuilder()
                .setMediaId(mediaId)
                .putAllSpaceVersionMap(spaceConfigMap)
                .setDeviceInfo(deviceInfo.toProto())
                .setAppInfo(appInfo.toProto())
                .setSdkInfo(getSdkInfo())
                .setMinaId(minaId)
                .setAdnDevice(deviceInfo.toAdnDeviceProto())
                .setExtraInfo(jsonStr == null ? "" : jsonStr)
                .build();

        String url = HttpUtil.buildUrl(UrlConfig.joinPath(UrlConfig.CONFIG_HOST, "/sdk-config/sdk_space_config"),
                new HashMap<>());
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        requestCommonHeader(url, requestBuilder);
        if (requestId != null && !requestId.isEmpty()) {
            // header() replaces any existing header with the same name rather than appending a
            // second one.
            requestBuilder.header(REQUEST_ID_HEADER, requestId);
        }
        requestBuilder.method("POST", RequestBody.create(Objects.requireNonNull(MediaType.parse("application/x-protobuf")), request.toByteArray()));
        spaceClient.newCall(requestBuilder.build()).enqueue(new SpaceConfigRequestCallback(listener));
    }

    /**
     * retryCount is one counter shared by every attempt of a single report. Each failed attempt
     * decrements it and resends while the result is still above zero. For example, a start value
     * of 3 gives three attempts, and the failure event is sent after the third. A start value of 1
     * or less means a single attempt with no retry.
     */
    public void makeReportEventRequest(DirichletSdk.SdkEventsRequest.Builder builder, final AtomicInteger retryCount) {
        // The same builder is set again and rebuilt on each attempt, so retries carry fresh app
        // and SDK info. The device info uses the variant without IMEI.
        DirichletSdk.SdkEventsRequest request = builder
                .setDeviceInfo(deviceInfo.toProtoWithoutImei())
                .setAppInfo(appInfo.toProto())
                .setSdkInfo(getSdkInfo())
                .build();

        String url = HttpUtil.buildUrl(UrlConfig.joinPath(UrlConfig.EVENT_HOST, "/dirichlet-event/tapad/dirichlet_sdk_events"),
                new HashMap<>());
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        requestCommonHeader(url, requestBuilder);
        requestBuilder.method("POST", RequestBody.create(Objects.requireNonNull(MediaType.parse("application/x-protobuf")), request.toByteArray()));
        eventClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            // Captured when each attempt's callback is created, so the reported delay covers only
            // the final attempt, not the whole retry sequence.
            private final long startTime = System.currentTimeMillis();

            @Override
            public void onFailure(Call call, IOException e) {
                // The resend runs on OkHttp's callback thread and enqueues a new call with a new
                // callback.
                if (retryCount.decrementAndGet() > 0) {
                    DirichletRequest.this.makeReportEventRequest(builder, retryCount);
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("ad_track_id", request.getTrackId());
                    params.put("error_code", -1);
                    params.put("error_msg", e.getMessage());
                    params.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
                    params.put("delay", System.currentTimeMillis() - startTime);
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_EVENT_REPORT_FAIL, params);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status is treated like an IOException; a successful response only
                    // has its body closed.
                    if (!response.isSuccessful()) {
                        if (retryCount.decrementAndGet() > 0) {
                            DirichletRequest.this.makeReportEventRequest(builder, retryCount);
                        } else {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("ad_track_id", request.getTrackId());
                            params.put("error_code", response.code());
                            params.put("error_msg", response.message());
                            // The body is read only on the last failed attempt, so error text is
                            // reported without reading the body on every retry.
                            params.put("error_request_body",
                                    response.body() != null ? response.body().string() : "");
                            params.put("delay", System.currentTimeMillis() - startTime);
                            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_EVENT_REPORT_FAIL, params);
                        }
                    }

                } finally {
                    // Runs on every path, including after a retry was enqueued, so each response
                    // body is closed and its connection can return to the shared pool.
                    if (response != null) {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the same retry scheme as makeReportEventRequest, but sends the full device proto from a
     * freshly created DeviceInfo, and the failure event identifies the space and request ids
     * instead of the track id.
     */
    public void makeReportFillRequest(DirichletSdk.SdkFillRequest.Builder builder, final AtomicInteger retryCount) {
        DirichletSdk.SdkFillRequest request = builder
                .setDeviceInfo(DeviceInfo.newInstance().toProto())
                .setAppInfo(appInfo.toProto())
                .setSdkInfo(getSdkInfo())
                .build();

        String url = HttpUtil.buildUrl(UrlConfig.joinPath(UrlConfig.EVENT_HOST, "/dirichlet-event/tapad/dirichlet_sdk_fill_info"),
                new HashMap<>());
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        requestCommonHeader(url, requestBuilder);
        requestBuilder.method("POST", RequestBody.create(Objects.requireNonNull(MediaType.parse("application/x-protobuf")), request.toByteArray()));
        fillClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            private final long startTime = System.currentTimeMillis();

            @Override
            public void onFailure(Call call, IOException e) {
                if (retryCount.decrementAndGet() > 0) {
                    DirichletRequest.this.makeReportFillRequest(builder, retryCount);
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("ad_space_id", request.getSpaceId());
                    params.put("ad_request_id", request.getRequestId());
                    params.put("error_code", -1);
                    params.put("error_msg", e.getMessage());
                    params.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
                    params.put("delay", System.currentTimeMillis() - startTime);
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_FILL_EVENT_REPORT_FAIL, params);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        if (retryCount.decrementAndGet() > 0) {
                            DirichletRequest.this.makeReportFillRequest(builder, retryCount);
                        } else {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("ad_space_id", request.getSpaceId());
                            params.put("ad_request_id", request.getRequestId());
                            params.put("error_code", response.code());
                            params.put("error_msg", response.message());
                            params.put("error_request_body",
                                    response.body() != null ? response.body().string() : "");
                            params.put("delay", System.currentTimeMillis() - startTime);
                            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_FILL_EVENT_REPORT_FAIL, params);
                        }
                    }

                } finally {
                    if (response != null) {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            }
        });
    }

    /**
     * Joins timestamp, media id, space id, network type value, a random UUID, OAID, Wi-Fi IP,
     * Android id and adIndex with underscores, ending with a trailing underscore, then encodes the
     * result. The UUID makes two calls in the same millisecond differ.
     */
    public String makeTrackId(AdCodeBitConfig adCodeBitConfig, int adIndex) {
        try {
            StringBuilder sb = new StringBuilder()
                    .append(System.currentTimeMillis()).append("_")
                    .append(adCodeBitConfig.getMediaConfig().getMediaId()).append("_")
                    .append(adCodeBitConfig.getSpaceConfig().getSpaceId()).append("_")
                    .append(adCodeBitConfig.getAdNetworkType().getValue()).append("_")
                    .append(UUID.randomUUID()).append("_")
                    .append(OaidModel.getOaid()).append("_")
                    .append(getWifiIpAddress(AppContextHolder.context)).append("_")
                    .append(deviceInfo.getAndroidId()).append("_")
                    .append(adIndex).append("_");

            // The catch covers the whole builder chain, so a null config, space config or network
            // type, or an encoding failure, returns an empty string instead of throwing.
            return CustomBase64.getInstance().encode(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null or empty input is ignored, keeping the previous value.
     */
    public void setDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            this.deviceId = deviceId;
        }
    }

    /**
     * Same layout as makeTrackId without network type and index; spaceId is appended as is, so a
     * null value becomes the text "null".
     */
    public String makeRequestId(long mediaId, String spaceId) {
        StringBuilder sb = new StringBuilder()
                .append(System.currentTimeMillis()).append("_")
                .append(mediaId).append("_")
                .append(spaceId).append("_")
                .append(UUID.randomUUID()).append("_")
                .append(OaidModel.getOaid()).append("_")
                .append(getWifiIpAddress(AppContextHolder.context)).append("_")
                .append(deviceInfo.getAndroidId()).append("_");


        // Only UnsupportedEncodingException is caught here, so runtime exceptions from the getters
        // above reach the caller, unlike in makeTrackId.
        try {
            return CustomBase64.getInstance().encode(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The Wi-Fi address comes as an int with the first octet in the lowest byte. For example,
     * 0x0101A8C0 yields 0xC0, 0xA8, 0x01, 0x01, which formats as 192.168.1.1.
     */
    private String getWifiIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // Zero means no address is assigned, and it is returned as empty rather than as
            // 0.0.0.0.
            if (ipAddress == 0) return "";
            return String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        } catch (Exception e) {
            // A missing service, null connection info or a permission error all return an empty
            // string, so identifier building never fails here.
            return "";
        }
    }

    private void initClient() {
        DirichletAdConfig adConfig = DirichletSdkImpl.getInstance().getDirichletAdConfig();
        // The media key is split at index 32: the first 32 characters feed the encryption
        // interceptors and the rest feeds the decryption ones. A key shorter than 32 characters
        // throws StringIndexOutOfBoundsException and aborts construction.
        CryptoStrategy encryptStrategy = new CryptoStrategy(adConfig.mMediaId, adConfig.mMediaKey.substring(0, 32), "1", "1");
        CryptoStrategy decryptStrategy = new CryptoStrategy(adConfig.mMediaId, adConfig.mMediaKey.substring(32), "1", "1");

        // The encryption interceptor is added before the decryption one. Application interceptors
        // see the outgoing request in the order they were added, and the response in the reverse
        // order.
        mediaClient = getBaseClientBuilder()
                .addInterceptor(new MediaConfigEncryptionInterceptor(encryptStrategy))
                .addInterceptor(new DecryptionInterceptor(decryptStrategy))
                .build();

        spaceClient = getBaseClientBuilder()
                .addInterceptor(new SpaceConfigEncryptionInterceptor(encryptStrategy))
                .addInterceptor(new DecryptionInterceptor(decryptStrategy))
                .build();

        eventClient = getBaseClientBuilder()
                .addInterceptor(new DirichletEventEncryptionInterceptor(encryptStrategy))
                .addInterceptor(new DecryptionInterceptor(decryptStrategy))
                .build();

        fillClient = getBaseClientBuilder()
                .addInterceptor(new DirichletFillEncryptionInterceptor(encryptStrategy))
                .addInterceptor(new DecryptionInterceptor(decryptStrategy))
                .build();
    }

    /**
     * The user agent is chosen per URL by UserAgentStrategy. addHeader appends rather than
     * replaces, so calling this twice on one builder would duplicate all three headers.
     */
    private void requestCommonHeader(String url, Request.Builder requestBuilder) {
        final String userAgent = UserAgentStrategy.get().getStrategyUA(url);
        // Marks the body as encoded with the custom cryptor, matching the encryption interceptors
        // set up in initClient.
        requestBuilder.addHeader("Content-Encoding", "tap_cryptor");
        requestBuilder.addHeader("Content-Type", "application/x-protobuf");
        requestBuilder.addHeader("User-Agent", userAgent);
    }
}

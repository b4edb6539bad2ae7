/*
 * Settings of the security module bootstrap: ids sent to the module and the servers, the module's
 * asset and name, the resolve/enrich endpoints, feature switches and attribution flags. Built once
 * from a Builder and not changed afterwards.
 */
package com.tapsdk.tapad;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class IoniaConfig {
    public static final String KEY_IDENTITY = "identity";
    public static final String KEY_RESOLVE = "resolve";
    public static final String KEY_ENRICH = "enrich";

    public final String mediaId;
    public final String sdkVersion;
    public final String buildId;
    public final String oaid;
    public final String oaidStatus;
    public final String appInstallId;
    public final String adnId;
    public final String baseUrl;
    public final String resolvePath;
    public final String enrichPath;
    public final String assetPath;
    public final String moduleName;
    public final boolean identityEnabled;
    public final boolean resolveEnabled;
    public final boolean enrichEnabled;
    public final long attributionFlags;

    public IoniaConfig(Builder b) {
        mediaId = b.mediaId;
        sdkVersion = b.sdkVersion;
        buildId = b.buildId;
        oaid = b.oaid;
        oaidStatus = b.oaidStatus;
        appInstallId = b.appInstallId;
        adnId = b.adnId;
        baseUrl = b.baseUrl;
        resolvePath = b.resolvePath;
        enrichPath = b.enrichPath;
        assetPath = b.assetPath;
        moduleName = b.moduleName;
        identityEnabled = b.identityEnabled;
        resolveEnabled = b.resolveEnabled;
        enrichEnabled = b.enrichEnabled;
        attributionFlags = b.attributionFlags;
    }

    /** The app's explicit choice wins; null means "not set" and takes the remote/stored value. */
    public static boolean choose(Boolean explicit, boolean fallback) {
        return explicit != null ? explicit : fallback;
    }

    /** Appends "key":"value" (JSON-quoted, null as "") to an object being built after its '{'. */
    public static void appendJson(StringBuilder json, String key, String value) {
        if (json.length() > 1) {
            json.append(',');
        }
        json.append(JSONObject.quote(key)).append(':').append(JSONObject.quote(value == null ? "" : value));
    }

    /** The JSON the module signs for a device-token request. */
    public byte[] buildEnrichPayload(int phase, int attempt, long elapsedRealtime, byte[] pendingResponse,
                                     String extjson, long now) {
        StringBuilder json = new StringBuilder(128).append('{');
        appendJson(json, "media_id", mediaId);
        json.append(",\"phase\":").append(phase);
        json.append(",\"attempt\":").append(attempt);
        json.append(",\"elapsed_realtime\":").append(elapsedRealtime);
        appendJson(json, "pending_response", pendingResponse == null ? ""
                : Base64.encodeToString(pendingResponse, Base64.NO_WRAP));
        appendJson(json, "extjson", extjson);
        json.append(",\"ts\":").append(now);
        appendJson(json, "attribution_flags", String.valueOf(attributionFlags));
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    public static final class Builder {
        public String mediaId;
        public String sdkVersion;
        public String buildId;
        public String oaid;
        public String oaidStatus;
        public String appInstallId;
        public String adnId;
        public String baseUrl;
        public String resolvePath;
        public String enrichPath;
        public String assetPath;
        public String moduleName;
        public boolean identityEnabled;
        public boolean resolveEnabled;
        public boolean enrichEnabled;
        public long attributionFlags;
    }

    /** Server-sent feature switches, a JSON object of booleans; a missing one uses the fallback. */
    public static final class RemoteSwitches {
        private final JSONObject json;

        public RemoteSwitches(JSONObject json) {
            this.json = json;
        }

        public boolean get(String key, boolean fallback) {
            if (json == null || !json.has(key)) {
                return fallback;
            }
            return json.optBoolean(key, fallback);
        }
    }
}

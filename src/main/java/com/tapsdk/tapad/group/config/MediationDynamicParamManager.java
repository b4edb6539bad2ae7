/*
 * Holds the SDK dynamic params (string key/value pairs plus a version) that config responses
 * carry. Accepted params are kept in memory and saved through SafeSP, so the next process starts
 * with them; their version is sent with config requests, and the device-level decision context is
 * built from them.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;

import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.storage.SafeSP;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediationDynamicParamManager {
    private static final String KEY_PARAMS = "sdk_dynamic_params";
    private static final String KEY_VERSION = "sdk_dynamic_params_version";

    private static volatile MediationDynamicParamManager instance;

    private volatile Map<String, String> params = Collections.emptyMap();
    private volatile long version = 0;
    private volatile SiriusDecisionContext deviceDecisionContext = SiriusDecisionContext.empty();

    private MediationDynamicParamManager() {
    }

    public static MediationDynamicParamManager getInstance() {
        if (instance == null) {
            synchronized (MediationDynamicParamManager.class) {
                if (instance == null) {
                    instance = new MediationDynamicParamManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the params saved by an earlier process; SafeSP must be initialised first. Saved params
     * that no longer form a valid decision context are ignored.
     */
    public synchronized void init(Context context) {
        Map<String, String> saved = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(SafeSP.getString(KEY_PARAMS, "{}"));
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                saved.put(key, object.optString(key, ""));
            }
        } catch (Exception e) {
            return;
        }
        long savedVersion;
        try {
            savedVersion = Long.parseLong(SafeSP.getString(KEY_VERSION, "0"));
        } catch (NumberFormatException e) {
            savedVersion = 0;
        }
        SiriusDecisionContext savedContext = SiriusDecisionContext.fromParams(new LinkedHashMap<>(saved));
        if (!savedContext.isValid()) {
            return;
        }
        params = Collections.unmodifiableMap(saved);
        version = savedVersion;
        deviceDecisionContext = savedContext;
    }

    /**
     * Replaces the held params with the response's when they form a valid decision context, and
     * saves them. Returns whether they were taken; rejected params leave the old ones in place.
     */
    public synchronized boolean applySdkParam(SdkCommon.SdkParam sdkParam) {
        if (sdkParam == null) {
            return false;
        }
        Map<String, String> newParams = new LinkedHashMap<>(sdkParam.getParamsMap());
        SiriusDecisionContext context = SiriusDecisionContext.fromParams(new LinkedHashMap<>(newParams));
        if (!context.isValid()) {
            return false;
        }
        params = Collections.unmodifiableMap(newParams);
        version = sdkParam.getVersion();
        deviceDecisionContext = context;
        SafeSP.putString(KEY_PARAMS, new JSONObject(newParams).toString());
        SafeSP.putString(KEY_VERSION, String.valueOf(version));
        return true;
    }

    /**
     * Unmodifiable; empty until params were loaded or applied.
     */
    public Map<String, String> getAllParams() {
        return params;
    }

    /**
     * The version of the held params, 0 when there are none.
     */
    public long getVersion() {
        return version;
    }

    public SiriusDecisionContext getDeviceDecisionContext() {
        return deviceDecisionContext;
    }
}

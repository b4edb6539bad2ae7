/*
 * A snapshot of the device fields the config and report requests carry, taken when newInstance
 * is called. The ADN device id handed out by the server is cached process-wide, so every snapshot
 * sees the latest one.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.model.OaidModel;
import com.tapsdk.tapad.group.utils.UserAgentStrategy;

import java.util.Locale;

public class DeviceInfo {
    /**
     * This field is static, so cacheAdnDid on any instance changes what getAdnDid and
     * toAdnDeviceProto return on every instance, snapshots made earlier included.
     */
    private static volatile String cachedAdnDid = "";

    private String androidId = "";
    private String imei = "";
    private String oaid = "";
    private int screenWidth;
    private int screenHeight;
    private String userAgent = "";

    public static DeviceInfo newInstance() {
        DeviceInfo info = new DeviceInfo();
        Context context = AppContextHolder.context;
        DirichletAdConfig adConfig = DirichletSdkImpl.getInstance().getDirichletAdConfig();
        // One try covers all three reads. An exception in an earlier read, such as a
        // SecurityException from getDeviceId, skips the later ones, so screen width and height
        // stay 0.
        try {
            if (context != null) {
                // The Android ID is also read when no config is stored yet. The IMEI below is read
                // only when a config exists and its controller allows phone state.
                if (adConfig == null || adConfig.mCustomController.isCanUseAndroidId()) {
                    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    info.androidId = id == null ? "" : id;
                }
                if (adConfig != null && adConfig.mCustomController.isCanUsePhoneState()) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String id = tm == null ? null : tm.getDeviceId();
                    info.imei = id == null ? "" : id;
                }
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                info.screenWidth = dm.widthPixels;
                info.screenHeight = dm.heightPixels;
            }
        } catch (Exception ignored) {
            // A missing permission or service leaves the field empty.
        }
        // OAID and user agent are read outside the try, so they are filled even when there is no
        // context or a device read failed.
        String oaid = OaidModel.getOaid();
        info.oaid = oaid == null ? "" : oaid;
        String ua = UserAgentStrategy.get().getSdkUA();
        info.userAgent = ua == null ? "" : ua;
        return info;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getAdnDid() {
        return cachedAdnDid;
    }

    public void cacheAdnDid(String adnDid) {
        // Null is stored as an empty string, so the proto setter in toAdnDeviceProto always gets a
        // non-null value.
        cachedAdnDid = adnDid == null ? "" : adnDid;
    }

    public SdkCommon.DeviceInfo toProto() {
        // The IMEI-free proto is built first and then copied into a builder to add the IMEI. When
        // phone state is not allowed, imei is empty and the field is set to "".
        return toProtoWithoutImei().toBuilder().setImei(imei).build();
    }

    public SdkCommon.DeviceInfo toProtoWithoutImei() {
        // OS version, brand, model and language are read each time a proto is built, not when
        // newInstance runs. The language is a BCP 47 tag such as "en-US".
        return SdkCommon.DeviceInfo.newBuilder()
                .setOsVersion(Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                .setBrand(Build.BRAND == null ? "" : Build.BRAND)
                .setModel(Build.MODEL == null ? "" : Build.MODEL)
                .setAndroidId(androidId)
                .setOaid(oaid)
                .setScreenWidth(screenWidth)
                .setScreenHeight(screenHeight)
                .setLanguage(Locale.getDefault().toLanguageTag())
                .setUserAgent(userAgent)
                .build();
    }

    public SdkCommon.AdnDevice toAdnDeviceProto() {
        return SdkCommon.AdnDevice.newBuilder().setAdnDid(cachedAdnDid).build();
    }
}

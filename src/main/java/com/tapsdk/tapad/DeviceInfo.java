/*
 * Device facts TapADN sends to its ad module. Reads the controller's permissions where the app
 * may restrict them; a value that cannot be read throws to the caller.
 */
package com.tapsdk.tapad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public final class DeviceInfo {
    public static final LocationManager locationManager = AppContextHolder.context == null
            ? null : (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);

    private DeviceInfo() {
    }

    /** "" when the app's controller forbids reading the Android id. */
    public static String getAndroidId(Context context, TapAdConfig adConfig) {
        if (adConfig != null && adConfig.mCustomController != null && !adConfig.mCustomController.isCanUseAndroidId()) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** "" when the package cannot be looked up. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getDeviceId();
    }
}

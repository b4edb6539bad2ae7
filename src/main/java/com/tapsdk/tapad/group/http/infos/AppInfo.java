/*
 * The host app's package name, label and version, read from the package manager when newInstance
 * is called.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.entities.SdkCommon;

/**
 * The strings start empty and versionCode starts at 0, so toProto always passes non-null strings
 * to the proto setters.
 */
public class AppInfo {
    private String packageName = "";
    private String appName = "";
    private String versionName = "";
    private long versionCode;

    public static AppInfo newInstance() {
        AppInfo info = new AppInfo();
        Context context = AppContextHolder.context;
        // Before the application context is set, an info with every field empty is returned.
        if (context == null) {
            return info;
        }
        // The fields are filled one after another. An exception part-way keeps those set before
        // it: if getPackageInfo throws, packageName and appName stay filled and the version fields
        // stay empty.
        try {
            info.packageName = context.getPackageName();
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            info.appName = label == null ? "" : label.toString();
            PackageInfo pi = context.getPackageManager().getPackageInfo(info.packageName, 0);
            info.versionName = pi.versionName == null ? "" : pi.versionName;
            // The int versionCode is widened to long here.
            info.versionCode = pi.versionCode;
        } catch (Exception ignored) {
            // Unknown package: the remaining fields stay empty.
        }
        return info;
    }

    public SdkCommon.AppInfo toProto() {
        return SdkCommon.AppInfo.newBuilder()
                .setPackageName(packageName)
                .setAppName(appName)
                .setVersionName(versionName)
                .setVersionCode(versionCode)
                .build();
    }
}

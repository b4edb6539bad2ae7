/*
 * Whether WeChat is installed, by package name.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;

public final class WeChatChecker {
    private WeChatChecker() {
    }

    /**
     * Looks the package up with flags 0. Only NameNotFoundException is read as "not installed";
     * any other exception reaches the caller.
     */
    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

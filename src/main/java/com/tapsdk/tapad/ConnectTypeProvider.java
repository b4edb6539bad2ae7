/*
 * The active connection as a number string: "0" none or unknown, "1" wifi, "2" cellular,
 * "3" ethernet.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns the active network's type into a one-character code, using "0" when there is no
 * connectivity service, no active network or no live connection.
 */
public final class ConnectTypeProvider {
    private ConnectTypeProvider() {
    }

    public static String getConnectType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "0";
        }
        // Types not listed here, such as VPN or Bluetooth, also give "0", so "0" does not tell
        // offline apart from an unlisted type.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "1";
            case ConnectivityManager.TYPE_MOBILE:
                return "2";
            case ConnectivityManager.TYPE_ETHERNET:
                return "3";
            default:
                return "0";
        }
    }
}

/*
 * The device OAID used in request and track ids. The SDK reads no OAID of its own: it takes the
 * one the app's privacy controller supplies, once at init, and keeps it for the process.
 */
package com.tapsdk.tapad.group.model;

import android.content.Context;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;

public class OaidModel {
    private static volatile String oaid = "";

    /**
     * Runs after the config is stored in DirichletSdkImpl. An empty or missing answer keeps the
     * previous OAID.
     */
    public static void prefetchAllOaids(Context context) {
        DirichletAdConfig config = DirichletSdkImpl.getInstance().getDirichletAdConfig();
        if (config == null || config.mCustomController == null) {
            return;
        }
        String devOaid = config.mCustomController.getDevOaid();
        if (devOaid != null && !devOaid.isEmpty()) {
            oaid = devOaid;
        }
    }

    /**
     * Empty until an OAID was supplied.
     */
    public static String getOaid() {
        return oaid;
    }
}

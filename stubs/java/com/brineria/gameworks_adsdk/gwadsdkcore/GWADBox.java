/*
 * Stand-in for the Gameworks ad host's device box: the OAID the host has read for the device. Here
 * the host's value is the system property "gameworks.oaid"; OAID is supported when it is set.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.text.TextUtils;

public class GWADBox {
    public static boolean supportOAID() {
        return !TextUtils.isEmpty(getOAID());
    }

    public static String getOAID() {
        return System.getProperty("gameworks.oaid", "");
    }
}

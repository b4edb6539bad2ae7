/*
 * The app's privacy answers: which device data the SDK and the ad networks may read. The app
 * overrides the methods it wants to restrict; by default every kind of access is allowed and no
 * OAID is supplied.
 */
package com.tapsdk.tapad.group;

public class DirichletAdCustomController {
    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    /**
     * Whether the list of installed apps may be read.
     */
    public boolean alist() {
        return true;
    }

    /**
     * The device OAID the app obtained itself; empty when it has none.
     */
    public String getDevOaid() {
        return "";
    }

    /**
     * The IMEI the app supplies when the SDK may not read phone state; empty when it has none.
     */
    public String getDevImei() {
        return "";
    }

    /**
     * The location the app supplies when the SDK may not read it; null when it has none.
     */
    public com.tapsdk.tapad.TapAdLocation getTapAdLocation() {
        return null;
    }
}

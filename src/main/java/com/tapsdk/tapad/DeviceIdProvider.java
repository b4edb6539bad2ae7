/*
 * The ad network's device id (adn id) that the ad module hands out; kept in SharedPreferences, ""
 * until one was set.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

public final class DeviceIdProvider {
    private final SharedPreferences prefs;

    private DeviceIdProvider(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tapad_device", Context.MODE_PRIVATE);
    }

    public static DeviceIdProvider get(Context context) {
        return new DeviceIdProvider(context);
    }

    public static DeviceIdProvider from(Context context) {
        return new DeviceIdProvider(context);
    }

    public String getId() {
        return prefs.getString("adn_did", "");
    }

    public String get() {
        return getId();
    }

    public void set(String id) {
        prefs.edit().putString("adn_did", id).apply();
    }
}

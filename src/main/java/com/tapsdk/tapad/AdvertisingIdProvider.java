/*
 * The app install id: a random UUID made on first use and kept in SharedPreferences until the app
 * data is cleared.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdProvider {
    private final SharedPreferences prefs;

    private AdvertisingIdProvider(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tapad_device", Context.MODE_PRIVATE);
    }

    public static AdvertisingIdProvider get(Context context) {
        return new AdvertisingIdProvider(context);
    }

    public static AdvertisingIdProvider from(Context context) {
        return new AdvertisingIdProvider(context);
    }

    public synchronized String getId() {
        String id = prefs.getString("app_install_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("app_install_id", id).apply();
        }
        return id;
    }

    public String get() {
        return getId();
    }
}

/*
 * The SDK's own SharedPreferences file, wrapped so that storage can never break the SDK: before
 * initialize, or when the platform throws, reads give the default and writes are dropped.
 */
package com.tapsdk.tapad.group.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class SafeSP {
    private static final String SP_NAME = "dirichlet_sdk_sp";
    private static volatile SharedPreferences sp;

    private SafeSP() {
    }

    /**
     * Opens the file through the application context; later calls reopen the same file.
     */
    public static void initialize(Context context) {
        try {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        } catch (Exception ignored) {
        }
    }

    public static String getString(String key, String defValue) {
        SharedPreferences prefs = sp;
        if (prefs == null) {
            return defValue;
        }
        try {
            return prefs.getString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = sp;
        if (prefs == null) {
            return;
        }
        try {
            prefs.edit().putString(key, value).apply();
        } catch (Exception ignored) {
        }
    }
}

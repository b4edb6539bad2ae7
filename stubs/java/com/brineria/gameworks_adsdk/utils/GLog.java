/*
 * Stand-in for the Gameworks ad host's logger (the host is not part of this project): writes each
 * message to android.util.Log under one tag.
 */
package com.brineria.gameworks_adsdk.utils;

public class GLog {
    public static final String TAG = "GameworksAD";

    public static void Log(String msg) {
        android.util.Log.d(TAG, msg);
    }
}

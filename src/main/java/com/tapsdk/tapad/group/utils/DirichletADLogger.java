/*
 * The SDK's log; debug lines are written only once debug logging was switched on.
 */
package com.tapsdk.tapad.group.utils;

import android.util.Log;

public class DirichletADLogger {
  private static final String TAG = "DirichletAD";
  private static volatile boolean isDebug = false;

  public static void setIsDebug(boolean debug) {
    isDebug = debug;
  }

  public static void d(String msg) {
    if (isDebug) {
      Log.d(TAG, msg);
    }
  }

  public static void e(String msg) {
    Log.e(TAG, msg);
  }
}

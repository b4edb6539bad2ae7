/*
 * Activity state checks.
 */
package com.tapsdk.tapad.group.utils;

import android.app.Activity;

public class ActivityUtil {
  /** True for a null activity or one that is finishing or destroyed. */
  public static boolean isActivityNotAlive(Activity activity) {
    return activity == null || activity.isFinishing() || activity.isDestroyed();
  }
}

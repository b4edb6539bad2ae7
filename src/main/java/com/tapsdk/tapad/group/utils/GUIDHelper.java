/*
 * A random id for this app installation, created on first use and kept in shared preferences.
 */
package com.tapsdk.tapad.group.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum GUIDHelper {
  INSTANCE;

  private static final String PREFS = "dirichlet_guid";
  private static final String KEY = "guid";
  private volatile String guid = "";

  public synchronized void init(Context context) {
    if (!guid.isEmpty() || context == null) {
      return;
    }
    SharedPreferences sp = context.getApplicationContext() != null
        ? context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String stored = sp.getString(KEY, "");
    if (stored == null || stored.isEmpty()) {
      stored = UUID.randomUUID().toString();
      sp.edit().putString(KEY, stored).apply();
    }
    guid = stored;
  }

  /** Empty until init ran. */
  public String getGUID() {
    return guid;
  }
}

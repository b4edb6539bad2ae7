/*
 * Follows whether the app's activities are in the foreground. Going to the background or coming
 * back is tracked, and pending status events are sent when the app leaves the foreground.
 */
package com.tapsdk.tapad.group.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;

public class ApplicationLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
  private static volatile ApplicationLifecycleMonitor instance;
  private boolean registered;
  private int startedCount;

  public static ApplicationLifecycleMonitor getInstance() {
    if (instance == null) {
      synchronized (ApplicationLifecycleMonitor.class) {
        if (instance == null) {
          instance = new ApplicationLifecycleMonitor();
        }
      }
    }
    return instance;
  }

  /** Registers with the Application once; a context that leads to no Application is ignored. */
  public synchronized void init(Context context) {
    if (registered || context == null) {
      return;
    }
    Context app = context.getApplicationContext();
    if (app instanceof Application) {
      ((Application) app).registerActivityLifecycleCallbacks(this);
      registered = true;
    }
  }

  private static void report(SdkStatusEvent event, Activity activity) {
    Map<String, Object> map = new HashMap<>();
    map.put("activity_name", activity.getClass().getName());
    TrackingManager.getInstance().reportStatusEvent(event, map);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    boolean cameForward;
    synchronized (this) {
      cameForward = startedCount++ == 0;
    }
    if (cameForward) {
      report(SdkStatusEvent.DIRICHLET_APP_FOREGROUND, activity);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    boolean wentBack;
    synchronized (this) {
      startedCount = Math.max(0, startedCount - 1);
      wentBack = startedCount == 0;
    }
    if (wentBack) {
      report(SdkStatusEvent.DIRICHLET_APP_BACKGROUND, activity);
      TrackingManager.getInstance().flush();
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Only started and stopped change what is followed here.
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Only started and stopped change what is followed here.
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // Only started and stopped change what is followed here.
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // Only started and stopped change what is followed here.
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    // No state is kept per activity.
  }
}

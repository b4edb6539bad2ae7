/*
 * A presentation of an ad instance in an activity, opened when the ad is presented there and
 * released through SurfaceSessionUtil.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class SurfaceSession {
    public final int handle;
    public final WeakReference<Activity> activityRef;
    public volatile boolean released;

    public SurfaceSession(int handle, Activity activity) {
        this.handle = handle;
        this.activityRef = new WeakReference<>(activity);
    }
}

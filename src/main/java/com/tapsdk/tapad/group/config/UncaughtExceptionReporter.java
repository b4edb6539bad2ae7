/*
 * Reports any throwable that escapes a thread as a thread pool exception status event, using the
 * same keys as the wrapper in DirichletThreadFactory.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.Arrays;
import java.util.HashMap;

public final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        HashMap<String, Object> params = new HashMap<>();
        // getMessage may return null, which HashMap stores as a null value.
        params.put("error_msg", e.getMessage());
        params.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
        params.put("thread_name", t.getName());
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_THREAD_POOL_EXCEPTION, params);
    }
}

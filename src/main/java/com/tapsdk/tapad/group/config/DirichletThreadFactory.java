/*
 * Creates non-daemon, normal-priority threads named tag_1, tag_2 and so on. Each runnable is
 * wrapped so that any Throwable is printed and reported as a thread pool exception status event
 * rather than ending the thread abruptly.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DirichletThreadFactory implements ThreadFactory {
    /**
     * Per-factory counter that starts at 1, so numbering restarts for each new factory.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String tag;

    public DirichletThreadFactory(String threadTag) {
        tag = threadTag;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Because Throwable is caught here, the uncaught handler set below only sees failures
        // thrown by this reporting code itself.
        Thread thread = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                e.printStackTrace();
                HashMap<String, Object> params = new HashMap<>();
                params.put("error_msg", e.getMessage());
                params.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
                params.put("thread_name", Thread.currentThread().getName());
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_THREAD_POOL_EXCEPTION, params);
            }
        }, tag + "_" + threadNumber.getAndIncrement());
        thread.setPriority(Thread.NORM_PRIORITY);
        // New threads inherit daemon status from their creator, so this forces them back to
        // non-daemon.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        thread.setUncaughtExceptionHandler(new UncaughtExceptionReporter());
        return thread;
    }
}

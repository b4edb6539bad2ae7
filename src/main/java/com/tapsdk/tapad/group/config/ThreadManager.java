/*
 * Runs work on two shared executors: a serial pool for ordered tasks and for results awaited with
 * a timeout, and a scheduled pool for fire-and-forget and delayed tasks. The delayed variant is
 * scheduled for its delay, so it holds no worker while it waits, and reports a status event when
 * the executor refuses the task.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadManager {
    /**
     * With at most one thread and an unbounded queue, tasks run one at a time in submission order
     * instead of being rejected.
     */
    private static final ExecutorService SINGLE = new ThreadPoolExecutor(0, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new DirichletThreadFactory("dirichlet_cmn_single"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    private static final ScheduledExecutorService UNLIMITED = Executors.newScheduledThreadPool(
            0, new DirichletThreadFactory("dirichlet_cmn_scheduled"));

    public static void asyncExecute(Runnable runnable) {
        UNLIMITED.execute(runnable);
    }

    public static void asyncExecute(final Runnable runnable, final long delay) {
        try {
            // The delay counts from submission, and the task holds no worker while it waits.
            UNLIMITED.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            // A rejected runnable never runs.
            Map<String, Object> reportFields = new HashMap<>();
            reportFields.put("error_msg", e.getMessage());
            reportFields.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
            reportFields.put("thread_name", Thread.currentThread().getName());
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_THREAD_POOL_EXCEPTION,
                    reportFields);
        }
    }

    public static void syncExecute(Runnable runnable) {
        SINGLE.execute(runnable);
    }

    public static <T> T syncExecuteWithResult(Callable<T> callable, long timeout, TimeUnit timeUnit)
            throws ExecutionException, TimeoutException {
        Future<T> future = SINGLE.submit(callable);
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // An interrupted wait retries for the time left and restores the interrupt
                    // flag on return. A timeout throws TimeoutException without cancelling the
                    // task, and a failure inside the callable surfaces as ExecutionException.
                    return future.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

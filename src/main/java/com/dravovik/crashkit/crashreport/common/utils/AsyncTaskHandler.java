package com.dravovik.crashkit.crashreport.common.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's one background executor: a single thread runs every task in order, delayed ones
 * when their time comes.
 */
public class AsyncTaskHandler {
    private static AsyncTaskHandler instance;

    private final ScheduledExecutorService executor;
    /** Error tasks posted and not yet handled. */
    private int numInWaitList = 0;
    /** Cloud UPLOAD_ERROR_MAX_WAIT_NUM; error tasks past it are refused. */
    private int maxNumInWaitList = 1000;

    private AsyncTaskHandler() {
        // One thread means tasks never overlap and start in submit order. Daemon, so the thread
        // does not keep the JVM alive.
        executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CrashKitAsync");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Created on first use. Synchronized so concurrent first calls share one executor.
     */
    public static synchronized AsyncTaskHandler getInstance() {
        if (instance == null) {
            instance = new AsyncTaskHandler();
        }
        return instance;
    }

    /**
     * False when the executor refuses the task.
     */
    public boolean postANormalTask(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    /**
     * Runs the task after delayMs; a delay of 0 or less runs it as soon as the thread is free.
     */
    public boolean postANormalTaskDelay(Runnable task, long delayMs) {
        try {
            executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    /**
     * Posts an error-handling task and counts it in the wait list; refused while the list is
     * full. The task calls decrementNumInWaitList when it is done.
     */
    public boolean postAUploadErrorTask(Runnable task) {
        // Check and increment under one lock, so two callers cannot both take the last free slot.
        synchronized (this) {
            if (numInWaitList >= maxNumInWaitList) {
                ELog.warn("[AsyncTaskHandler] wait list is full (%d), task dropped", numInWaitList);
                return false;
            }
            numInWaitList++;
        }
        // Give the slot back when the executor refuses, or the count would never drop for that
        // task.
        if (!postANormalTask(task)) {
            decrementNumInWaitList();
            return false;
        }
        return true;
    }

    public synchronized void decrementNumInWaitList() {
        // Floored at zero, so an extra decrement cannot push the count negative.
        if (numInWaitList > 0) {
            numInWaitList--;
        }
    }

    public synchronized void setMaxNumInWaitList(int max) {
        // Not range-checked and not applied to tasks already counted. A value at or below the
        // current count refuses new tasks until enough finish; 0 or less refuses all.
        maxNumInWaitList = max;
    }
}

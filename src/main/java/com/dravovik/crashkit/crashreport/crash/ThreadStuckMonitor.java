/*
 * Watches a native thread for being stuck: it keeps capturing the thread's stack and reports the
 * thread only if every capture hashes the same as the first one. reportStuck registers the thread
 * id in activeMonitors and runs monitorTask on a pooled worker thread. monitorTask removes the id
 * again on every exit path, so the same thread can be monitored again later. The shared
 * NativeBridge is only set by getInstance, so getInstance must run before any monitoring starts.
 */
package com.dravovik.crashkit.crashreport.crash;

import com.dravovik.crashkit.crashreport.CrashReport;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

// description: monitor thread state
public class ThreadStuckMonitor {
    private static ThreadStuckMonitor instance;
    private static NativeBridge nativeBridge;

    /**
     * Keyed by thread id; an entry exists only while a monitor for that thread is running, which
     * stops the same thread being watched twice at once.
     */
    private final ConcurrentHashMap<Integer, Integer> activeMonitors = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private String calculateHash(String content) {
        if (content == null || content.isEmpty()) return "0";
        return Integer.toHexString(content.hashCode());
    }

    private void cleanUp(int threadId) {
        activeMonitors.remove(threadId);
    }

    public static synchronized ThreadStuckMonitor getInstance() {
        if (instance == null) {
            instance = new ThreadStuckMonitor();
            nativeBridge = NativeBridge.getInstance();
        }
        return instance;
    }

    /**
     * With maxChecks 5 the pre-increment loop re-captures 4 times (counts 1 to 4); with maxChecks
     * 1 or less it re-captures nothing and reports at once.
     */
    private void monitorTask(int tid, final int maxChecks, final long intervalMillis,
                             String type, String subType, String name, int process, String message) {

        // An empty or missing first capture ends the monitor without a report, because there is no
        // baseline to compare against.
        String initialStack = nativeBridge.getThreadStackTrace(tid);
        if (initialStack == null || initialStack.isEmpty()) {
            // cannot get stack information
            cleanUp(tid);
            return;
        }
        String initialHash = calculateHash(initialStack);
        ELog.debug("[monitorTask]tid = " + tid + ", initialStack = " + initialStack);
        ELog.debug("[monitorTask]tid = " + tid + ", initialHash = " + initialHash);
        AtomicInteger checkCount = new AtomicInteger(0);
        long lastCheckDuration = 0L;
        while (checkCount.incrementAndGet() < maxChecks) {
            try {
                // Subtracts the time the previous capture took, so a 1000 ms interval with a 200
                // ms capture sleeps 800 ms; a capture longer than the interval sleeps 0 ms.
                Thread.sleep(Math.max(0, intervalMillis - lastCheckDuration));
            } catch (InterruptedException e) {
                cleanUp(tid);
                Thread.currentThread().interrupt();
                return;
            }

            long startCheckTime = System.currentTimeMillis();
            String currentStack = nativeBridge.getThreadStackTrace(tid);
            // A failed capture hashes to "0", so it ends monitoring whenever the initial hash is
            // not also "0".
            String currentHash = calculateHash(currentStack);
            lastCheckDuration = System.currentTimeMillis() - startCheckTime;

            ELog.debug("[monitorTask]tid = " + tid + ", currentStack = " + currentStack);
            ELog.debug("[monitorTask]tid = " + tid + ", currentHash = " + currentHash);
            if (!currentHash.equals(initialHash)) {
                cleanUp(tid);
                return;
            }
        }

        // Reached only when no capture differed from the first, so the first stack is the one
        // reported.
        CrashReport.postException2(14,  type, subType, initialStack, name, process, message);
        cleanUp(tid);
    }

    public void reportStuck(final int tid, final int maxChecks, final long intervalMillis,
                               final String type, final String subType, final String name, final int process, final String message) {
        // putIfAbsent is atomic, so two concurrent calls for the same tid cannot both start a
        // monitor.
        if (activeMonitors.putIfAbsent(tid, tid) != null) {
            // tid already exists in activeMonitors, indicating this thread is being monitored, return directly
            ELog.error("[monitorTask]tid = " + tid + " already monitoring");
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public final void run() {
                // Pooled threads are reused, so the name is set again on every run.
                Thread.currentThread().setName("stuckMonitor-" + tid);
                monitorTask(tid, maxChecks, intervalMillis, type, subType, name, process, message);
            }
        });
    }
}

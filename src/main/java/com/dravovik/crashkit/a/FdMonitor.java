package com.dravovik.crashkit.a;

import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

/**
 * The fd monitor: this process's open file descriptors, read from /proc/self.
 */
public class FdMonitor {
    private static final String FD_DIR = "/proc/self/fd";
    private static Thread monitor;

    private static String[] listFds() {
        String[] fds = new File(FD_DIR).list();
        // list() gives null when the directory cannot be read. The count is then 0, so a positive
        // limit is never reached.
        return fds == null ? new String[0] : fds;
    }

    /**
     * The open fds as text: the count, then one "fd -> target" line each.
     */
    public static String describeOpenFds() {
        String[] fds = listFds();
        StringBuilder sb = new StringBuilder();
        sb.append("fd count: ").append(fds.length).append("\n");
        for (String fd : fds) {
            String target;
            try {
                // An fd that closes between the listing and this read throws, and its target is
                // shown as "unknown".
                target = Files.readSymbolicLink(new File(FD_DIR, fd).toPath()).toString();
            } catch (Throwable t) {
                target = "unknown";
            }
            sb.append(fd).append(" -> ").append(target).append("\n");
        }
        return sb.toString();
    }

    /**
     * The soft "Max open files" of this process from /proc/self/limits, or -1.
     */
    private static int getProcessFdLimit() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/limits"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Max open files")) {
                    // For a line such as "Max open files  1024  4096  files", parts[0] is "1024".
                    // "unlimited" fails parseInt, so the method returns -1.
                    String[] parts = line.substring("Max open files".length()).trim().split("\\s+");
                    return Integer.parseInt(parts[0]);
                }
            }
        } catch (Throwable t) {
            ELog.warn(t);
        }
        return -1;
    }

    private static int getSoftLimit(int softLimit, boolean fdLimit) {
        if (fdLimit) {
            int processLimit = getProcessFdLimit();
            // The process limit replaces softLimit only when it is positive and lower. A result of
            // -1 keeps softLimit.
            if (processLimit > 0 && processLimit < softLimit) {
                return processLimit;
            }
        }
        return softLimit;
    }

    /**
     * True when the open-fd count has reached softLimit (with fdLimit, the process limit when that
     * is lower).
     */
    public static boolean isOverSoftLimit(int restoreSoftLimit, int softLimit, boolean fdLimit) {
        int count = listFds().length;
        int limit = getSoftLimit(softLimit, fdLimit);
        ELog.debug("[fd] open fd count %d, soft limit %d", count, limit);
        // Reaching the limit counts as over, not just exceeding it.
        return count >= limit;
    }

    /**
     * Starts the monitor: every FD_MONITOR_INTERVAL seconds it checks the count and posts one
     * FD_Report (type 12) once it reaches the soft limit, then waits for it to fall below
     * restoreSoftLimit before it may post again. fdLimit non-zero also applies the process limit.
     * The monitor stops while FD_MONITOR_INTERVAL is not positive.
     */
    public static synchronized void start(final int restoreSoftLimit, final int softLimit, final int fdLimit) {
        // monitor stays non-null until the thread clears it after its loop ends.
        if (monitor != null) {
            ELog.warn("[fd] monitor already started");
            return;
        }
        monitor = new Thread("crashKitFdMonitor") {
            @Override
            public void run() {
                boolean armed = true;
                int interval;
                // The interval is re-read on every pass, so a change to the strategy takes effect
                // after the current sleep.
                while ((interval = CcStrategy.FD_MONITOR_INTERVAL.getValue()) > 0) {
                    try {
                        int count = listFds().length;
                        int limit = getSoftLimit(softLimit, fdLimit != 0);
                        // For example, with softLimit 900 and restoreSoftLimit 800, one report is
                        // posted at 900. The next one comes only after the count has dropped below
                        // 800 and then reached the limit again.
                        if (armed && count >= limit) {
                            armed = false;
                            ExtraCrashManager.postCrash(Thread.currentThread(), 12, "FD_Report",
                                    "open fd count " + count + " reached soft limit " + limit, "",
                                    null, CcStrategy.FD_MONITOR_DUMP_TYPE.getValue(), null, null);
                        } else if (!armed && count < restoreSoftLimit) {
                            armed = true;
                        }
                    } catch (Throwable t) {
                        ELog.error(t);
                    }
                    Utils.sleep(interval * 1000L);
                }
                ELog.warn("[fd] monitor stopped, FD_MONITOR_INTERVAL is %d", CcStrategy.FD_MONITOR_INTERVAL.getValue());
                // The field is cleared under the same lock that start takes, so a later start can
                // launch a new monitor.
                synchronized (FdMonitor.class) {
                    monitor = null;
                }
            }
        };
        monitor.setDaemon(true);
        monitor.start();
    }
}

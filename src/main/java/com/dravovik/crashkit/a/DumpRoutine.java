/*
 * Samples memory on a background thread, keeps the recent samples on disk for the next launch, and
 * watches the battery. start builds one daemon thread. Each tick takes an instant memory stat,
 * files it in a ring slot chosen from the tick number, drops slots older than maxInfoAge seconds
 * and rewrites the mem_info file with the rest as JSON. Every batteryInterval-th tick it reads the
 * sticky battery broadcast; on the first tick past a limit it posts a BatteryDump and may then end
 * the process.
 */
package com.dravovik.crashkit.a;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;

import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.MemStatMgr;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dump routine: samples memory every checkInterval ms into a ring and keeps the ring in this
 * launch's mmkvlite_log_uncatched_<launchTime>_mem_info.mmkv (MmapHandler reads it back next
 * launch); every batteryInterval samples it checks the battery and posts a DUMP (type 11) once the
 * temperature (°C) or the charge level (%) goes past its maximum.
 */
public class DumpRoutine {
    /**
     * Set by the first accepted start and never cleared, so later starts only log a warning, even
     * after the thread has ended.
     */
    private static Thread routine;

    public static synchronized void start(final Context context, final int maxBatteryTemperature, final int batteryInterval,
                                      final long maxBatterySOC, final long checkInterval, final int maxInfoAge,
                                      final boolean isTerminate, final String terminateMessage) {
        if (routine != null) {
            ELog.warn("[dump] routine already started");
            return;
        }
        // Zero would divide by zero in the tick computation and a negative value would make sleep
        // throw. Such a call leaves routine null, so a later call can still start.
        if (checkInterval <= 0) {
            ELog.error("[dump] invalid check interval %d", checkInterval);
            return;
        }
        ComInfoManager comInfo = ComInfoManager.getCommonInfo(context);
        // One file per launch in the SDK root directory, named after this launch's start time.
        final String memInfoPath = comInfo.getRootBaseDir() + "/mmkvlite_log_uncatched_"
                + comInfo.getAppLaunchTime() + "_mem_info.mmkv";
        routine = new Thread("crashKitDump") {
            @Override
            public void run() {
                // The ring size comes from the cc strategy and is at least 1, so the modulo below
                // stays valid.
                int size = Math.max(1, CcStrategy.DUMP_MEMORY_INFO_MAX_COUNT.getValue());
                List<MemStatMgr.MemStat> ring = new ArrayList<>(size);
                // The time of the sample in each slot; 0 marks an empty slot.
                long[] sampleTimes = new long[size];
                for (int i = 0; i < size; i++) {
                    ring.add(new MemStatMgr.MemStat());
                }
                MemStatMgr.stringBuilder = new StringBuilder();
                boolean batteryReported = false;
                long count = 0;
                while (true) {
                    try {
                        long now = System.currentTimeMillis();
                        // The tick counts checkInterval units, e.g. 12345678 ms with a 1000 ms
                        // interval gives tick 12345; with a ring of 10 its time lands in slot 5.
                        long tick = now / checkInterval;
                        MemStatMgr.getInstantMemStatInByte();
                        MemStatMgr.addMemStat(ring, tick);
                        sampleTimes[(int) (tick % size)] = now;

                        // only samples younger than maxInfoAge seconds are kept
                        List<MemStatMgr.MemStat> kept = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            if (sampleTimes[i] == 0) {
                                continue;
                            }
                            // maxInfoAge is in seconds: with 60, a slot sampled 61000 ms ago is
                            // replaced by a fresh MemStat and marked empty.
                            if (now - sampleTimes[i] > maxInfoAge * 1000L) {
                                ring.set(i, new MemStatMgr.MemStat());
                                sampleTimes[i] = 0;
                            } else {
                                kept.add(ring.get(i));
                            }
                        }
                        // Overwrites the file on each tick, so it holds only the samples kept on
                        // the latest tick.
                        write(memInfoPath, MemStatMgr.toJson(kept));

                        count++;
                        // count is raised before the test, so with batteryInterval 5 the battery
                        // is read on ticks 5, 10, 15 and so on. A value of 0 or less turns the
                        // check off.
                        if (batteryInterval > 0 && count % batteryInterval == 0) {
                            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED
                            // intent without registering anything.
                            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                            if (battery != null) {
                                // The extra is in tenths of a degree: 372 becomes 37.2.
                                float temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
                                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                                // Charge as a percentage, e.g. level 45 of scale 50 gives 90; a
                                // non-positive scale uses the raw level.
                                long soc = scale > 0 ? level * 100L / scale : level;
                                boolean over = temperature > maxBatteryTemperature || soc > maxBatterySOC;
                                // Posts once per excursion. batteryReported stays set while either
                                // value is over and clears only when both are back within their
                                // maxima.
                                if (over && !batteryReported) {
                                    batteryReported = true;
                                    postBatteryDump(temperature, soc, maxBatteryTemperature, maxBatterySOC,
                                            isTerminate, terminateMessage);
                                } else if (!over) {
                                    batteryReported = false;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        ELog.error(t);
                    }
                    try {
                        Thread.sleep(checkInterval);
                    } catch (InterruptedException e) {
                        return; // interrupted: the routine ends
                    }
                }
            }
        };
        routine.setDaemon(true);
        routine.start();
        ELog.info("[dump] routine started, every %d ms, memory info in %s", checkInterval, memInfoPath);
    }

    /**
     * Truncates and rewrites the file using the platform default charset; failures are logged, not
     * thrown.
     */
    private static void write(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes());
        } catch (Throwable t) {
            ELog.error(t);
        }
    }

    private static void postBatteryDump(float temperature, long soc, int maxTemperature, long maxSoc,
                                        boolean isTerminate, final String terminateMessage) {
        String message = "battery temperature " + temperature + " (max " + maxTemperature + "), level "
                + soc + "% (max " + maxSoc + "%)";
        StringBuilder stack = new StringBuilder();
        // Records the main thread's stack, not the dump thread's.
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            stack.append(element.toString()).append("\n");
        }
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("battery_temperature", String.valueOf(temperature));
        extraInfo.put("battery_soc", String.valueOf(soc));
        ELog.warn("[dump] %s", message);
        // Posted as type 11 with the two battery values as extra info and dump type 0.
        ExtraCrashManager.postCrash(Thread.currentThread(), 11, "BatteryDump", message, stack.toString(),
                extraInfo, 0, null, null);
        if (isTerminate) {
            // Queued behind the report, so it is stored before the process ends.
            AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
                @Override
                public void run() {
                    CLog.error("[dump] %s", terminateMessage);
                    Process.killProcess(Process.myPid());
                }
            });
        }
    }
}

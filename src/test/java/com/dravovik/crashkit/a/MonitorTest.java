/*
 * Drives CrashManager's fd-count monitor and its periodic dump routine against a local
 * CrashServerStub that records uploaded requests. Each test starts the server, starts the SDK with
 * a strategy map, calls SdkTestSupport.drain, then provokes a condition and waits for CMD_CRASH
 * uploads. The fd test raises this process's descriptor count by holding FileInputStreams open on
 * one probe file, and lowers it by closing them. The dump test posts a sticky battery broadcast
 * and polls the memory-info file the routine writes. It then simulates a new process to check that
 * this file is read back and deleted.
 */
package com.dravovik.crashkit.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.mmap.MmapHandler;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The fd monitor (FdMonitor) and the dump routine (DumpRoutine), through CrashManager. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * 100 extra descriptors take the count well past soft (base + 50), and closing them brings it
     * back below restore (base + 25).
     */
    private static final int EXTRA_FDS = 100;

    /**
     * Counts the entries of /proc/self/fd, one per descriptor this process holds, so the result
     * depends on a procfs being present.
     */
    private static int openFds() {
        return new File("/proc/self/fd").list().length;
    }

    /**
     * Each stream opens its own descriptor on the same file. The caller owns the list and must
     * pass it to closeAll, or the descriptors stay open.
     */
    private static List<Closeable> openExtraFds(File file) throws Exception {
        List<Closeable> opened = new ArrayList<>();
        for (int i = 0; i < EXTRA_FDS; i++) {
            opened.add(new FileInputStream(file));
        }
        return opened;
    }

    private static void closeAll(List<Closeable> opened) throws Exception {
        for (Closeable c : opened) {
            c.close();
        }
    }

    @Test
    public void fdCountCheckAndMonitor() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Map<String, String> strategy = new HashMap<>();
            // An interval of 1 keeps monitor rounds short, so the 2.5 s waits below span the
            // rounds their comments count on.
            strategy.put("AOS_KEY_FD_MONITOR_INTERVAL", "1");
            SdkTestSupport.start(server, strategy);
            SdkTestSupport.drain();
            CrashManager crashManager = CrashManager.getInstance();
            File probe = new File(SdkTestSupport.app().getCacheDir(), "fdprobe.txt");
            Files.write(probe.toPath(), new byte[]{1});

            // base is sampled after start and drain, so descriptors the SDK opened during startup
            // are already counted in it.
            int base = openFds();
            // Wide margins: the SDK's and the stand-in's own sockets and files come and go meanwhile.
            int soft = base + 50;
            int restore = base + 25;
            // The count already exceeds base - 10, so checkFdCount returns true for that limit. It
            // has not reached soft, so the second call returns false.
            assertTrue(crashManager.checkFdCount(0, base - 10, false));
            assertFalse(crashManager.checkFdCount(0, soft, true));

            // Arms the monitor. As the rest of this test checks, it reports when the count passes
            // soft and reports again only after the count has fallen below restore.
            crashManager.startMonitorFdCount(restore, soft, 0);
            List<Closeable> opened = openExtraFds(probe);
            assertTrue(crashManager.checkFdCount(0, soft, false));
            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
            assertEquals(1, got.size());
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            // The report is identified by type 12 and exception type FD_Report. Its text holds the
            // count line and a listing that names the probe file the extra streams hold.
            assertEquals(12, d.getType());
            assertEquals("FD_Report", d.getExceptionType());
            assertTrue(d.getCrashInfos(), d.getCrashInfos().contains("fd count: "));
            assertTrue(d.getCrashInfos(), d.getCrashInfos().contains(probe.getName()));

            // Still past the limit over two more rounds: no second report.
            assertEquals(1, server.awaitRequests(UploadManager.CMD_CRASH, 2, 2500).size());
            // Below the restore limit the monitor re-arms but reports nothing.
            closeAll(opened);
            // Closing the 100 streams brings the count back to about base, under restore, and
            // still only one report exists.
            assertEquals(1, server.awaitRequests(UploadManager.CMD_CRASH, 2, 2500).size());
            // Crossing soft again after re-arming yields the second report. The finally block
            // closes these streams whatever the assertion does.
            opened = openExtraFds(probe);
            try {
                assertEquals(2, server.awaitRequests(UploadManager.CMD_CRASH, 2, 10000).size());
            } finally {
                closeAll(opened);
            }
        }
    }

    @Test
    public void dumpRoutineMemoryInfoAndBattery() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Map<String, String> strategy = new HashMap<>();
            strategy.put("B29", "1");
            SdkTestSupport.start(server, strategy);
            SdkTestSupport.drain();
            // Sent sticky, so any receiver the routine registers later for ACTION_BATTERY_CHANGED
            // still gets this intent at once.
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
            battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 520); // 52.0 °C
            battery.putExtra(BatteryManager.EXTRA_LEVEL, 40);
            battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
            SdkTestSupport.app().sendStickyBroadcast(battery);

            ComInfoManager comInfo = ComInfoManager.getInstance();
            // The file name is built from the root dir and the app launch time, so the path is
            // known before the routine runs.
            File memInfo = new File(comInfo.getRootBaseDir(),
                    "mmkvlite_log_uncatched_" + comInfo.getAppLaunchTime() + "_mem_info.mmkv");
            CrashManager.getInstance().startDumpRoutine(SdkTestSupport.app(), 45, 1, 100, 100, 60, false, "");

            // Over the temperature limit: one DUMP report.
            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
            assertEquals(1, got.size());
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            // The report has type 11. Its message shows the temperature as 52.0, from the extra
            // 520 given in tenths of a degree.
            assertEquals(11, d.getType());
            assertTrue(d.getExceptionMsg(), d.getExceptionMsg().contains("52.0"));

            // Polls every 50 ms for up to 10 s until the file parses as a JSON array of two or
            // more samples; an empty file is skipped.
            long deadline = System.currentTimeMillis() + 10000;
            JSONArray json = null;
            while (System.currentTimeMillis() < deadline) {
                if (memInfo.length() > 0) {
                    json = new JSONArray(new String(Files.readAllBytes(memInfo.toPath())));
                    if (json.length() >= 2) {
                        break;
                    }
                }
                Thread.sleep(50);
            }
            assertTrue("memory info never written", json != null && json.length() >= 2);
            // Only the first sample carries the header fields (SDK version, device id, launch
            // time); the second has no M25.
            JSONObject first = json.getJSONObject(0);
            assertEquals(comInfo.getSdkVersion(), first.getString("M25"));
            assertEquals(comInfo.getDeviceId(), first.getString("M01"));
            assertEquals(comInfo.getAppLaunchTime(), first.getLong("M08"));
            assertTrue(first.getLong("M14") > 0);
            assertTrue(first.getLong("M24") > 0);
            assertFalse(json.getJSONObject(1).has("M25"));
            assertEquals(1, server.awaitRequests(UploadManager.CMD_CRASH, 2, 500).size());

            // The next launch reads the last launch's memory info back (only with B29 on).
            Thread routine = (Thread) SdkTestSupport.staticField(DumpRoutine.class, "routine");
            // The routine's thread is read from DumpRoutine's static field before newProcess,
            // which is expected to end it within the 10 s join.
            SdkTestSupport.newProcess();
            routine.join(10000);
            assertFalse(routine.isAlive());
            byte[] written = Files.readAllBytes(memInfo.toPath());
            // getCommonInfo rebuilds the info for the new launch. The loader returns null until
            // IS_OPEN_UPLOAD_MMAP is set, and after that it returns the file's exact bytes.
            ComInfoManager.getCommonInfo(SdkTestSupport.app());
            MmapHandler mmap = MmapHandler.getInstance(SdkTestSupport.app());
            assertNull(mmap.loadUnCaughtMmkvliteFromFile());
            CcStrategy.IS_OPEN_UPLOAD_MMAP.setValue(true);
            assertArrayEquals(written, mmap.loadUnCaughtMmkvliteFromFile());
            // Deleting the records removes the file, after which the loader returns null again.
            mmap.deleteUncatchedMemoryRecords();
            assertFalse(memInfo.exists());
            assertNull(mmap.loadUnCaughtMmkvliteFromFile());
        }
    }
}

/*
 * Drives the native crash library through NativeTestHelper and checks what the next launch sends
 * to a local CrashServerStub. A crash writes a native_crash_record_N.txt under the SDK root
 * directory. Calling SdkTestSupport.start again acts as the next launch: it uploads the record as
 * type 2 and deletes it. The crashed launch's key/values, user log and mmkvlite unwind log go out
 * with it. Other tests cover the trace file attached to a posted error, and the type 9 OOM report
 * built from the memory files of a launch that ended with nothing caught.
 */
package com.dravovik.crashkit.crashreport.crash.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.CrashKitLog;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Native crash records with what the crashed launch kept, native stack traces on posted errors,
 * and the suspected OOM of the last launch with its memory records, through the native-library
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest {

    /** Waits until a report of this type has arrived; null when none came. */
    private static SightPkg.CrashDetail awaitType(CrashServerStub server, int type) throws Exception {
        // Returns the oldest report of the type, or null once 10 s pass with none, so callers can
        // assert with their own message.
        List<SightPkg.CrashDetail> found = awaitOfType(server, type, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Lists the direct files of dir whose whole name matches regex, since String.matches anchors
     * both ends. A missing dir makes listFiles return null, giving an empty list.
     */
    private static List<File> files(String dir, String regex) {
        List<File> found = new ArrayList<>();
        File[] all = new File(dir).listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.getName().matches(regex)) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    /**
     * Matches whole record names such as native_crash_record_3.txt; a name with extra text before
     * or after does not match.
     */
    private static final String RECORDS = "native_crash_record_\\d+\\.txt";

    @Test
    public void nativeCrashRecordIsReportedNextLaunchAndDeleted() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            String dir = ComInfoManager.getInstance().getRootBaseDir();
            // Read before the restart, because the report sent later must carry the crashed
            // launch's time.
            long crashedLaunch = ComInfoManager.getInstance().launchTime;
            NativeTestHelper.getInstance().testNativeCrash();
            // testNativeCrash returns normally here, leaving exactly one record file.
            assertEquals(1, files(dir, RECORDS).size());

            // next launch: the start reports the record as a native crash and deletes it
            SdkTestSupport.start(server, new HashMap<String, String>());
            // Native crashes arrive as type 2: the exception type is the signal name, and the
            // message adds the code and fault address.
            SightPkg.CrashDetail d = awaitType(server, 2);
            assertNotNull("no native crash report", d);
            assertEquals("SIGSEGV", d.getExceptionType());
            assertEquals("SIGSEGV(SEGV_MAPERR)@0x0", d.getExceptionMsg());
            assertEquals(crashedLaunch, d.getLaunchTime());
            // The crash ran on the test thread, so the report names it, followed by "(".
            assertTrue(d.getThreadName(), d.getThreadName().startsWith(Thread.currentThread().getName() + "("));
            assertTrue(d.getExceptionStack().contains("nativeCrashRecordIsReportedNextLaunchAndDeleted"));
            // Several drains before the directory check, so the queued upload and deletion have
            // run.
            SdkTestSupport.drain();
            SdkTestSupport.drain();
            SdkTestSupport.drain();
            assertTrue(files(dir, RECORDS).isEmpty());
            // a launch that ended in a native crash is no suspected OOM
            for (SightPkg.CrashDetail c : SdkTestSupport.crashes(server)) {
                assertFalse("OOM reported after a native crash", c.getType() == 9);
            }

            // with the native monitor closed the test crash leaves nothing
            CrashManager.getInstance().closeNativeMonitor();
            NativeTestHelper.getInstance().testNativeCrash();
            assertTrue(files(dir, RECORDS).isEmpty());
            CrashManager.getInstance().uploadNativeRecordCrash();
            SdkTestSupport.drain();
            assertEquals(1, server.awaitRequests(UploadManager.CMD_CRASH, 2, 500).size());
        }
    }

    /** Reports of this type received, oldest first, once there are at least count of them (or 10 s passed). */
    private static List<SightPkg.CrashDetail> awaitOfType(CrashServerStub server, int type, int count) throws Exception {
        // Sleeps before the first check, so it always waits at least 20 ms. On timeout it returns
        // what it found, possibly fewer than count, and callers assert the size.
        long deadline = System.currentTimeMillis() + 10000;
        List<SightPkg.CrashDetail> found = new ArrayList<>();
        while (found.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            found.clear();
            for (SightPkg.CrashDetail c : SdkTestSupport.crashes(server)) {
                if (c.getType() == type) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    /** The library's other test crashes, each with the signal it raises, each reported at the next launch. */
    @Test
    public void everyTestCrashIsReportedNextLaunchOnItsThread() throws Exception {
        // Pairs of NativeTestHelper method name and expected message; the SIGABRT(SI_TKILL) cases
        // carry no fault address.
        String[][] tests = {
                {"testInlineCrash", "SIGSEGV(SEGV_MAPERR)@0x0"},
                {"testLogcatCrash", "SIGSEGV(SEGV_MAPERR)@0x0"},
                {"testLogcatStatCrash", "SIGSEGV(SEGV_MAPERR)@0x0"},
                {"testMalloc1GNativeCrash", "SIGABRT(SI_TKILL)"},
                {"testMmkvliteCrash", "SIGSEGV(SEGV_MAPERR)@0x0"},
                {"testNativeOomCrash", "SIGABRT(SI_TKILL)"},
                {"testRegistSignalHandlerCrash", "SIGSEGV(SEGV_MAPERR)@0x0"},
                {"testThreadNameCrash", "SIGSEGV(SEGV_MAPERR)@0x0"}};
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            String dir = ComInfoManager.getInstance().getRootBaseDir();
            for (int i = 0; i < tests.length; i++) {
                String test = tests[i][0];
                // Each method is called by reflection from its name in tests.
                NativeTestHelper.class.getMethod(test).invoke(NativeTestHelper.getInstance());
                long deadline = System.currentTimeMillis() + 10000;
                // Waits up to 10 s for the record file before relaunching, in case it is written
                // after the call returns.
                while (files(dir, RECORDS).isEmpty() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
                SdkTestSupport.start(server, new HashMap<String, String>());
                // Reports pile up across rounds, so round i expects i + 1 reports of type 2 and
                // checks the newest, reports.get(i).
                List<SightPkg.CrashDetail> reports = awaitOfType(server, 2, i + 1);
                SdkTestSupport.drain();
                assertEquals(test, i + 1, reports.size());
                SightPkg.CrashDetail d = reports.get(i);
                assertEquals(test, tests[i][1], d.getExceptionMsg());
                // Only testThreadNameCrash crashes on its own thread, Thread-testThreadNameCrash;
                // the rest crash on the test thread.
                String thread = test.equals("testThreadNameCrash") ? "Thread-testThreadNameCrash" : Thread.currentThread().getName();
                assertTrue(d.getThreadName(), d.getThreadName().startsWith(thread + "("));
                // The stack must name the method without its trailing Crash; for example,
                // testInlineCrash gives "testInline(".
                assertTrue(test, d.getExceptionStack().contains(test.substring(0, test.length() - "Crash".length()) + "("));
            }
        }
    }

    /** The unwind log the library keeps in mmkvlite on a crash is sent at the next launch with B29 on. */
    @Test
    public void mmkvliteTestCrashSendsUnwindLogNextLaunch() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Map<String, String> strategy = new HashMap<>();
            strategy.put("B29", "1");
            SdkTestSupport.start(server, strategy);
            String dir = ComInfoManager.getInstance().getRootBaseDir();
            // The unwind log is named with the crashing launch's time, so its path is known before
            // the crash.
            File unwind = new File(dir, "mmkvlite_log_unwind_" + ComInfoManager.getInstance().launchTime + ".mmkv");
            NativeTestHelper.getInstance().testMmkvliteCrash();
            assertTrue(unwind.length() > 0);

            SdkTestSupport.start(server, strategy);
            assertNotNull("no native crash report", awaitType(server, 2));
            // The unwind log arrives as a separate type 11 report beside the type 2 crash.
            SightPkg.CrashDetail dump = awaitType(server, 11);
            assertNotNull("no mmkvlite report", dump);
            assertEquals("MmkvliteUnwind", dump.getExceptionType());
            assertTrue(dump.getExceptionStack().contains("mmkvliteTestCrashSendsUnwindLogNextLaunch"));
            SdkTestSupport.drain();
            // Deleted once sent.
            assertFalse(unwind.exists());
        }
    }

    /**
     * The user key/values, test flags and (with ENABLE_LOG_IN_NATIVE on) user-log lines of the
     * launch that crashed go out with its report at the next launch.
     */
    @Test
    public void nativeReportCarriesKeyValuesAndLogOfCrashedLaunch() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            ComInfoManager.getInstance().putUserKeyValue("level", "3");
            ComInfoManager.getInstance().putUserKeyValue("temp", "x");
            // A removed key must not appear in the crashed launch's report.
            ComInfoManager.getInstance().removeUserKey("temp");
            CrashKitLog.i("game", "entered level 3");
            // The flags true, false and true become the user key/values TestFlagOne, TestFlagTwo
            // and TestFlagThree.
            NativeTestHelper.getInstance().testNativeCrash(true, false, true);

            Map<String, String> logOff = new HashMap<>();
            logOff.put("AOS_KEY_ENABLE_LOG_IN_NATIVE", "0");
            // The relaunch turns ENABLE_LOG_IN_NATIVE off from here on; the report of the crashed
            // launch still carries the log written while it was on.
            SdkTestSupport.start(server, logOff);
            SightPkg.CrashDetail d = awaitType(server, 2);
            assertNotNull("no native crash report", d);
            Map<String, String> kv = new HashMap<>();
            kv.put("TestFlagOne", "true");
            kv.put("TestFlagTwo", "false");
            kv.put("TestFlagThree", "true");
            kv.put("level", "3");
            // Exactly these four entries: level plus the three flags, with temp gone.
            assertEquals(kv, d.getUserKeyValueMap());
            // Only the tail is compared, since each line starts with a prefix before "I/game:".
            assertTrue(userLog(d), userLog(d).endsWith(" I/game: entered level 3\n"));
            SdkTestSupport.drain();

            // with the switch off no line reaches the library
            CrashKitLog.i("game", "kept in Java only");
            ComInfoManager.getInstance().putUserKeyValue("level", "4");
            // Clearing after the put leaves no key/values, so the second report's map is empty.
            ComInfoManager.getInstance().clearUserKeyValue();
            NativeTestHelper.getInstance().testNativeCrash();
            SdkTestSupport.start(server, new HashMap<String, String>());
            // The second type 2 report, get(1), is the one from this crash.
            SightPkg.CrashDetail second = awaitOfType(server, 2, 2).get(1);
            assertTrue(second.getUserLog().isEmpty());
            assertTrue(second.getUserKeyValueMap().isEmpty());
        }
    }

    private static String userLog(SightPkg.CrashDetail d) throws Exception {
        // The user log is a zip whose first entry must be crashkitlog.txt; readAllBytes reads that
        // entry to its end, and it is decoded as UTF-8.
        try (ZipInputStream in = new ZipInputStream(d.getUserLog().newInput())) {
            assertEquals("crashkitlog.txt", in.getNextEntry().getName());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void postedErrorCarriesGeneratedStackTrace() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            ExtraCrashManager.postCrash(Thread.currentThread(), 4, "UnityException", "boom",
                    "at Game.Update()\n", new HashMap<String, String>(), 4, null, null);
            SightPkg.CrashDetail d = awaitType(server, 4);
            assertNotNull("no error report", d);
            assertEquals("UnityException", d.getExceptionType());
            // A posted type 4 error is expected to carry exactly one generated stack trace file.
            assertEquals(1, d.getFilesCount());
            // The only key of the files map is the file's name.
            String name = d.getFilesMap().keySet().iterator().next();
            assertTrue(name, name.matches("CrashKit_StackTrace_\\d+\\.txt"));
            String trace = d.getFilesMap().get(name).toString(StandardCharsets.UTF_8);
            // Each thread's trace is headed by "[Thread " and its id.
            assertTrue(trace.contains("[Thread " + Thread.currentThread().getId() + "] "));
            assertTrue(trace.contains("postedErrorCarriesGeneratedStackTrace"));
            // the maps the library wrote beside it, first line dropped, lines indented
            assertTrue(d.getCrashInfos(), d.getCrashInfos().contains("System SO infos:\n  "));
            assertFalse(d.getCrashInfos().contains("maps of pid"));
        }
    }

    @Test
    public void suspectedOomOfLastLaunchIsReportedWithMemoryRecords() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Map<String, String> strategy = new HashMap<>();
            strategy.put("B29", "1");
            strategy.put("AOS_KEY_OOM_LOGGER_ENABLE", "1");
            SdkTestSupport.start(server, strategy);
            ComInfoManager comInfo = ComInfoManager.getInstance();
            comInfo.putUserKeyValue("scene", "boss");
            CrashKitLog.w("game", "memory is low");
            String dir = comInfo.getRootBaseDir();
            long firstLaunch = comInfo.launchTime;
            // the dump routine keeps this launch's memory info; a trim callback writes the memory record
            CrashManager.getInstance().startDumpRoutine(SdkTestSupport.app(), 100, 0, 100, 3600000L, 3600, false, "");
            // The mem_info file for this launch is written after startDumpRoutine returns, hence
            // the poll below.
            File memInfo = new File(dir, "mmkvlite_log_uncatched_" + firstLaunch + "_mem_info.mmkv");
            long deadline = System.currentTimeMillis() + 10000;
            while (memInfo.length() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(memInfo.length() > 0);
            // The critical trim callback writes memory_<launchTime>.txt before returning, so it is
            // checked at once.
            SdkTestSupport.app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
            File memory = new File(dir, "memory_" + firstLaunch + ".txt");
            assertTrue(memory.isFile());

            // next launch: the last one ended in the foreground with nothing caught
            SdkTestSupport.start(server, strategy);
            // The OOM report is type 9, and its message starts with the trim level passed above.
            SightPkg.CrashDetail oom = awaitType(server, 9);
            assertNotNull("no OOM report", oom);
            assertEquals("OOM", oom.getExceptionType());
            assertTrue(oom.getExceptionMsg(), oom.getExceptionMsg().startsWith(
                    "level=" + ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL + ", totalRam="));
            assertTrue(oom.getUserDatasOrThrow("mem_info").length() > 0);
            // the key/values and user log of the launch that ran out of memory
            assertEquals("boss", oom.getUserKeyValueOrThrow("scene"));
            // The report flags with "1" that it carries the user log.
            assertEquals("1", oom.getUserDatasOrThrow("com.crashkit.crashKit.oomHasLog"));
            assertTrue(userLog(oom), userLog(oom).endsWith(" W/game: memory is low\n"));
            SdkTestSupport.drain();
            // Both memory files of the reported launch are deleted after the upload.
            assertFalse(memory.exists());
            assertFalse(memInfo.exists());

            // one OOM report a launch
            CrashManager.getInstance().uploadOomRecordCrash();
            CrashManager.getInstance().uploadOomMmkvliteRecordCrash();
            CrashManager.getInstance().uploadMmkvliteRecordCrash();
            SdkTestSupport.drain();
            SdkTestSupport.drain();
            int oomCount = 0;
            for (SightPkg.CrashDetail c : SdkTestSupport.crashes(server)) {
                oomCount += c.getType() == 9 ? 1 : 0;
            }
            assertEquals(1, oomCount);
        }
    }
}

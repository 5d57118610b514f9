/*
 * Posts errors through ExtraCrashManager and ThreadStuckMonitor, then checks what a local
 * CrashServerStub receives. The errors are typed errors, jank reports and stuck-thread reports.
 * Each test starts the SDK with a strategy map built by strategy() and posts with post, postJank
 * or reportStuck. It then polls the stub with await until the expected reports arrive or TIMEOUT
 * passes. sent groups received reports by exception type; post and postJank set that type to the
 * name they are given, so names serve as lookup keys. endProcess ends the simulated process after
 * each test.
 */
package com.dravovik.crashkit.crashreport.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.CrashKitLog;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Errors the app (or the SDK) posts besides Java crashes: script and engine errors, jank, stuck
 * threads; and the strategy rules that drop or merge them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraCrashTest {
    /**
     * Upper bound in milliseconds for every polling loop here; await fails its assertion once it
     * is passed.
     */
    private static final long TIMEOUT = 10000;

    @After
    public void endProcess() throws Exception {
        SdkTestSupport.newProcess();
    }

    /**
     * Builds a map from alternating key and value arguments; for example, strategy("A", "1", "B",
     * "2") gives {A=1, B=2}. An odd count throws ArrayIndexOutOfBoundsException at the last key,
     * and a repeated key keeps its last value.
     */
    private static Map<String, String> strategy(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Message, stack and JSON user data all derive from name and type, so checks can rebuild them;
     * for example, type 5 with "Err5" gives user data {"key_Err5":"v5"}. The stack holds a
     * newline.
     */
    private static void post(int type, String name) {
        ExtraCrashManager.postCrash2(Thread.currentThread(), type, name, name + " message",
                name + " line 1\n  at " + name + ".lua:7", "{\"key_" + name + "\":\"v" + type + "\"}", 0, null);
    }

    /**
     * Posts type 0 with fixed user data fps=12; switches is the bit mask the jank test varies to
     * choose which extra parts go with the report.
     */
    private static void postJank(String name, int switches) {
        ExtraCrashManager.postJank(Thread.currentThread(), 0, name, name + " content", name + " stack",
                "{\"fps\":\"12\"}", switches, null);
    }

    /** Every report the server got, by error name, in arrival order. */
    private static Map<String, List<SightPkg.CrashDetail>> sent(CrashServerStub server) {
        Map<String, List<SightPkg.CrashDetail>> out = new HashMap<>();
        // The key is the exception type, which post and postJank set to the name they pass; each
        // list keeps the order SdkTestSupport.crashes returns.
        for (SightPkg.CrashDetail d : SdkTestSupport.crashes(server)) {
            out.computeIfAbsent(d.getExceptionType(), k -> new ArrayList<>()).add(d);
        }
        return out;
    }

    /** Waits until count reports with this name have arrived; returns them. */
    private static List<SightPkg.CrashDetail> await(CrashServerStub server, String name, int count) throws Exception {
        // Polls every 20 ms and rebuilds sent from everything the stub holds each round, so the
        // returned list can hold more than count entries.
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            List<SightPkg.CrashDetail> got = sent(server).getOrDefault(name, new ArrayList<>());
            if (got.size() >= count) {
                return got;
            }
            // Once the deadline passes this fails with a message such as "Err6: 0 of 1" instead of
            // looping forever.
            assertTrue(name + ": " + got.size() + " of " + count, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void scriptEngineAndCustomErrorsReachTheServer() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            // types and stored are paired by index: each type should be stored unchanged except 8,
            // which the server receives as 5.
            int[] types = {6, 5, 8, 4, 101};
            int[] stored = {6, 5, 5, 4, 101};
            // All errors are posted before any wait, so they may arrive in any order; each is then
            // looked up by its own name.
            for (int type : types) {
                post(type, "Err" + type);
            }
            for (int i = 0; i < types.length; i++) {
                String name = "Err" + types[i];
                SightPkg.CrashDetail d = await(server, name, 1).get(0);
                assertEquals(name, stored[i], d.getType());
                assertEquals(name + " message", d.getExceptionMsg());
                assertEquals(name + " line 1\n  at " + name + ".lua:7", d.getExceptionStack());
                assertEquals("v" + types[i], d.getUserDatasMap().get("key_" + name));
            }
        }
    }

    @Test
    public void disabledUnknownThrottledAndSampledErrorsAreNotSent() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            // Disables types 6 and 4 and turns on frequency control; of the four posts below only
            // FirstJs is expected on the server, with 6 disabled, 111 unknown and 101 held back by
            // the throttle.
            SdkTestSupport.start(server, strategy("AOS_KEY_UPLOAD_ERROR_DISABLE_TYPE", "6;4",
                    "AOS_KEY_ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL", "1"));
            post(6, "DisabledLua");
            post(111, "UnknownType");
            post(5, "FirstJs");
            post(101, "TooSoon");
            // The jank report is posted last and awaited as a marker; once it has arrived the
            // earlier posts are taken to have been handled.
            postJank("Marker", 0);
            await(server, "Marker", 1);
            assertEquals(1, await(server, "FirstJs", 1).size());
            // Exactly two names arrived: FirstJs and Marker.
            assertEquals(2, sent(server).size());

            // A new start whose strategy names only the drop threshold; at 10000 the type 6 post
            // below is expected to be sampled out while the marker jank still arrives.
            SdkTestSupport.start(server, strategy("AOS_KEY_UPLOAD_ERROR_DROP_THRESHOLD", "10000"));
            post(6, "SampledOut");
            postJank("Marker2", 0);
            await(server, "Marker2", 1);
            assertFalse("sampled-out error was sent", sent(server).containsKey("SampledOut"));
        }
    }

    @Test
    public void repeatedStackIsSentOnceAndItsCountIsFlushed() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            // The start runs the flush every UPLOAD_ERROR_MAP_FLUSH_INTERVAL s as known before the
            // server answers (5 at a first launch); a second, faster flush loop:
            ExtraCrashManager.flushMergeMapPeriodically(1);
            // Same type and name, hence the same stack, posted twice: the first goes out with
            // merged count 0. The second is held and sent by a flush with merged count 1.
            post(6, "Repeated");
            post(6, "Repeated");
            List<SightPkg.CrashDetail> got = await(server, "Repeated", 2);
            assertEquals(0, got.get(0).getMergedCount());
            assertEquals(1, got.get(1).getMergedCount());
            assertEquals(got.get(0).getExceptionStack(), got.get(1).getExceptionStack());
            assertEquals(6, got.get(1).getType());
        }
    }

    @Test
    public void jankCarriesOnlyThePartsItsSwitchesName() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            // The bits as the assertions read them: 4 attaches user key/values, 2 the user log,
            // and 32 all thread stacks. LogJank uses 2 | 32 = 34.
            ComInfoManager.getInstance().putUserKeyValue("room", "lobby");
            CrashKitLog.i("game", "entered lobby");
            postJank("KvJank", 4);
            postJank("LogJank", 2 | 32);

            SightPkg.CrashDetail kv = await(server, "KvJank", 1).get(0);
            // postJank passes type 0, yet the report arrives as type 13.
            assertEquals(13, kv.getType());
            assertEquals("KvJank content", kv.getExceptionMsg());
            assertEquals("KvJank stack", kv.getExceptionStack());
            assertEquals("12", kv.getUserDatasMap().get("fps"));
            assertEquals("lobby", kv.getUserKeyValueMap().get("room"));
            assertTrue("user log without switch 2", kv.getUserLog().isEmpty());
            assertTrue("thread stacks without switch 32", kv.getAllThreadStacksMap().isEmpty());

            SightPkg.CrashDetail log = await(server, "LogJank", 1).get(0);
            assertEquals(13, log.getType());
            assertTrue("user kv without switch 4", log.getUserKeyValueMap().isEmpty());
            assertFalse(log.getUserLog().isEmpty());
            assertFalse(log.getAllThreadStacksMap().isEmpty());
        }
    }

    /** Goes one frame deeper every few ms, so no two samples of its stack are alike. */
    private static void descend(AtomicBoolean stop) throws InterruptedException {
        if (!stop.get()) {
            Thread.sleep(5);
            descend(stop);
        }
    }

    @Test
    public void threadThatStaysPutIsReportedStuck() throws Exception {
        // The stuck thread parks in CountDownLatch.await until release counts down in the finally
        // block, so every sample of its stack is the same and shows that frame.
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicBoolean stop = new AtomicBoolean();
        Thread stuck = new Thread(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }, "stuck-thread");
        Thread moving = new Thread(() -> {
            try {
                descend(stop);
            } catch (InterruptedException ignored) {
            }
        }, "moving-thread");
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            stuck.start();
            moving.start();
            ThreadStuckMonitor monitor = ThreadStuckMonitor.getInstance();
            // The monitor's private activeMonitors map, read by reflection, shows when the watch
            // of a thread has ended.
            Map<?, ?> watched = (Map<?, ?>) SdkTestSupport.field(monitor, "activeMonitors");

            int movingTid = (int) moving.getId();
            // The moving thread's stack changes between samples, so this watch should end with no
            // report. The loop below waits for its entry to leave activeMonitors before the stuck
            // thread is watched.
            monitor.reportStuck(movingTid, 3, 100, "MovingStuck", "sub", "moving", 1, "moved");
            long deadline = System.currentTimeMillis() + TIMEOUT;
            while (watched.containsKey(movingTid)) {
                assertTrue("watch of the moving thread never ended", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            monitor.reportStuck((int) stuck.getId(), 3, 100, "MainStuck", "sub", "game", 2, "no progress");

            SightPkg.CrashDetail d = await(server, "MainStuck", 1).get(0);
            // Type 14, with subType, name and process taken from the reportStuck arguments;
            // process 2 is sent as the string "2".
            assertEquals(14, d.getType());
            assertEquals("no progress", d.getExceptionMsg());
            // The stack is the watched thread's, not the caller's, so it shows the latch wait.
            assertTrue(d.getExceptionStack(), d.getExceptionStack().contains("CountDownLatch.await"));
            assertEquals("sub", d.getUserDatasMap().get("subType"));
            assertEquals("game", d.getUserDatasMap().get("name"));
            assertEquals("2", d.getUserDatasMap().get("process"));
            assertFalse("a thread that moved was reported", sent(server).containsKey("MovingStuck"));

            // an interval shorter than a stack capture: each compare starts at once
            monitor.reportStuck((int) stuck.getId(), 20, 0, "QuickStuck", "sub", "game", 2, "no progress");
            assertEquals(14, await(server, "QuickStuck", 1).get(0).getType());
        } finally {
            // Runs even when an assertion fails, letting both helper threads finish so they do not
            // outlive the test.
            release.countDown();
            stop.set(true);
        }
    }
}

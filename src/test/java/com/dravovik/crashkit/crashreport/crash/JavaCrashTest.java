/*
 * Crashes Java threads and posts caught throwables against a local CrashServerStub. It checks the
 * uploaded CrashDetail, the crash store in CrashManager and the handler chain. The local start
 * installs a Recorder as the default uncaught handler before CrashReport.initCrashReport, so each
 * crash can be seen passing on to the app's handler. crashThread throws from a fresh thread and
 * joins it; waitFor polls a Condition every 20 ms until TIMEOUT. The stored-crash test uses two
 * starts to act as two launches.
 */
package com.dravovik.crashkit.crashreport.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravovik.crashkit.CrashKitStrategy;
import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.CrashReport;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Java crashes and caught exceptions, from the app's thread to the crash server.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {
    /**
     * Milliseconds allowed for joins, server waits and waitFor.
     */
    private static final long TIMEOUT = 10000;

    /** The handler the app had before the SDK started. */
    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        /**
         * CopyOnWriteArrayList, because crashing threads add while the test thread reads.
         */
        final List<Throwable> caught = new CopyOnWriteArrayList<>();

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            caught.add(e);
        }
    }

    @After
    public void endProcess() throws Exception {
        SdkTestSupport.newProcess();
    }

    /** SdkTestSupport.start, with the app's own default handler installed before the SDK starts. */
    private static void start(CrashServerStub server, CrashKitStrategy.CrashHandleCallback callback, Thread.UncaughtExceptionHandler previous)
            throws Exception {
        // Resets first, so the app's handler is in place before initCrashReport runs, as an app's
        // would be.
        SdkTestSupport.newProcess();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // The stub will answer with an empty strategy map.
        server.setStrategy(new HashMap<String, String>());
        CrashKitStrategy settings = new CrashKitStrategy();
        settings.setServerUrl(server.url());
        settings.setCrashHandleCallback(callback);
        CrashReport.initCrashReport(SdkTestSupport.app(), SdkTestSupport.APP_ID, true, settings);
        // Returns only once a strategy from the stub is held, so no test posts before the SDK is
        // configured.
        waitFor(() -> StrategyManager.getInstance().hasStrategy());
    }

    private static Throwable crashThread(String name, final RuntimeException ex) throws InterruptedException {
        // The thread's only action is to throw ex, so it ends through the uncaught handler chain.
        // Joining with TIMEOUT and checking isAlive shows it did not hang in a handler. The return
        // value lets callers compare identity.
        Thread t = new Thread(() -> {
            throw ex;
        }, name);
        t.start();
        t.join(TIMEOUT);
        assertFalse(t.isAlive());
        return ex;
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        // The condition is checked before each sleep, so one already true returns at once; after
        // TIMEOUT ms the assertion fails.
        while (!condition.met()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void uncaughtExceptionIsReportedRemovedAndPassedOn() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Recorder previous = new Recorder();
            // The callback adds user data keyed "cb_type_" plus the crash type, valued with the
            // name; for this crash that gives cb_type_0 = java.lang.IllegalStateException.
            start(server, (type, name, msg, stack) -> Collections.singletonMap("cb_type_" + type, name), previous);
            ComInfoManager.getInstance().putUserKeyValue("level", "7");
            ComInfoManager.setUserId("player-1");

            Throwable ex = crashThread("game-thread", new IllegalStateException("uncaught boom"));

            // The app's own handler got exactly this throwable, once.
            assertEquals(Collections.singletonList(ex), previous.caught);
            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, TIMEOUT);
            assertEquals(SdkTestSupport.APP_ID, got.get(0).getProdId());
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            assertEquals(0, d.getType());
            assertEquals("java.lang.IllegalStateException", d.getExceptionType());
            assertEquals("uncaught boom", d.getExceptionMsg());
            assertTrue(d.getExceptionStack(), d.getExceptionStack().contains("JavaCrashTest"));
            assertTrue(d.getThreadName(), d.getThreadName().startsWith("game-thread("));
            assertEquals("player-1", d.getUserId());
            assertEquals("7", d.getUserKeyValueMap().get("level"));
            assertEquals("java.lang.IllegalStateException", d.getUserDatasMap().get("cb_type_0"));
            // After a successful upload the stored crash is removed, so the count falls to 0.
            waitFor(() -> CrashManager.getInstance().countCrash() == 0);
        }
    }

    @Test
    public void crashTheServerMissedStaysStoredAndIsSeenAtNextLaunch() throws Exception {
        String uuid;
        try (CrashServerStub down = CrashServerStub.start()) {
            start(down, null, new Recorder());
            // Closing the stub before the crash makes the upload fail, so the report has to stay
            // in the crash store.
            down.close();
            crashThread("render-thread", new IllegalStateException("while offline"));
            assertEquals("stored after a failed upload", 1, CrashManager.getInstance().countCrash());
            // The stored report's uuid, kept to match against what the next launch sees and sends.
            uuid = CrashManager.getInstance().crashHandler.loadCrashDetailList().get(0).uuid;
        }
        try (CrashServerStub server = CrashServerStub.start()) {
            // This second start plays the next launch: it sees the stored crash as the last
            // process's exit and resends it as a retry.
            SdkTestSupport.start(server, new HashMap<String, String>());
            assertTrue(CrashManager.getInstance().isLastProcessCrashed());
            assertEquals(uuid, CrashManager.getInstance().getLastExitExpuid());
            server.awaitRequests(UploadManager.CMD_CRASH, 1, TIMEOUT);
            SightPkg.CrashDetail d = SdkTestSupport.crashes(server).get(0);
            assertEquals(uuid, d.getUuid());
            assertEquals(0, d.getType());
            assertEquals("while offline", d.getExceptionMsg());
            assertTrue("sent by the retry of stored reports", d.getIsRetry());
            waitFor(() -> CrashManager.getInstance().countCrash() == 0);
        }
    }

    @Test
    public void caughtThrowableIsType1AndClearsUserData() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            ComInfoManager.getInstance().putUserKeyValue("scene", "shop");

            // The extra note is appended to the message after a newline, giving "caught
            // boom\nextra note".
            CrashManager.getInstance().postJavaThrowable(Thread.currentThread(), new IllegalArgumentException("caught boom"),
                    false, "extra note", null, true);

            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, TIMEOUT);
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            assertEquals(1, d.getType());
            assertEquals("java.lang.IllegalArgumentException", d.getExceptionType());
            assertEquals("caught boom\nextra note", d.getExceptionMsg());
            assertEquals("shop", d.getUserKeyValueMap().get("scene"));
            // Only once the queued work has drained are the user key/values gone;
            // getCopyOfUserKeyValue then returns null, not an empty map.
            SdkTestSupport.drain();
            assertNull(ComInfoManager.getInstance().getCopyOfUserKeyValue());
        }
    }

    @Test
    public void closedJavaMonitorPassesCrashesOnWithoutReport() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Recorder previous = new Recorder();
            start(server, null, previous);

            // While the monitor is closed, the crash still reaches the app's handler but makes no
            // report; reopening restores reporting, so the stub should get exactly one crash.
            CrashManager.getInstance().closeJavaMonitor();
            Throwable unreported = crashThread("closed-thread", new IllegalStateException("monitor closed"));
            CrashManager.getInstance().startJavaMonitor();
            Throwable reported = crashThread("open-thread", new IllegalStateException("monitor open"));

            assertEquals(2, previous.caught.size());
            assertSame(unreported, previous.caught.get(0));
            assertSame(reported, previous.caught.get(1));
            server.awaitRequests(UploadManager.CMD_CRASH, 1, TIMEOUT);
            List<SightPkg.CrashDetail> all = SdkTestSupport.crashes(server);
            assertEquals(1, all.size());
            assertEquals("monitor open", all.get(0).getExceptionMsg());
        }
    }
}

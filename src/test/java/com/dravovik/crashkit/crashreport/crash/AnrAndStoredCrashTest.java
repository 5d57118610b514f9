package com.dravovik.crashkit.crashreport.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Process;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.crash.anr.AnrHandler;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * ANR reports (custom, engine watchdog, false alarm, left from an earlier launch) and the upload of
 * stored reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrAndStoredCrashTest {

    private static Map<String, String> strategy(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Holds the SDK's single background thread until the latch is counted down. */
    private static CountDownLatch blockExecutor() {
        final CountDownLatch release = new CountDownLatch(1);
        AsyncTaskHandler.getInstance().postANormalTask(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    private static CrashDetailBean storedReport(int type, long time) {
        CrashDetailBean bean = new CrashDetailBean();
        bean.uuid = UUID.randomUUID().toString();
        bean.type = type;
        bean.exceptionTime = time;
        bean.exceptionType = "java.lang.IllegalStateException";
        bean.exceptionMsg = "stored " + time;
        bean.exceptionStack = "at a.b.C.d(C.java:1)\n";
        CrashManager.getInstance().crashHandler.saveCrash(bean);
        return bean;
    }

    private static void awaitCount(int expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (CrashManager.getInstance().countCrash() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, CrashManager.getInstance().countCrash());
    }

    @Test
    public void customAnrSendsMainThreadStack() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy());
            final Context context = SdkTestSupport.app();
            final boolean[] result = new boolean[1];
            // A watchdog reports from its own thread while the main thread is stuck (here: in join).
            Thread watchdog = new Thread(() -> result[0] = AnrHandler.getInstance().processCustomAnr(context), "watchdog");
            watchdog.start();
            watchdog.join(10000);
            assertTrue(result[0]);

            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
            assertFalse(got.isEmpty());
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            assertEquals(3, d.getType());
            assertEquals("ANR_EXCEPTION", d.getExceptionType());
            assertEquals("main(1)", d.getThreadName());
            assertTrue(d.getExceptionStack(), d.getExceptionStack().contains("customAnrSendsMainThreadStack"));
            assertEquals(d.getExceptionStack().substring(0, d.getExceptionStack().indexOf('\n')), d.getExceptionAddr());
        }
    }

    @Test
    public void anrWithoutSystemStateIsDropped() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy("AOS_KEY_ANR_PROCESS_STATE_WAIT_TIME", "1"));
            final Context context = SdkTestSupport.app();
            final boolean[] result = {true};
            Thread signal = new Thread(() -> result[0] = AnrHandler.getInstance().processAnr(context, 0), "anr-signal");
            signal.start();
            // the record is stored before the wait for the system's ANR state...
            long deadline = System.currentTimeMillis() + 10000;
            boolean stored = false;
            while (signal.isAlive() && !stored && System.currentTimeMillis() < deadline) {
                stored = CrashManager.getInstance().countCrash() == 1;
                Thread.sleep(10);
            }
            signal.join(10000);
            assertTrue("the ANR record was never stored", stored);
            // ...and removed when none comes
            assertFalse(result[0]);
            assertFalse(AnrHandler.getInstance().isProcessingAnr());
            assertEquals(0, CrashManager.getInstance().countCrash());
            SdkTestSupport.drain();
            assertTrue(server.awaitRequests(UploadManager.CMD_CRASH, 1, 500).isEmpty());
        }
    }

    /** Robolectric's ActivityManager, with this process not responding. */
    @Implements(ActivityManager.class)
    public static class ShadowNotRespondingActivityManager extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            info.pid = Process.myPid();
            info.processName = SdkTestSupport.app().getPackageName();
            info.shortMsg = "Input dispatching timed out";
            info.longMsg = "ANR in " + info.processName;
            return Collections.singletonList(info);
        }
    }

    @Test
    @Config(shadows = ShadowNotRespondingActivityManager.class)
    public void engineWatchdogAnrSendsEngineMainThreadStack() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy());
            CountDownLatch release = new CountDownLatch(1);
            Thread engine = new Thread(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }, "UnityMain");
            engine.start();
            AnrHandler.setEngineMainThread((int) engine.getId(), "UnityMain");
            AnrHandler.getInstance().processEngineAnr(1);

            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
            release.countDown();
            assertFalse(got.isEmpty());
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            assertEquals(3, d.getType());
            assertEquals("Unity Watchdog;", d.getAnrMechanism());
            assertEquals("UnityMain(" + engine.getId() + ")", d.getThreadName());
            assertTrue(d.getExceptionStack(), d.getExceptionStack().contains("CountDownLatch.await"));
            assertEquals("Input dispatching timed out", d.getExceptionMsg());
        }
    }

    @Test
    public void checkShouldUploadAnrRules() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy("AOS_KEY_ANR_EXIT_INFO_TIME_DELTA", "10"));
            CrashDetailBean anr = new CrashDetailBean();
            anr.type = 3;
            anr.exceptionTime = 1_700_000_000_000L;
            long t = anr.exceptionTime;
            int anrReason = ApplicationExitInfo.REASON_ANR;
            int crashReason = ApplicationExitInfo.REASON_CRASH;

            assertTrue(AnrHandler.checkShouldUploadAnr(anr, exit(t + 10000, anrReason)));
            assertTrue(AnrHandler.checkShouldUploadAnr(anr, exit(t - 10000, anrReason)));
            assertFalse(AnrHandler.checkShouldUploadAnr(anr, exit(t + 10001, anrReason)));
            assertFalse(AnrHandler.checkShouldUploadAnr(anr, exit(t - 10001, anrReason)));
            assertFalse(AnrHandler.checkShouldUploadAnr(anr, exit(t, crashReason)));
            assertFalse(AnrHandler.checkShouldUploadAnr(anr, new JSONObject()));

            // Unity watchdog ANRs skip the reason unless the reason check is on
            anr.anrMechanism = "Unity Watchdog;";
            assertTrue(AnrHandler.checkShouldUploadAnr(anr, exit(t, crashReason)));
            assertFalse(AnrHandler.checkShouldUploadAnr(anr, exit(t + 20000, crashReason)));
            CcStrategy.ENABLE_UNITY_ANR_REASON_CHECK.setValue(true);
            assertFalse(AnrHandler.checkShouldUploadAnr(anr, exit(t, crashReason)));
            assertTrue(AnrHandler.checkShouldUploadAnr(anr, exit(t, anrReason)));
        }
    }

    private static JSONObject exit(long time, int reason) throws Exception {
        return new JSONObject().put("M23", time).put("M20", reason);
    }

    @Test
    public void anrLeftByLastLaunchIsKeptOrDroppedAtUpload() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            Map<String, String> strategy = strategy("AOS_KEY_ANR_EXIT_INFO_TIME_DELTA", "10");
            SdkTestSupport.start(server, strategy);
            CountDownLatch release = blockExecutor();
            long now = System.currentTimeMillis();
            CrashDetailBean matching = storedReport(3, now);
            CrashDetailBean stale = storedReport(3, now - 60000);
            String processName = ComInfoManager.getInstance().processName;
            release.countDown();

            // the system recorded an ANR exit of that process 2 s after the first record
            ActivityManager am = (ActivityManager) SdkTestSupport.app().getSystemService(Context.ACTIVITY_SERVICE);
            ShadowActivityManager shadowAm = Shadow.extract(am);
            shadowAm.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName(processName).setPid(4242).setReason(ApplicationExitInfo.REASON_ANR)
                    .setTimestamp(now + 2000).build());

            // next launch: the start's upload of stored reports checks both against the exit info
            SdkTestSupport.start(server, strategy);
            awaitCount(0);
            SightPkg.CrashDetail sent = null;
            for (SightPkg.CrashDetail c : SdkTestSupport.crashes(server)) {
                assertFalse("the stale ANR was sent", stale.uuid.equals(c.getUuid()));
                if (matching.uuid.equals(c.getUuid())) {
                    sent = c;
                }
            }
            assertTrue("the matching ANR was not sent", sent != null);
            assertTrue(sent.getIsRetry());
            JSONObject exitInfo = new JSONObject(sent.getAnrMessagesOrThrow("last_exit_info"));
            assertEquals(ApplicationExitInfo.REASON_ANR, exitInfo.getInt("M20"));
            assertTrue(OomInfoManager.lastAnr);
        }
    }

    @Test
    public void storedReportsAreCountedEncodedAndSentTwentyARun() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy());
            CrashManager manager = CrashManager.getInstance();
            CountDownLatch release = blockExecutor();
            long base = System.currentTimeMillis() - 100000;
            Set<String> uuids = new HashSet<>();
            String newest = null;
            for (int i = 0; i < 21; i++) {
                newest = storedReport(1, base + i * 1000L).uuid;
                uuids.add(newest);
            }
            assertEquals(21, manager.countCrash());

            SightPkg.CrashDetailList encoded = SightPkg.CrashDetailList.parseFrom(
                    manager.getUploadCrashesAndMarkUploaded(SdkTestSupport.app()));
            Set<String> encodedUuids = new HashSet<>();
            for (SightPkg.CrashDetail c : encoded.getListList()) {
                encodedUuids.add(c.getUuid());
            }
            assertEquals(uuids, encodedUuids);
            assertEquals(21, manager.countCrash());

            manager.uploadCrashes(0);
            release.countDown();
            // one run sends the 20 oldest; the last one goes out in a later run
            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
            SightPkg.CrashDetailList first = CrashServerStub.crashes(got.get(0));
            assertEquals(20, first.getListCount());
            for (SightPkg.CrashDetail c : first.getListList()) {
                assertFalse(newest.equals(c.getUuid()));
            }
            manager.uploadCrashes(0);
            awaitCount(0);
            Set<String> sent = new HashSet<>();
            for (SightPkg.CrashDetail c : SdkTestSupport.crashes(server)) {
                sent.add(c.getUuid());
            }
            assertEquals(uuids, sent);
        }
    }
}

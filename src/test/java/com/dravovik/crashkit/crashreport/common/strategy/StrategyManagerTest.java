/*
 * Follows a cloud strategy from the local server into the SDK and across restarts. The first test
 * waits for the answer and checks its effects on CcStrategy, CrashManager.MAX_CRASH_LOG_LENGTH,
 * the attachment token, ELog and the native switches. It then starts a new process against a
 * closed server to show the stored copy is in force at start. The second test lets a second answer
 * replace the first and checks that an offline start uses it.
 */
package com.dravovik.crashkit.crashreport.common.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravovik.crashkit.CrashKitStrategy;
import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.CrashReport;
import com.dravovik.crashkit.crashreport.common.info.CosTokenBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StrategyManagerTest {

    /**
     * Holds the switches under test plus every token field, so the attachment token built from
     * this map is valid.
     */
    private static Map<String, String> strategyWithToken() {
        Map<String, String> map = new HashMap<>();
        map.put("B29", "1");
        // A value of 64 shows up as MAX_CRASH_LOG_LENGTH 65536, that is 64 × 1024.
        map.put("AOS_KEY_LOGCAT_BUFFER_SIZE", "64");
        map.put("AOS_KEY_FORCE_DEBUG", "1");
        map.put("bucket", "crash-bucket");
        map.put("region", "ap-test");
        map.put("domain", "127.0.0.1:1");
        map.put("tmpSecretId", "id");
        map.put("tmpSecretKey", "key");
        map.put("sessionToken", "session");
        return map;
    }

    /** A new process started as an app does (debug off); does not wait for the server. */
    private static void startNoWait(String serverUrl) throws Exception {
        // Debug is passed as false, so ELog.isEnable turning true can only come from
        // AOS_KEY_FORCE_DEBUG in the strategy.
        SdkTestSupport.newProcess();
        CrashKitStrategy settings = new CrashKitStrategy();
        settings.setServerUrl(serverUrl);
        CrashReport.initCrashReport(SdkTestSupport.app(), SdkTestSupport.APP_ID, false, settings);
    }

    /**
     * Polls hasStrategy every 20 ms for up to 10 s, then fails with a message if it is still
     * false.
     */
    private static void awaitStrategy() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!StrategyManager.getInstance().hasStrategy() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("strategy never arrived", StrategyManager.getInstance().hasStrategy());
    }

    /** The switches the native library has been handed (only CrashManager.onStrategyChanged hands them). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> nativeSwitches() throws Exception {
        // Reads the map that the NativeBridge shadow keeps in its strategy field, through
        // Robolectric's Shadow.extract and reflection.
        Object shadow = Shadow.extract(NativeBridge.getInstance());
        return (Map<String, String>) SdkTestSupport.field(shadow, "strategy");
    }

    /**
     * Starting and then closing a server yields a URL that no longer answers, which the offline
     * restarts use.
     */
    private static String closedServerUrl() throws Exception {
        CrashServerStub dead = CrashServerStub.start();
        String url = dead.url();
        dead.close();
        return url;
    }

    @Test
    public void serverStrategyIsAppliedAndUsedAtTheNextStart() throws Exception {
        String deadUrl = closedServerUrl();
        try (CrashServerStub server = CrashServerStub.start()) {
            server.setStrategy(strategyWithToken());
            startNoWait(server.url());
            awaitStrategy();

            assertEquals(1, server.awaitRequests(UploadManager.CMD_STRATEGY, 1, 10000).size());
            assertTrue(CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue());
            assertEquals(65536, CrashManager.MAX_CRASH_LOG_LENGTH);
            assertTrue(CrashAttachmentManager.getInstance().getTokenBean().isValid());
            assertTrue("cloud FORCE_DEBUG turns debug logging on", ELog.isEnable);
            assertTrue(StrategyManager.getInstance().getStrategy().strategyLastUpdateTime > 0);
            // CrashManager.onStrategyChanged hands the native switches to the library
            long deadline = System.currentTimeMillis() + 10000;
            // The hand-off to the native side is asynchronous, so it is polled. B29 "1" arrives
            // there as "true".
            while (!"true".equals(nativeSwitches().get("B29")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("true", nativeSwitches().get("B29"));
        }

        // next launch, server unreachable: the stored strategy is in force right after the start
        startNoWait(deadUrl);
        // Checked right after initCrashReport returns, with no wait, so these values come from the
        // stored strategy.
        assertTrue(CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue());
        assertEquals(65536, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertTrue(CrashAttachmentManager.getInstance().getTokenBean().isValid());
        assertTrue(ELog.isEnable);
        assertTrue(StrategyManager.getInstance().getStrategy().strategyLastUpdateTime > 0);
        SdkTestSupport.drain();
        // The stored strategy is applied, yet hasStrategy stays false after drain because no
        // server answered during this launch.
        assertFalse("no answer, no fresh strategy", StrategyManager.getInstance().hasStrategy());
    }

    @Test
    public void aFreshStrategyReplacesTheStoredOne() throws Exception {
        String deadUrl = closedServerUrl();
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategyWithToken());
            Map<String, String> second = new HashMap<>();
            second.put("AOS_KEY_LOGCAT_BUFFER_SIZE", "32");
            // a number that does not parse counts as missing; the rest is still saved and applied
            second.put("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", "");
            // The second answer drops B29, the token fields and FORCE_DEBUG, so the mmap upload
            // switch is off at once.
            SdkTestSupport.start(server, second);
            assertFalse(CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue());
        }
        startNoWait(deadUrl);
        assertFalse(CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue());
        // 32 × 1024 = 32768, and the empty interval value leaves ROUTINE_INTERVAL_IN_SEC at 2.
        assertEquals(32768, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertEquals(2, (int) CcStrategy.ROUTINE_INTERVAL_IN_SEC.getValue());
        assertFalse(ELog.isEnable);
        CosTokenBean token = CrashAttachmentManager.getInstance().getTokenBean();
        // The second answer has no token fields, so the token is absent or invalid.
        assertTrue(token == null || !token.isValid());
    }
}

package com.dravovik.crashkit.crashreport.common.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    /** What the listener heard. */
    private static final class Result implements UploadListener {
        boolean started;
        boolean ended;
        boolean succeeded;
        Object response;
        long sent;
        long received;

        @Override
        public void onUploadStart(int cmd) {
            started = true;
        }

        @Override
        public void onUploadEnd(int cmd, Object response, long sendedByteCount, long receivedByteCount,
                                boolean isSucceed, String errorMsg) {
            ended = true;
            succeeded = isSucceed;
            this.response = response;
            sent = sendedByteCount;
            received = receivedByteCount;
        }
    }

    private static final byte[] PAYLOAD = "crash payload".getBytes(StandardCharsets.UTF_8);

    /** Uploads PAYLOAD on this thread as the SDK does; returns what the server kept of it. */
    private static CrashServerStub.Received upload(CrashServerStub server, Result result) {
        int before = server.received().size();
        UploadManager.getInstance().upload(UploadManager.CMD_CRASH, PAYLOAD, result, true);
        assertTrue(result.ended);
        // The SDK's own background requests (strategy, stored reports) may arrive meanwhile.
        List<CrashServerStub.Received> mine = new ArrayList<>();
        List<CrashServerStub.Received> all = server.received();
        for (CrashServerStub.Received got : all.subList(before, all.size())) {
            if (Arrays.equals(PAYLOAD, got.request.getSBuffer().toByteArray())) {
                mine.add(got);
            }
        }
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    /** The request the server decoded and the answer the listener got back. */
    private static void assertDelivered(CrashServerStub.Received got, Result result, Map<String, String> strategy) {
        assertEquals(UploadManager.CMD_CRASH, got.request.getCmd());
        assertArrayEquals(PAYLOAD, got.request.getSBuffer().toByteArray());
        assertEquals(SdkTestSupport.APP_ID, got.request.getProdId());
        for (String key : new String[]{"A26", "D4", "STRATEGY_INFOS", "NetworkClass", "A65"}) {
            assertTrue("reserved " + key, got.request.getReservedMap().containsKey(key));
        }
        assertTrue(result.succeeded);
        assertEquals(strategy, ((SightPkg.ResponsePkg) result.response).getReservedMap());
        assertTrue(result.sent > 0 && result.received > 0);
    }

    @Test
    public void httpUploadDeliversTheRequestAndReturnsTheAnswer() throws Exception {
        Map<String, String> strategy = Collections.singletonMap("B29", "1");
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy);
            Result result = new Result();
            CrashServerStub.Received got = upload(server, result);

            assertEquals("http", got.transport);
            String netType = DeviceInfo.getNetWorkType(SdkTestSupport.app());
            assertEquals(netType, got.headers.get("A37"));
            assertEquals(netType, got.headers.get("A38"));
            assertEquals(SdkTestSupport.APP_ID, got.headers.get("prodId"));
            assertDelivered(got, result, strategy);
        }
    }

    @Test
    public void cloudUseTcpSendsOverTcpAndFallsBackToHttp() throws Exception {
        Map<String, String> strategy = Collections.singletonMap("AOS_KEY_USE_TCP", "1");
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, strategy);
            Map<String, byte[]> prefs = DbManager.getInstance().loadPrefs(1004, null, true);
            assertEquals("disable", new String(prefs.get("NOT_USE_TCP_" + SdkTestSupport.APP_ID), StandardCharsets.UTF_8));

            // TCP port closed: the same upload goes over HTTP
            Result fallback = new Result();
            assertEquals("http", upload(server, fallback).transport);
            assertTrue(fallback.succeeded);

            // A TCP server that stalls after the length header: the read times out, HTTP takes over
            ExecutorService pool = Executors.newSingleThreadExecutor();
            try (ServerSocket stalled = new ServerSocket()) {
                stalled.setReuseAddress(true);
                stalled.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CrashServerStub.TCP_PORT));
                Thread stall = new Thread(() -> {
                    try (Socket s = stalled.accept()) {
                        new DataOutputStream(s.getOutputStream()).writeInt(100);
                        while (s.getInputStream().read() != -1) {
                            // keep the connection open until the SDK gives up
                        }
                    } catch (IOException ignored) {
                    }
                });
                stall.start();
                Future<CrashServerStub.Received> stalledUpload = pool.submit(() -> upload(server, new Result()));
                assertEquals("http", stalledUpload.get(20, TimeUnit.SECONDS).transport);
            } finally {
                pool.shutdownNow();
            }

            server.startTcp();
            Result result = new Result();
            CrashServerStub.Received got = upload(server, result);
            assertEquals("tcp", got.transport);
            String netType = DeviceInfo.getNetWorkType(SdkTestSupport.app());
            assertEquals(netType, got.request.getHeadersMap().get("A37"));
            assertEquals(netType, got.request.getHeadersMap().get("A38"));
            assertEquals(SdkTestSupport.APP_ID, got.request.getHeadersMap().get("prodId"));
            assertDelivered(got, result, strategy);

            // USE_TCP 2 stores "enable": back to HTTP though TCP is up
            Map<String, String> http = Collections.singletonMap("AOS_KEY_USE_TCP", "2");
            SdkTestSupport.start(server, http);
            assertEquals("http", upload(server, new Result()).transport);
        }
    }

    @Test
    public void noNetworkSendsNothingAndReportsFailure() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            ConnectivityManager cm = (ConnectivityManager) SdkTestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            assertNull(DeviceInfo.getNetWorkType(SdkTestSupport.app()));

            int before = server.received().size();
            Result result = new Result();
            UploadManager.getInstance().upload(UploadManager.CMD_CRASH, PAYLOAD, result, true);
            assertTrue(result.ended);
            assertFalse(result.succeeded);
            assertFalse(result.started);
            assertNull(result.response);
            assertEquals(before, server.received().size());
        }
    }
}

/*
 * Runs the example app end to end under Robolectric against CrashServerStub and ObjectStorageStub.
 * Setup starts both servers, hands the crash server a strategy built from the storage token with
 * error attachments switched on, and publishes the server URL in the property ExampleApplication
 * reads. The test waits for the strategy, posts a caught exception and a custom error with a log
 * attachment, then prints what each server received. The static fields carry the servers from
 * setup to the test and to teardown.
 */
package com.dravovik.crashkit.example;

import android.app.Application;

import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.stubs.CrashServerStub;
import com.dravovik.crashkit.stubs.ObjectStorageStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the example app under Robolectric against the stand-ins (crash server, object storage and
 * the native library's shadow): it posts a caught exception and a custom error with an attachment,
 * then prints what the server and the storage received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    private static CrashServerStub server;
    private static ObjectStorageStub storage;

    /**
     * Runs before Robolectric creates ExampleApplication for the test, so the property set here is
     * in place when onCreate reads it.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        server = CrashServerStub.start();
        storage = ObjectStorageStub.start();
        // A copy of the token map, so adding the attachment switch leaves the storage's own map as
        // it was.
        Map<String, String> strategy = new HashMap<String, String>(storage.token(0));
        strategy.put("AOS_KEY_IS_ENABLE_ERROR_UPLOAD_ATTACHMENT", "1");
        server.setStrategy(strategy);
        System.setProperty("crashkit.example.server", server.url());
    }

    @AfterClass
    public static void stopStandIns() {
        server.close();
        storage.close();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One 20 s budget shared by the strategy wait and, with 20 s more, by the storage wait
        // below.
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 50 ms; if 20 s pass without a strategy the test goes on anyway.
        while (!StrategyManager.getInstance().hasStrategy() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        try {
            throw new IllegalStateException("caught in the example app");
        } catch (IllegalStateException e) {
            CrashManager.getInstance().postJavaThrowable(Thread.currentThread(), e, false, null, null, false);
        }

        File log = new File(app.getFilesDir(), "example.log");
        FileOutputStream out = new FileOutputStream(log);
        out.write("a line the app logged before the error\n".getBytes("UTF-8"));
        out.close();
        // Type 101 with a two-frame stack, a JSON extra, dump type 0 and the log file written
        // above as the attachment.
        ExtraCrashManager.postCrash2(Thread.currentThread(), 101, "ExampleError", "a custom error from the example app",
                "com.example.Game.update(Game.java:42)\ncom.example.Game.loop(Game.java:7)", "{\"level\":\"3\"}", 0,
                log.getAbsolutePath());

        // Blocks for up to 20 s until two crash requests arrive, one for each posted error.
        for (SightPkg.RequestPkg request : server.awaitRequests(UploadManager.CMD_CRASH, 2, 20000)) {
            for (SightPkg.CrashDetail crash : CrashServerStub.crashes(request).getListList()) {
                System.out.println("server received: cmd=" + request.getCmd() + " type=" + crash.getType()
                        + " name=" + crash.getExceptionType() + " message=" + crash.getExceptionMsg());
            }
        }
        // The attachment may reach storage after the crash requests, so this waits until storage
        // holds an object or 40 s from the start have passed.
        while (storage.objects().isEmpty() && System.currentTimeMillis() < deadline + 20000) {
            Thread.sleep(50);
        }
        for (Map.Entry<String, byte[]> object : storage.objects().entrySet()) {
            System.out.println("storage received: " + object.getKey() + " (" + object.getValue().length + " bytes)");
        }
    }
}

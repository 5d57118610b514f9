package com.dravovik.crashkit.crashreport.crash;

import static org.junit.Assert.assertEquals;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void caughtException() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            CrashManager.getInstance().postJavaThrowable(Thread.currentThread(), new IllegalStateException("boom"), false, null, null, false);
            List<SightPkg.RequestPkg> got = server.awaitRequests(UploadManager.CMD_CRASH, 1, 10000);
            assertEquals(1, got.size());
            SightPkg.CrashDetail d = CrashServerStub.crashes(got.get(0)).getList(0);
            System.out.println("GOT " + d.getType() + " " + d.getExceptionType() + " " + d.getExceptionMsg());
            assertEquals(1, d.getType());
        }
    }
}

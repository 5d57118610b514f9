/*
 * Starts the SDK against a local crash server, drives trim-memory callbacks on the application,
 * and checks the memory record file that is named after the launch time. Only the pressure levels
 * write to that file, and the reader ignores the file of the launch that is running. A new process
 * is then simulated with a record planted for its own launch. The reader must return the earlier
 * launch's line, and deleteMemoryRecords must remove the old file while keeping the new one.
 */
package com.dravovik.crashkit.crashreport.crash.oom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.dravovik.crashkit.SdkTestSupport;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/** The memory record a trim-memory callback leaves for the next launch. */
@RunWith(RobolectricTestRunner.class)
public class OomRecordTest {
    @Test
    public void trimMemoryRecordReadNextLaunch() throws Exception {
        try (CrashServerStub server = CrashServerStub.start()) {
            SdkTestSupport.start(server, new HashMap<String, String>());
            SdkTestSupport.drain();
            Application app = SdkTestSupport.app();
            ComInfoManager comInfo = ComInfoManager.getInstance();
            File record = new File(comInfo.getRootBaseDir(), "memory_" + comInfo.getAppLaunchTime() + ".txt");

            // UI_HIDDEN is no memory pressure: nothing is written.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            assertFalse(record.exists());
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
            List<String> lines = Files.readAllLines(record.toPath());
            // Two pressure callbacks leave a single line, so the file keeps only the latest level
            // and is not a log of every call.
            assertEquals(1, lines.size());
            String line = lines.get(0);
            assertTrue(line, line.startsWith("level=" + ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL + ","));
            // Its own launch's record is no record of an earlier launch.
            assertNull(OomHandler.getInstance().readMemoryInfoFromFile());

            // The next launch (only its OOM part: the full start deletes the records once handled).
            SdkTestSupport.newProcess();
            ComInfoManager next = ComInfoManager.getCommonInfo(app);
            OomHandler handler = OomHandler.initInstance(app);
            File own = new File(next.getRootBaseDir(), "memory_" + next.getAppLaunchTime() + ".txt");
            // A record for the new launch makes sure the reader picks the earlier launch's file
            // and skips this one.
            Files.write(own.toPath(), "level=5, this launch".getBytes());
            assertEquals(line, handler.readMemoryInfoFromFile());
            handler.deleteMemoryRecords();
            assertFalse(record.exists());
            // Only the earlier launch's record is deleted, so the reader then finds nothing, yet
            // this launch's file survives.
            assertTrue(own.exists());
            assertNull(handler.readMemoryInfoFromFile());
        }
    }
}

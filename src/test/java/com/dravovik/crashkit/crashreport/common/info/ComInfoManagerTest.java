/*
 * Checks ComInfoManager's per-launch state: its root directory, the uuids kept across starts and
 * app versions, the user id stored per app id, and the last application exit info. start() mimics
 * a process start by clearing the static sComInfo before calling getCommonInfo. setUp resets the
 * static userId and lastUserId, which no instance owns.
 */
package com.dravovik.crashkit.crashreport.common.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ComInfoManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test begins from userId "unknown" and an empty lastUserId, whatever an earlier
        // test left behind.
        ComInfoManager.userId = "unknown";
        ComInfoManager.lastUserId = "";
    }

    /**
     * A new process start: the singleton is dropped and built again.
     */
    private ComInfoManager start() throws Exception {
        Field instance = ComInfoManager.class.getDeclaredField("sComInfo");
        instance.setAccessible(true);
        instance.set(null, null);
        return ComInfoManager.getCommonInfo(app);
    }

    @Test
    public void rootDirIsTheAppsCrashKitDir() throws Exception {
        ComInfoManager info = start();
        assertEquals(app.getDir("crashKit", Context.MODE_PRIVATE).getAbsolutePath(), info.getRootBaseDir());
        assertEquals(app.getPackageName(), info.mPackageName);
    }

    @Test
    public void uuidIsStableAcrossStartsAndRenewedPerVersion() throws Exception {
        // On the first start a fresh id is made and also serves as the current version's uuid. The
        // cached uuid is empty because nothing was stored yet.
        ComInfoManager first = start();
        String id = first.getRedisKeyUuid();
        assertFalse(id.isEmpty());
        assertEquals(id, first.getCurrentVersionUuid());
        assertEquals("", first.getCachedUuid());

        // On a second start with the same version, the id comes back as the cached uuid and no new
        // current-version uuid is made.
        ComInfoManager second = start();
        assertEquals(id, second.getRedisKeyUuid());
        assertEquals(id, second.getCachedUuid());
        assertEquals("", second.getCurrentVersionUuid());

        // The shadow's package info is changed in place. The next start reads a version code one
        // higher, issues a new current-version uuid and keeps the redis key uuid.
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.setLongVersionCode(packageInfo.getLongVersionCode() + 1);
        ComInfoManager upgraded = start();
        assertEquals(id, upgraded.getRedisKeyUuid());
        assertFalse(upgraded.getCurrentVersionUuid().isEmpty());
        assertNotEquals(id, upgraded.getCurrentVersionUuid());
    }

    @Test
    public void userIdIsPersistedPerAppId() throws Exception {
        // setUserId after setAppId("appA") stores user-1 under appA. A new start with appA reads
        // it back, while one with appB finds nothing.
        ComInfoManager info = start();
        info.setAppId("appA");
        ComInfoManager.setUserId("user-1");

        // Resetting userId means the user-1 returned by getUserId below can only come from what
        // loadLastUserId read.
        ComInfoManager.userId = "unknown";
        ComInfoManager again = start();
        again.setAppId("appA");
        again.loadLastUserId();
        assertEquals("user-1", ComInfoManager.lastUserId);
        assertEquals("user-1", again.getUserId());

        ComInfoManager.userId = "unknown";
        ComInfoManager other = start();
        other.setAppId("appB");
        other.loadLastUserId();
        assertEquals("", ComInfoManager.lastUserId);
    }

    @Test
    public void lastApplicationExitInfoIsAJsonObject() throws Exception {
        // An exit of another process is not this process's last exit.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName() + ":other")
                .setPid(4321)
                .setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(System.currentTimeMillis())
                .build());
        ComInfoManager info = start();
        JSONObject exitInfo = info.getLastApplicationExitInfo();
        // With no exit recorded for this process, the result is an empty object rather than null,
        // and a second call returns the same instance.
        assertNotNull(exitInfo);
        assertEquals(0, exitInfo.length());
        assertSame(exitInfo, info.getLastApplicationExitInfo());
    }
}

/*
 * Exercises DbManager's three stores against Robolectric's application: per-module prefs, typed
 * local records and time-ordered crash details. setUp clears the static instance field before
 * DbManager.init, so every test works on a newly built manager.
 */
package com.dravovik.crashkit.crashreport.common.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private DbManager db;

    @Before
    public void setUp() throws Exception {
        // A fresh singleton per test, bound to this test's application.
        Field instance = DbManager.class.getDeclaredField("instance");
        // setAccessible lets the reflective write go through whatever the field's access modifier
        // is.
        instance.setAccessible(true);
        instance.set(null, null);
        db = DbManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void prefIsSavedLoadedAndRemovedPerModule() {
        AtomicReference<Object> saved = new AtomicReference<>();
        // With the last argument true, the callback has already received Boolean.TRUE when
        // savePref returns. The next test passes false and must wait for it.
        assertTrue(db.savePref(1004, "attach_up_record_x", "v1".getBytes(), saved::set, true));
        assertEquals(Boolean.TRUE, saved.get());
        // Same module and key: replaced, not duplicated.
        assertTrue(db.savePref(1004, "attach_up_record_x", "v2".getBytes(), null, true));

        // loadPrefs returns every key of the given module and nothing from another module, so
        // module 1005 comes back empty.
        Map<String, byte[]> prefs = db.loadPrefs(1004, null, true);
        assertEquals(1, prefs.size());
        assertArrayEquals("v2".getBytes(), prefs.get("attach_up_record_x"));
        assertTrue(db.loadPrefs(1005, null, true).isEmpty());

        assertTrue(db.removePrefs(1004, "attach_up_record_x", null, true));
        assertFalse(db.loadPrefs(1004, null, true).containsKey("attach_up_record_x"));
    }

    @Test
    public void prefSavedInBackgroundReachesCallback() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        // With false the save finishes later. The latch waits up to 5 s for the callback before
        // the value is read back.
        assertTrue(db.savePref(1004, "NOT_USE_TCP_app", "disable".getBytes(), r -> {
            result.set(r);
            done.countDown();
        }, false));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, result.get());
        assertArrayEquals("disable".getBytes(), db.loadPrefs(1004, null, true).get("NOT_USE_TCP_app"));
    }

    @Test
    public void localRecordIsLoadedByTypeAndRemoved() {
        // Two records of different types let the type filter of loadLocalRecord be checked: type 1
        // finds only the crash and type 4 only the ANR.
        LocalRecordBean crash = new LocalRecordBean();
        crash.type = LocalRecordBean.TYPE_CRASHED;
        crash.datas = "uuid-1".getBytes();
        crash.recordProcess = "com.example:main";
        assertTrue(db.insertLocalRecord(crash) >= 0);
        LocalRecordBean anr = new LocalRecordBean();
        anr.type = LocalRecordBean.TYPE_ANR_CRASH;
        anr.recordProcess = "com.example:main";
        assertTrue(db.insertLocalRecord(anr) >= 0);

        List<LocalRecordBean> loaded = db.loadLocalRecord(1);
        assertEquals(1, loaded.size());
        LocalRecordBean record = loaded.get(0);
        assertEquals(1, record.type);
        assertArrayEquals("uuid-1".getBytes(), record.datas);
        assertEquals("com.example:main", record.recordProcess);
        // recordTime is never set here, so a positive value shows that insertLocalRecord fills it.
        assertTrue(record.recordTime > 0);

        // removeLocalRecord returns how many rows it deleted.
        assertEquals(1, db.removeLocalRecord(loaded));
        assertTrue(db.loadLocalRecord(1).isEmpty());
        assertEquals(1, db.loadLocalRecord(4).size());
    }

    @Test
    public void crashDetailsAreLoadedInTimeOrderAndRemoved() {
        // An id of -1 inserts a new row and returns its id. Inserting late (3000) before early
        // (1000) shows that loading orders by time, not by insertion.
        long late = db.saveCrashDetail(-1, 3000L, "late".getBytes());
        long early = db.saveCrashDetail(-1, 1000L, "early".getBytes());
        assertTrue(late >= 0 && early >= 0);

        LinkedHashMap<Long, byte[]> details = db.loadCrashDetails();
        assertEquals(Arrays.asList(early, late), new ArrayList<>(details.keySet()));
        assertArrayEquals("early".getBytes(), details.get(early));

        // An existing id is replaced in place.
        assertEquals(late, db.saveCrashDetail(late, 500L, "moved".getBytes()));
        details = db.loadCrashDetails();
        // Rewriting late with time 500 keeps its id and moves it ahead of early (1000).
        assertEquals(Arrays.asList(late, early), new ArrayList<>(details.keySet()));
        assertArrayEquals("moved".getBytes(), details.get(late));

        assertEquals(2, db.removeCrashDetails(Arrays.asList(late, early)));
        // After both are removed, loadCrashDetails yields an empty map, not null.
        assertNotNull(db.loadCrashDetails());
        assertTrue(db.loadCrashDetails().isEmpty());
    }
}

/*
 * Wraps one SQLiteOpenHelper behind a process-wide instance that init creates. Three tables hold
 * module prefs keyed by (module, key), typed local records, and stored crash reports keyed by _id
 * with a time. Pref operations either run on the caller's thread or are posted to
 * AsyncTaskHandler, and report through DbCallback; record and report operations run on the
 * caller's thread. The record and report methods and the pref workers all synchronize on the
 * instance, so database work from callers and from the executor is serialized.
 */
package com.dravovik.crashkit.crashreport.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's one SQLite database (CrashKitSettings.getNamePrefix() + "crashKit_db"): module prefs,
 * local records and stored crash reports. Failures are logged and give null, false or -1.
 */
public class DbManager {

    /**
     * Receives the result of a pref operation (the map, or a Boolean).
     */
    public interface DbCallback {
        /**
         * Runs on the caller's thread for a direct call and on the executor thread for a posted
         * one; a failed load passes null.
         */
        void onDbResult(Object result);
    }

    private static final String DB_NAME = "crashKit_db";
    /**
     * onUpgrade drops every table, so raising this wipes all stored prefs, records and reports.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_PREFS = "t_prefs";
    private static final String TABLE_RECORD = "t_local_record";
    private static final String TABLE_CRASH = "t_crash_detail";

    private static DbManager instance;

    /**
     * The helper opens the database lazily, on the first getWritableDatabase call.
     */
    private final DbHelper helper;

    private DbManager(Context context) {
        helper = new DbHelper(context);
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static synchronized DbManager init(Context context) {
        if (instance == null) {
            instance = new DbManager(Utils.getApplicationContext(context));
        }
        return instance;
    }

    /**
     * Null before init.
     */
    public static synchronized DbManager getInstance() {
        return instance;
    }

    /**
     * All prefs of a module as key -> value. With now false the load runs on the background
     * executor, the callback gets the map and this returns null.
     */
    public Map<String, byte[]> loadPrefs(final int module, final DbCallback cb, boolean now) {
        if (now) {
            Map<String, byte[]> prefs = doLoadPrefs(module);
            callback(cb, prefs);
            return prefs;
        }
        AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
            @Override
            public void run() {
                // Both the load and the callback run on the executor thread.
                DbManager.this.callback(cb, doLoadPrefs(module));
            }
        });
        return null;
    }

    /**
     * Inserts or replaces one pref. With now false it returns whether the work was posted.
     */
    public boolean savePref(final int module, final String key, final byte[] value, final DbCallback cb, boolean now) {
        if (now) {
            boolean ok = doSavePref(module, key, value);
            callback(cb, ok);
            return ok;
        }
        return AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
            @Override
            public void run() {
                DbManager.this.callback(cb, doSavePref(module, key, value));
            }
        });
    }

    /**
     * Deletes one pref. With now false it returns whether the work was posted.
     */
    public boolean removePrefs(final int module, final String key, final DbCallback cb, boolean now) {
        if (now) {
            boolean ok = doRemovePrefs(module, key);
            callback(cb, ok);
            return ok;
        }
        return AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
            @Override
            public void run() {
                DbManager.this.callback(cb, doRemovePrefs(module, key));
            }
        });
    }

    /**
     * Stores a record, filling recordTime (when 0) and recordProcess (when null). Returns the row
     * id, also set on the bean, or -1.
     */
    public synchronized long insertLocalRecord(LocalRecordBean bean) {
        try {
            if (bean.recordTime == 0) {
                bean.recordTime = System.currentTimeMillis();
            }
            if (bean.recordProcess == null && ComInfoManager.getInstance() != null) {
                bean.recordProcess = ComInfoManager.getInstance().processName;
            }
            ContentValues values = new ContentValues();
            values.put("type", bean.type);
            values.put("recordTime", bean.recordTime);
            values.put("label", bean.label);
            values.put("datas", bean.datas);
            values.put("recordProcess", bean.recordProcess);
            values.put("recordThread", bean.recordThread);
            // insert gives -1 on failure, and then the bean's _id keeps its old value.
            long id = helper.getWritableDatabase().insert(TABLE_RECORD, null, values);
            if (id >= 0) {
                bean._id = id;
            }
            return id;
        } catch (Throwable e) {
            ELog.error(e);
            return -1L;
        }
    }

    /**
     * The records of one type, oldest first, or null on failure.
     */
    public synchronized List<LocalRecordBean> loadLocalRecord(int type) {
        try (Cursor cursor = helper.getWritableDatabase().query(TABLE_RECORD, null, "type = ?",
                new String[]{String.valueOf(type)}, null, null, "recordTime ASC, _id ASC")) {
            List<LocalRecordBean> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                LocalRecordBean bean = new LocalRecordBean();
                bean._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                bean.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                bean.recordTime = cursor.getLong(cursor.getColumnIndexOrThrow("recordTime"));
                bean.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                bean.datas = cursor.getBlob(cursor.getColumnIndexOrThrow("datas"));
                bean.recordProcess = cursor.getString(cursor.getColumnIndexOrThrow("recordProcess"));
                bean.recordThread = cursor.getString(cursor.getColumnIndexOrThrow("recordThread"));
                list.add(bean);
            }
            return list;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * Deletes the records by _id; returns the number deleted, or -1.
     */
    public synchronized int removeLocalRecord(List<LocalRecordBean> records) {
        if (records == null || records.isEmpty()) {
            return 0;
        }
        List<Long> ids = new ArrayList<>();
        for (LocalRecordBean bean : records) {
            ids.add(bean._id);
        }
        return deleteByIds(TABLE_RECORD, ids);
    }

    /**
     * Inserts a report when id < 0, else replaces row id. Returns the row id or -1.
     */
    public synchronized long saveCrashDetail(long id, long exceptionTime, byte[] datas) {
        try {
            ContentValues values = new ContentValues();
            if (id >= 0) {
                values.put("_id", id);
            }
            values.put("time", exceptionTime);
            values.put("datas", datas);
            return helper.getWritableDatabase().insertWithOnConflict(TABLE_CRASH, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable e) {
            ELog.error(e);
            return -1L;
        }
    }

    /**
     * Stored reports as _id -> datas, ordered by time; null on failure.
     */
    public synchronized LinkedHashMap<Long, byte[]> loadCrashDetails() {
        try (Cursor cursor = helper.getWritableDatabase().query(TABLE_CRASH, null, null, null,
                null, null, "time ASC, _id ASC")) {
            LinkedHashMap<Long, byte[]> details = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                details.put(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getBlob(cursor.getColumnIndexOrThrow("datas")));
            }
            return details;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * Deletes the reports by _id; returns the number deleted, or -1.
     */
    public synchronized int removeCrashDetails(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        return deleteByIds(TABLE_CRASH, ids);
    }

    /**
     * On failure the caller and its callback get null rather than an empty map.
     */
    private synchronized Map<String, byte[]> doLoadPrefs(int module) {
        try (Cursor cursor = helper.getWritableDatabase().query(TABLE_PREFS, new String[]{"key", "value"},
                "module = ?", new String[]{String.valueOf(module)}, null, null, null)) {
            Map<String, byte[]> prefs = new HashMap<>();
            while (cursor.moveToNext()) {
                prefs.put(cursor.getString(0), cursor.getBlob(1));
            }
            return prefs;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    private synchronized boolean doSavePref(int module, String key, byte[] value) {
        try {
            ContentValues values = new ContentValues();
            values.put("module", module);
            values.put("key", key);
            values.put("value", value);
            // UNIQUE (module, key) makes REPLACE overwrite an existing pref; a -1 result means
            // failure and gives false.
            return helper.getWritableDatabase().insertWithOnConflict(TABLE_PREFS, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    private synchronized boolean doRemovePrefs(int module, String key) {
        try {
            helper.getWritableDatabase().delete(TABLE_PREFS, "module = ? AND key = ?",
                    new String[]{String.valueOf(module), key});
            return true;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    /**
     * Not synchronized itself; both callers hold the instance lock. All deletes share one
     * transaction: ids 3, 4 and 99 with no row 99 return 2, and any exception rolls back every
     * delete and returns -1.
     */
    private int deleteByIds(String table, List<Long> ids) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            for (Long id : ids) {
                count += db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
            return count;
        } catch (Throwable e) {
            ELog.error(e);
            return -1;
        } finally {
            // db is null when opening failed, and inTransaction skips ending a transaction that
            // beginTransaction never opened.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * When cb is null, the result is dropped.
     */
    private void callback(DbCallback cb, Object result) {
        if (cb != null) {
            cb.onDbResult(result);
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, CrashKitSettings.getNamePrefix() + DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows in each table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PREFS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "module INTEGER, key TEXT, value BLOB, UNIQUE (module, key))");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECORD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, recordTime INTEGER, label TEXT, datas BLOB, recordProcess TEXT, recordThread TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CRASH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "time INTEGER, datas BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CRASH);
            onCreate(db);
        }
    }
}

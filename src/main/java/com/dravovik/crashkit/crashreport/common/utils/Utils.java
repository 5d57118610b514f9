package com.dravovik.crashkit.crashreport.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachUpTime;
import com.dravovik.crashkit.crashreport.common.upload.BinaryUtils;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers: strings, files, compression, parcels, preferences, system state.
 */
public class Utils {
    /** The application context remembered by getApplicationContext. */
    private static Context sContext;

    private static final String DEVICE_ID_KEY = "deviceId";

    // Attachment return codes saved on the up-time (9 to 15: UploadAttachTask, 16: zip started).
    /** A file to zip is missing or unreadable. */
    static final int ATTACH_CODE_ZIP_SOURCE_MISSING = 17;
    /** The zip grew past the size limit. */
    static final int ATTACH_CODE_ZIP_TOO_LARGE = 18;
    /** Zipping threw. */
    static final int ATTACH_CODE_ZIP_FAILED = 19;
    /** The file to read is missing or unreadable. */
    static final int ATTACH_CODE_READ_FILE_MISSING = 20;
    /** The read offset is at or past the end of the file. */
    static final int ATTACH_CODE_READ_OFFSET_INVALID = 21;
    /** Gzip of the attachment threw. */
    static final int ATTACH_CODE_GZIP_FAILED = 22;

    // ---------------- strings ----------------

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** The first maxLen chars of str (str itself when shorter). */
    public static String subString(String str, int maxLen) {
        // Null comes back as null. A negative maxLen with a non-null string throws from substring.
        if (str == null || str.length() <= maxLen) {
            return str;
        }
        return str.substring(0, maxLen);
    }

    public static boolean isContainKey(String[] arr, String key) {
        if (arr == null) {
            return false;
        }
        for (String item : arr) {
            // Null items never match, and a null key matches nothing.
            if (item != null && item.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Base64 (no wrap) of the string's UTF-8 bytes. */
    public static String toBase64String(String str) {
        // Unlike the byte[] overload, a null str throws instead of returning null.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Base64 (no wrap) of the bytes; null for null. */
    public static String toBase64String(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The UTF-8 text of base64, or null when it is not base64. */
    public static String fromBase64String(String base64) {
        try {
            // DEFAULT decoding accepts line breaks in the input.
            return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            ELog.error(e);
            return null;
        }
    }

    /** The top-level key/values of a JSON object, each value as text. Throws on bad JSON. */
    public static Map<String, String> jsonToMap(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays come back as their JSON text.
            map.put(key, object.optString(key));
        }
        return map;
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getTime() {
        // Uses the device's default time zone. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Lower-case hex SHA-1 of the bytes, or null on failure. */
    public static String getUniqueIdForContent(byte[] content) {
        try {
            return BinaryUtils.toHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    // ---------------- files ----------------

    /** The entries of dir, or null when it is not a readable directory. */
    public static File[] listDir(String dir) {
        if (isEmpty(dir)) {
            return null;
        }
        // listFiles gives null for a non-directory or on an I/O error.
        return new File(dir).listFiles();
    }

    /** A UTF-8 reader of the file, or null when it cannot be opened. */
    public static BufferedReader getFileReader(File file) {
        try {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * The number of bytes readable from offset up to len: min(len, length - offset). -1 when the
     * file is missing or unreadable or offset is at or past its end; the code is saved on upTime.
     */
    public static long checkFileData(File file, long offset, long len, CrashAttachUpTime upTime) {
        // upTime must not be null; the code is saved before -1 is returned.
        if (file == null || !file.exists() || !file.canRead()) {
            upTime.saveCodeMsg(ATTACH_CODE_READ_FILE_MISSING, "[attach] file not exists or can not read: " + file);
            ELog.warn(upTime.retMsg);
            return -1;
        }
        long fileLength = file.length();
        if (offset < 0 || offset >= fileLength) {
            upTime.saveCodeMsg(ATTACH_CODE_READ_OFFSET_INVALID,
                    "[attach] offset " + offset + " out of file length " + fileLength);
            ELog.warn(upTime.retMsg);
            return -1;
        }
        // len is not checked: a length of 100, offset 90, len 50 gives 10; offset 100 gives -1. A
        // len of 0 or less comes back unchanged.
        return Math.min(len, fileLength - offset);
    }

    /**
     * Zips files[i] under bean.fileNames[i] into out. False, with out deleted and a code saved on
     * bean.upTime, when a file is missing or the zip grows past maxZipSize bytes.
     */
    public static boolean zipAttachFile(File[] files, File out, int bufferSize, CrashAttachBean bean, int maxZipSize) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        boolean ok = false;
        try {
            fos = new FileOutputStream(out);
            zos = new ZipOutputStream(fos);
            byte[] buffer = new byte[bufferSize];
            // files and bean.fileNames are paired by index, so fileNames needs at least
            // files.length entries.
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // One missing file aborts the whole zip, and the finally block deletes the partial
                // output.
                if (file == null || !file.exists() || !file.canRead()) {
                    bean.upTime.saveCodeMsg(ATTACH_CODE_ZIP_SOURCE_MISSING, "[attach] zip source not exists: " + file);
                    ELog.warn(bean.upTime.retMsg);
                    return false;
                }
                zos.putNextEntry(new ZipEntry(bean.fileNames[i]));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, read);
                        // This is the file stream's position. The deflater buffers, so it lags
                        // behind the data written; the check after close catches the rest.
                        // Checking after each buffer stops a large file mid-way.
                        if (fos.getChannel().position() > maxZipSize) {
                            bean.upTime.saveCodeMsg(ATTACH_CODE_ZIP_TOO_LARGE, "[attach] zip size over " + maxZipSize);
                            ELog.warn(bean.upTime.retMsg);
                            return false;
                        }
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
            // close writes the central directory. Clearing zos keeps the finally block from
            // closing it again.
            zos.close();
            zos = null;
            // This size includes the trailer that close has just written.
            if (out.length() > maxZipSize) {
                bean.upTime.saveCodeMsg(ATTACH_CODE_ZIP_TOO_LARGE, "[attach] zip size " + out.length() + " over " + maxZipSize);
                ELog.warn(bean.upTime.retMsg);
                return false;
            }
            ok = true;
            return true;
        } catch (Throwable e) {
            ELog.error(e);
            bean.upTime.saveCodeMsg(ATTACH_CODE_ZIP_FAILED, "[attach] zip failed: " + e);
            return false;
        } finally {
            // Every early return leaves ok false, so the partial file is deleted below. The delete
            // result is ignored.
            closeQuietly(zos);
            closeQuietly(fos);
            if (!ok) {
                out.delete();
            }
        }
    }

    /**
     * Gzip of the file's bytes, or null on failure (the code saved on bean.upTime).
     */
    public static byte[] gzipFileAndCacheToBytes(File file, CrashAttachBean bean) {
        CrashAttachUpTime upTime = bean.upTime;
        try {
            // The whole file sits in memory, once raw and once gzipped.
            byte[] data = readFileBytes(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            // close writes the gzip trailer; reading bos before it would give a truncated stream.
            gzip.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            ELog.error(e);
            upTime.saveCodeMsg(ATTACH_CODE_GZIP_FAILED, "[attach] gzip failed: " + e);
            return null;
        }
    }

    /**
     * A zip with one entry entryName: the file's bytes when file is given, else content's UTF-8
     * bytes. Null when both are empty or on failure.
     */
    public static byte[] zipFileAndCacheToBytes(File file, String content, String entryName) {
        try {
            byte[] data;
            // A given file wins over content. An empty file still yields a zip with an empty
            // entry, not null.
            if (file != null) {
                data = readFileBytes(file);
            } else if (!isEmpty(content)) {
                data = content.getBytes(StandardCharsets.UTF_8);
            } else {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write(data);
            zos.closeEntry();
            // close writes the central directory; without it the bytes are not a readable zip.
            zos.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    private static byte[] readFileBytes(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                ELog.error(e);
            }
        }
    }

    // ---------------- parcels ----------------

    public static byte[] marshall(Parcelable parcelable) {
        // The returned array is taken before recycle runs in finally, which returns the parcel to
        // the pool even on failure.
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            // A null data throws and yields null. unmarshall leaves the position at the end, so it
            // is reset before reading. creator must match the type that was written.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    // ---------------- preferences ----------------

    public static SharedPreferences getSharedPreferences(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Null until getApplicationContext has been given a context, so reads return defaults and
     * writes are dropped.
     */
    private static SharedPreferences getCommonPrefs() {
        if (sContext == null) {
            return null;
        }
        // The prefix is part of the file name, so different prefixes keep separate stores.
        return getSharedPreferences(CrashKitSettings.getNamePrefix() + "CS_COMMON_VALUES", sContext);
    }

    private static SharedPreferences getDeviceIdPrefs() {
        if (sContext == null) {
            return null;
        }
        return getSharedPreferences(CrashKitSettings.getNamePrefix() + "CS_DEVICE_ID", sContext);
    }

    /** A value of the CS_COMMON_VALUES preferences; def before a context is known. */
    public static String getString(String key, String def) {
        SharedPreferences prefs = getCommonPrefs();
        // def is also returned when the key is absent.
        return prefs == null ? def : prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = getCommonPrefs();
        if (prefs != null) {
            // apply updates memory at once and writes to disk later, so reads in this process see
            // the value right away.
            prefs.edit().putString(key, value).apply();
        }
    }

    /** The stored device id, or null. */
    public static String loadDeviceId() {
        SharedPreferences prefs = getDeviceIdPrefs();
        return prefs == null ? null : prefs.getString(DEVICE_ID_KEY, null);
    }

    public static void saveDeviceId(String deviceId) {
        SharedPreferences prefs = getDeviceIdPrefs();
        if (prefs != null) {
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
    }

    // ---------------- system ----------------

    /** The application context of context, remembered for the preference helpers. */
    public static Context getApplicationContext(Context context) {
        // With a null context, the last remembered one is returned, which may be null.
        if (context == null) {
            return sContext;
        }
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        sContext = app != null ? app : context;
        return sContext;
    }

    /** A system property through android.os.SystemProperties; "fail" when unset or empty. */
    @SuppressLint("PrivateApi")
    public static String getSystemProperty(String key) {
        try {
            // A hidden class reached by reflection. Any failure and an empty value both give
            // "fail", so callers cannot tell them apart.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            String value = (String) cls.getMethod("get", String.class).invoke(null, key);
            if (!isEmpty(value)) {
                return value;
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return "fail";
    }

    /**
     * Java stacks of every live thread: "name(id)" -> one "at ..." line per frame, each cut to
     * maxLen. The calling thread is left out unless withCurrent.
     */
    public static Map<String, String> getJavaStacksOfThreads(int maxLen, boolean withCurrent) {
        Map<String, String> stacks = new HashMap<String, String>();
        Thread current = Thread.currentThread();
        // A snapshot: threads started after this call are missing. Keys stay distinct because live
        // threads have distinct ids.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (!withCurrent && thread == current) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement element : entry.getValue()) {
                sb.append("at ").append(element.toString()).append("\n");
            }
            // The whole stack text is cut to maxLen chars, so the last frame may be partial.
            // maxLen must be 0 or more, or subString throws out of this method.
            stacks.put(thread.getName() + "(" + thread.getId() + ")", subString(sb.toString(), maxLen));
        }
        return stacks;
    }

    /**
     * The last maxLen chars of "logcat -d -v threadtime" (only tagFilter's lines when given), or
     * null when logcat cannot run.
     */
    public static String readLogcatContent(Context context, int maxLen, String tagFilter) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("logcat");
        cmd.add("-d");
        cmd.add("-v");
        cmd.add("threadtime");
        if (!isEmpty(tagFilter)) {
            cmd.add("-s");
            cmd.add(tagFilter);
        }
        java.lang.Process process = null;
        try {
            // stderr is merged into stdout, so the one reader drains both and logcat cannot block
            // on a full error pipe.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                // Trimming only past twice maxLen keeps memory near 2×maxLen without a delete per
                // line. With maxLen 1000, passing 2000 chars cuts back to the last 1000, possibly
                // mid-line. maxLen 0 or less keeps everything.
                if (maxLen > 0 && sb.length() > maxLen * 2) {
                    sb.delete(0, sb.length() - maxLen);
                }
            }
            reader.close();
            // The final cut leaves exactly maxLen chars, so the first line may be partial.
            if (maxLen > 0 && sb.length() > maxLen) {
                sb.delete(0, sb.length() - maxLen);
            }
            return sb.toString();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            if (process != null) {
                // The process is destroyed even after an error, so no logcat process is left
                // running.
                process.destroy();
            }
        }
    }

    /**
     * Draws the resumed activity's decor view to a PNG in the SDK root dir and returns its path.
     * Null unless SCREENSHOT_ENABLE is on, or when no activity can be found.
     */
    public static String screenShot(Context context) {
        // Checked first, so nothing is drawn or written while the switch is off.
        if (!CcStrategy.SCREENSHOT_ENABLE.getValue()) {
            return null;
        }
        try {
            Activity activity = getResumedActivity();
            if (activity == null) {
                ELog.warn("[screenShot] no resumed activity");
                return null;
            }
            View view = activity.getWindow().getDecorView();
            // A view that has not been laid out has width or height 0. createBitmap then throws,
            // and the method returns null.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(ComInfoManager.getCommonInfo(context).getRootBaseDir(),
                    CrashKitSettings.getNamePrefix() + "screenshot_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
                // The bitmap is freed even when compress throws.
                bitmap.recycle();
            }
            return file.getAbsolutePath();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /** The first activity that is not paused, from ActivityThread's records. */
    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    private static Activity getResumedActivity() throws Exception {
        // Depends on the hidden fields mActivities, paused and activity. A missing one throws,
        // which screenShot turns into null.
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
        Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
        if (activities == null) {
            return null;
        }
        // When several records are unpaused, the map's iteration order decides which is returned.
        for (Object record : activities.values()) {
            Class<?> recordClass = record.getClass();
            Field pausedField = recordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(record)) {
                Field activityField = recordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(record);
            }
        }
        return null;
    }

    /**
     * Sets a declared field (static when target is null). False when it cannot be set.
     */
    public static boolean setReflectField(Class<?> cls, String field, Object value, Object target) {
        try {
            // Only fields declared on cls itself are found, not inherited ones.
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
            return true;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            ELog.error(e);
        }
    }

    /**
     * Takes the lock file CrashKitSettings.getNamePrefix() + lockName + ".lock" in the files dir. True when it was
     * created, or when it existed but is older than expireMs (it is then taken again).
     */
    public static boolean tryLockSecurityFile(Context context, String lockName, long expireMs) {
        try {
            File lock = new File(context.getFilesDir(), CrashKitSettings.getNamePrefix() + lockName + ".lock");
            // With expireMs 60000, a lock touched 30 s ago is held and returns false; one touched
            // 90 s ago is deleted and taken again.
            if (lock.exists()) {
                if (System.currentTimeMillis() - lock.lastModified() < expireMs) {
                    ELog.debug("[lock] %s is held", lockName);
                    return false;
                }
                ELog.debug("[lock] %s expired, take it again", lockName);
                lock.delete();
            }
            // createNewFile is atomic, so of two callers racing here only one gets true.
            return lock.createNewFile();
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    public static boolean unLockSecurityFile(Context context, String lockName) {
        try {
            File lock = new File(context.getFilesDir(), CrashKitSettings.getNamePrefix() + lockName + ".lock");
            // False when no lock file exists. Any caller can remove the file, not only the one
            // that took it.
            return lock.delete();
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }
}

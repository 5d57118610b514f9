package com.dravovik.crashkit.crashreport.common.utils;

import android.os.Process;

import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user log: the app's own lines (written through CrashKitLog), kept as a ring of at most
 * the cache size; the oldest whole lines are dropped first. Reports carry it zipped.
 */
public class LogUtil {
    /** Default buffer size in KB. */
    public static final int DEFAULT_CACHE_SIZE_KB = 10;

    private static final Object lock = new Object();
    private static final StringBuilder buffer = new StringBuilder();
    /**
     * Counted in chars of the StringBuilder, not bytes: 10 KB allows 10240 chars.
     */
    private static int maxSize = DEFAULT_CACHE_SIZE_KB * 1024;
    /** Whether each line also goes to the native library (the cloud ENABLE_LOG_IN_NATIVE switch). */
    private static boolean recordNative = true;

    /**
     * Sets the ring size in KB and trims the buffer to it; 0 keeps nothing.
     */
    public static void setCache(int sizeKb) {
        synchronized (lock) {
            // A negative size is treated as 0.
            maxSize = Math.max(sizeKb, 0) * 1024;
            trim();
        }
    }

    /**
     * A null argument counts as false.
     */
    public static void setRecordNative(Boolean enable) {
        recordNative = enable != null && enable;
    }

    /**
     * Appends one line "time pid tid level/tag: msg".
     */
    public static void addLog(String level, String tag, String msg) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The time is taken
        // before the lock, so lines from different threads may land slightly out of time order.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + Process.myPid() + " " + Process.myTid() + " " + level + "/" + tag + ": " + msg + "\n";
        synchronized (lock) {
            buffer.append(line);
            trim();
        }
        ComInfoManager comInfo = ComInfoManager.getInstance();
        // Runs outside the lock, so across threads the native order may differ from the buffer's.
        if (recordNative && comInfo != null && comInfo.nativeInterface != null) {
            comInfo.nativeInterface.appendNativeUserLog(line);
        }
    }

    /**
     * The buffer zipped (one entry "crashkitlog.txt"), or null when it is empty.
     */
    public static byte[] getLogCompressBytes() {
        String text;
        synchronized (lock) {
            // Only the copy is taken under the lock; zipping runs after it is released.
            text = buffer.toString();
        }
        if (text.isEmpty()) {
            return null;
        }
        return Utils.zipFileAndCacheToBytes(null, text, "crashkitlog.txt");
    }

    /**
     * Callers must hold lock.
     */
    private static void trim() {
        // Every line ends with "\n", so a newline is always found at or after over-1. Length 10300
        // with max 10240 gives over 60; the search starts at index 59 and removes through the next
        // newline. With max 0 everything goes.
        int over = buffer.length() - maxSize;
        if (over <= 0) {
            return;
        }
        // Drop whole lines from the front; a single line longer than the ring goes entirely.
        int cut = buffer.indexOf("\n", over - 1);
        buffer.delete(0, cut < 0 ? buffer.length() : cut + 1);
    }
}

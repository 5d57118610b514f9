/*
 * Debug-gated wrapper over android.util.Log under one tag: every method checks isEnable first and
 * returns false without printing when it is off, true after printing. CLog shares TAG and format
 * for its always-printed lines.
 */
package com.dravovik.crashkit.crashreport.common.utils;

import android.util.Log;

/**
 * The SDK's own log, off unless debug is on. Each method returns true when it printed.
 */
public class ELog {
    public static final String TAG = "CrashKit";
    /**
     * Changing it at any time takes effect on the next call of any method.
     */
    public static boolean isEnable = false;

    /** Formats only when args are given, so a message holding '%' prints as is. */
    static String format(String fmt, Object... args) {
        // A null format prints as the text null instead of throwing.
        if (fmt == null) {
            return "null";
        }
        // With no args the text is printed raw, so a message such as 100% is not parsed as a
        // format.
        if (args == null || args.length == 0) {
            return fmt;
        }
        // String.format throws when the format does not match its args, and that exception reaches
        // the caller of the logging method.
        return String.format(fmt, args);
    }

    public static boolean debug(String fmt, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.d(TAG, format(fmt, args));
        return true;
    }

    public static boolean info(String fmt, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.i(TAG, format(fmt, args));
        return true;
    }

    public static boolean warn(String fmt, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.w(TAG, format(fmt, args));
        return true;
    }

    public static boolean error(String fmt, Object... args) {
        if (!isEnable) {
            return false;
        }
        Log.e(TAG, format(fmt, args));
        return true;
    }

    public static boolean debug(Throwable t) {
        if (!isEnable) {
            return false;
        }
        Log.d(TAG, "", t);
        return true;
    }

    public static boolean info(Throwable t) {
        if (!isEnable) {
            return false;
        }
        Log.i(TAG, "", t);
        return true;
    }

    public static boolean warn(Throwable t) {
        if (!isEnable) {
            return false;
        }
        Log.w(TAG, "", t);
        return true;
    }

    public static boolean error(Throwable t) {
        if (!isEnable) {
            return false;
        }
        Log.e(TAG, "", t);
        return true;
    }
}

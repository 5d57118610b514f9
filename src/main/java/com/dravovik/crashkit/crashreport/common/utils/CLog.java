package com.dravovik.crashkit.crashreport.common.utils;

import android.util.Log;

/**
 * The SDK's always-on log, for the few lines an app should see even without debug.
 */
public class CLog {

    /**
     * Prints whatever ELog.isEnable says, under the same tag and formatting rules.
     */
    public static void info(String fmt, Object... args) {
        Log.i(ELog.TAG, ELog.format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(ELog.TAG, ELog.format(fmt, args));
    }

    public static void error(Throwable t) {
        Log.e(ELog.TAG, "", t);
    }
}

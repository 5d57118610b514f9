package com.dravovik.crashkit.crashreport;

import android.util.Log;

import com.dravovik.crashkit.crashreport.common.utils.LogUtil;

/**
 * The app's own log: each line goes to logcat and to the user log that reports carry.
 */
public class CrashKitLog {

    /**
     * Size of the user log buffer in KB; 0 keeps nothing.
     */
    public static void setCache(Integer sizeKb) {
        LogUtil.setCache(sizeKb);
    }

    public static void d(String tag, String msg) {
        // The concatenation turns a null msg into "null", because Log rejects a null message.
        // LogUtil still receives msg unchanged.
        Log.d(tag, "" + msg);
        LogUtil.addLog("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, "" + msg);
        LogUtil.addLog("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, "" + msg);
        LogUtil.addLog("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
        LogUtil.addLog("E", tag, msg);
    }
}

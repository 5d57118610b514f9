package com.dravovik.crashkit.crashreport;

/**
 * What the Java side asks of the native library: memory figures, and the app state, user
 * key/values and user log the library kept for the last launch.
 */
public interface NativeInterface {
    /** {total memory, total swap} in KiB. */
    long[] getTotalMemAndSwapFromNative();

    /** {rss, vss} of this process in bytes. */
    long[] getRssVssFromNative();

    /** {available memory, available swap} in KiB. */
    long[] getAvailableMemAndSwapFromNative();

    /** JSON text of the last launch's app state, or null. */
    String readAppState();

    /** "key=value" lines the last launch stored, or null. */
    String readUserKv();

    /** The user log the last launch stored, or null. */
    String readUserLog();

    void setNativeIsAppForeground(boolean isForeground);

    /** Hands a user key/value to the library, which keeps it for the next launch; null removes. */
    void putNativeUserKeyValue(String key, String value);

    /** Hands a user-log line to the library, which keeps it for the next launch. */
    void appendNativeUserLog(String line);
}

package com.dravovik.crashkit.crashreport.crash.jni;

import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;

/**
 * JNI bridge to libCrashKit.so. The library is loaded once, when the singleton is built; while it
 * is not loaded every native method here throws UnsatisfiedLinkError, so callers check
 * isCrashKitSoLoaded() first (NativeCrashHandler does).
 */
public class NativeBridge {
    /**
     * Built lazily under the class lock in getInstance, so the library load is tried at most once
     * per process.
     */
    private static NativeBridge instance;
    private boolean isSoLoaded = false;

    private NativeBridge() {
        try {
            // A failed load is never retried. isSoLoaded stays false and every native call throws
            // for the rest of the process.
            System.loadLibrary("CrashKit");
            isSoLoaded = true;
            ELog.info("[Native] libCrashKit.so loaded");
        } catch (UnsatisfiedLinkError e) {
            CLog.error("[Native] libCrashKit.so can not be loaded: %s", e.getMessage());
        } catch (Throwable t) {
            CLog.error(t);
        }
    }

    public static synchronized NativeBridge getInstance() {
        if (instance == null) {
            instance = new NativeBridge();
        }
        return instance;
    }

    /**
     * Fixed once the constructor returns; callers check it before any native method.
     */
    public boolean isCrashKitSoLoaded() {
        return isSoLoaded;
    }

    // ---- native crash handler ----

    /**
     * Installs the signal handlers. A crash is written as a record file
     * (NativeCrashHandler.NATIVE_RECORD_FILE_PREFIX + ms + NATIVE_RECORD_FILE_SUFFIX) in recordDir,
     * stamped with the process name, app version and launch time given here.
     */
    public native boolean registNativeCrashHandler(String recordDir, String processName, String appVersion, long launchTime);

    /** Native capture on/off; while off a crash leaves no record. */
    public native void setUserOpened(boolean isOpened);

    public native void setNativeIsAppForeground(boolean isForeground);

    /** Time the handler may spend on one crash, in ms. */
    public native void setCrashHandleTimeout(int timeoutMs);

    /** Options of the next test crash, kept with the native user key/values. */
    public native void putNativeCrashTestKeyValue(boolean testFlagOne, boolean testFlagTwo, boolean testFlagThree);

    /** One user key/value of this launch, kept for the next; a null value removes the key. */
    public native void putNativeUserKeyValue(String key, String value);

    /** One user-log line of this launch, kept for the next. */
    public native void appendNativeUserLog(String line);

    /** One cloud switch (CcStrategy key and its value as text). */
    public native void setNativeStrategy(String key, String value);

    // ---- memory ----

    /** {MemTotal, SwapTotal} in KiB. */
    public native long[] getTotalMemAndSwapFromNative();

    /** {VmRSS, VmSize} of this process in bytes. */
    public native long[] getRssVssFromNative();

    /** {MemAvailable, SwapFree} in KiB. */
    public native long[] getAvailableMemAndSwapFromNative();

    // ---- what the last launch left ----

    public native String readAppState();

    public native String readUserKv();

    public native String readUserLog();

    // ---- dumps on request ----

    /** The calling thread's native stack, written to filePath in dir. */
    public native boolean dumpNativeStack(String dir, String filePath);

    /** A minidump of this process, written to filePath in dir. */
    public native boolean generateMinidump(String dir, String filePath);

    /** The stacks of all threads to filePath and the process maps to mapsFilePath, in dir. */
    public native boolean generateStackTrace(String dir, String filePath, String mapsFilePath);

    // ---- lookups ----

    public native String getThreadStackTrace(int tid);

    /**
     * Throws UnsatisfiedLinkError like the others while the library is not loaded.
     */
    public native int getPthreadKeyCount();

    public native String getUuid(String soName, String format, boolean x);

    public native String[] getnnnPluginVersion(String[] names);

    public native String getSystemProperty(String name);

    public native void bufferElfInfo(String path);

    // ---- ANR ----

    public native void handleAnrFinish();

    public native void processEngineAnr(int anrMechanism);

    // ---- tests ----

    public native void testInline();

    public native void testLogcat();

    public native void testLogcatStat();

    public native void testMalloc1GNative();

    public native void testMmkvlite();

    public native void testCrash();

    public native void testNativeOom();

    public native void testRegistSignalHandler();

    public native void testThreadName();
}

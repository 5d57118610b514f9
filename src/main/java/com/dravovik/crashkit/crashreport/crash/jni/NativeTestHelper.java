/*
 * Gives on-demand triggers for native test routines through a shared native bridge, so crash
 * capture can be exercised. A lazily created singleton takes the bridge once, on the first
 * getInstance call. Several triggers first ask the bridge whether the native library is loaded,
 * and if it is not they log a warning and return. The inline, mmkvlite, signal-handler and
 * thread-name triggers skip that check.
 */
package com.dravovik.crashkit.crashreport.crash.jni;

import com.dravovik.crashkit.crashreport.common.utils.ELog;

public class NativeTestHelper {

    private static NativeTestHelper instance;
    private NativeBridge nativeBridge;

    /**
     * Synchronized so that concurrent first calls create one instance, and the bridge is assigned
     * while the lock is still held.
     */
    public static synchronized NativeTestHelper getInstance() {
        if (instance == null) {
            instance = new NativeTestHelper();
            instance.nativeBridge = NativeBridge.getInstance();
        }

        return instance;
    }

    public void testInlineCrash() {
        // Unlike the guarded triggers, this calls the bridge without checking that the library is
        // loaded.
        nativeBridge.testInline();
    }

    public void testLogcatCrash() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            ELog.warn("[Native] CrashKit SO file has not been load.");
            return;
        }

        nativeBridge.testLogcat();
    }

    public void testLogcatStatCrash() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            ELog.warn("[Native] CrashKit SO file has not been load.");
            return;
        }

        nativeBridge.testLogcatStat();
    }

    public void testMalloc1GNativeCrash() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            ELog.warn("[Native] CrashKit SO file has not been load.");
            return;
        }

        nativeBridge.testMalloc1GNative();
    }

    public void testMmkvliteCrash() {
        nativeBridge.testMmkvlite();
    }

    public void testNativeCrash() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            ELog.warn("[Native] CrashKit SO file has not been load.");
            return;
        }

        nativeBridge.testCrash();
    }

    public void testNativeOomCrash() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            ELog.warn("[Native] CrashKit SO file has not been load.");
            return;
        }

        nativeBridge.testNativeOom();
    }

    public void testRegistSignalHandlerCrash() {
        nativeBridge.testRegistSignalHandler();
    }

    public void testThreadNameCrash() {
        try {
            // The catch covers only creating and starting the thread; a failure inside run is not
            // caught here.
            Thread thread = new Thread("Thread-testThreadNameCrash") {
                @Override
                public final void run() {
                    NativeTestHelper.this.nativeBridge.testThreadName();
                }
            };

            thread.start();
        } catch (Exception e) {
            ELog.warn(e);
        }
    }

    public void testNativeCrash(boolean TestFlagOne, boolean TestFlagTwo, boolean TestFlagThree) {
        // The flags are recorded before the crash is triggered, so they stay recorded even when
        // testNativeCrash only logs and returns.
        NativeCrashHandler.getInstance().putNativeCrashTestKeyValue(TestFlagOne, TestFlagTwo, TestFlagThree);
        testNativeCrash();
    }
}

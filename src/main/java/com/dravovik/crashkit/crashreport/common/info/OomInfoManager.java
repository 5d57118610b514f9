package com.dravovik.crashkit.crashreport.common.info;

import android.content.Context;

import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.MemStatMgr;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.jni.NativeCrashHandler;
import com.dravovik.crashkit.crashreport.crash.oom.MemMinFreeConfig;
import com.dravovik.crashkit.crashreport.crash.oom.OomHandler;

/**
 * Keeps, across launches, whether the process was in the foreground and whether a crash or ANR
 * was caught. A last launch that ended in the foreground with nothing caught was most likely
 * killed for its memory: a suspected OOM.
 */
public class OomInfoManager {
    private static final String KEY_FOREGROUND = "OOM_APP_FOREGROUND_LAST_";
    private static final String KEY_CRASH_CAUGHT = "OOM_CRASH_CAUGHT_";

    /** Set when an ANR of the last launch is confirmed; such a launch is no OOM. */
    public static boolean lastAnr = false;

    private static OomInfoManager instance;

    private final String processName;
    private boolean lastForeground;
    private boolean lastCrashCaught;

    private OomInfoManager(String processName) {
        this.processName = processName;
    }

    /**
     * Null until initOomInfo has run.
     */
    public static synchronized OomInfoManager getInstance() {
        return instance;
    }

    /**
     * Starts the memory sampling and the trim-memory records, reads what the last launch left and
     * resets it for this launch.
     */
    public static synchronized void initOomInfo(NativeCrashHandler nativeCrashHandler, Context context) {
        MemStatMgr.setNativeInterface(nativeCrashHandler);
        MemStatMgr.initTotalMemAndSwap();
        MemStatMgr.setForegroundAppMinFreeMem(MemMinFreeConfig.getForegroundAppMinFreeMem());
        OomHandler.initInstance(context).registerOnTrimMemory();

        ComInfoManager comInfo = ComInfoManager.getCommonInfo(context);
        OomInfoManager manager = new OomInfoManager(comInfo.processName);
        // Read before the setters below overwrite the same keys; afterwards the stored values
        // describe this launch, not the last one.
        manager.lastForeground = "true".equals(Utils.getString(KEY_FOREGROUND + comInfo.processName, "false"));
        // A native crash leaves a record file instead of telling us.
        manager.lastCrashCaught = "true".equals(Utils.getString(KEY_CRASH_CAUGHT + comInfo.processName, "false"))
                || nativeCrashHandler.hasNativeRecordFiles();
        ELog.info("[OOM] last launch: foreground %b, crash caught %b", manager.lastForeground, manager.lastCrashCaught);
        // Published only after both last-launch flags are read, so isLastProcessSuspectedOom never
        // sees half-read state.
        instance = manager;

        // The current state is stored at once, so a kill before any later update still leaves a
        // value.
        manager.setAppForegroundLast(comInfo.isAppForeground());
        // Cleared so that only a crash caught during this launch counts at the next start.
        manager.setCrashCaught(false);
    }

    public boolean isLastProcessSuspectedOom() {
        // All three must hold: foreground at the end, no crash or native record, no confirmed ANR.
        return lastForeground && !lastCrashCaught && !lastAnr;
    }

    public void setAppForegroundLast(boolean isForeground) {
        Utils.putString(KEY_FOREGROUND + processName, String.valueOf(isForeground));
    }

    public void setCrashCaught(boolean isCaught) {
        Utils.putString(KEY_CRASH_CAUGHT + processName, String.valueOf(isCaught));
    }
}

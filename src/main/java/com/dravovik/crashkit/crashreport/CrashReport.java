/*
 * Starts the SDK once per process and lets the app post its own errors. initCrashReport sets the
 * debug flag and reads the common info, and stops there for a disabled channel. Otherwise it marks
 * the SDK started and brings up, in order, the database, task executor, attachments, strategy with
 * the server URL, uploads, crash manager with its monitors, extra-crash manager with its periodic
 * merge flush and mmap handler, then queries the strategy. Leftovers of earlier launches are
 * uploaded on the background executor, and stored crashes every CRASH_UPLOAD_INTERVAL_TIME.
 */
package com.dravovik.crashkit.crashreport;

import android.content.Context;

import com.dravovik.crashkit.CrashKitStrategy;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.mmap.MmapHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry: starts every part in order and posts errors the app reports.
 */
public class CrashReport {
    /**
     * The module id handed to CrashManager.init.
     */
    public static final int MODULE_ID = 1004;

    /**
     * Set only once the channel check passes, so a call for a disabled channel leaves it false and
     * a later call repeats the check.
     */
    private static boolean isInit = false;

    /**
     * Only the first call starts the SDK. A channel listed in the CS_DISABLE_CHANNELS meta-data
     * starts nothing.
     */
    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug, CrashKitStrategy strategy) {
        if (isInit) {
            ELog.warn("CrashKit has been initialized.");
            return;
        }
        // A default strategy carries a null server URL and no crash callback.
        if (strategy == null) {
            strategy = new CrashKitStrategy();
        }
        // ComInfoManager may not exist yet on the first call, which is why isDebug is also set on
        // comInfo below.
        setDebug(isDebug);
        ComInfoManager comInfo = ComInfoManager.getCommonInfo(context);
        if (comInfo.disableCrashKitChannels != null && comInfo.disableCrashKitChannels.contains(comInfo.appChannel)) {
            CLog.info("CrashKit is disabled for channel %s", comInfo.appChannel);
            return;
        }
        // Set before the parts start, so if one of them throws, a later call still returns at
        // once.
        isInit = true;
        comInfo.setAppId(appId);
        comInfo.isDebug = isDebug;
        DbManager.init(context);
        AsyncTaskHandler.getInstance();
        CrashAttachmentManager.initCrashAttachmentManager(comInfo);
        StrategyManager strategyManager = StrategyManager.init(context, strategy.getServerUrl());
        UploadManager.init(context);
        final CrashManager crashManager = CrashManager.init(MODULE_ID, context, false, strategy.getCrashHandleCallback());
        crashManager.startAllMonitor();
        ExtraCrashManager.getInstance(context);
        ExtraCrashManager.flushMergeMapPeriodically(CcStrategy.UPLOAD_ERROR_MAP_FLUSH_INTERVAL.getValue());
        MmapHandler.getInstance(context);
        comInfo.loadLastUserId();
        comInfo.getSdkVersions();
        strategyManager.queryStrategy(false);

        // Reports and attachments left by earlier launches.
        AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
            @Override
            public void run() {
                crashManager.clearUselessNativeRecordFiles();
                crashManager.uploadNativeRecordCrash();
                crashManager.uploadOomRecordCrash();
                crashManager.uploadMmkvliteRecordCrash();
                crashManager.uploadOomMmkvliteRecordCrash();
                UploadManager.getInstance().uploadPendingAttachments();
            }
        });
        crashManager.uploadCrashes(CrashManager.CRASH_UPLOAD_INTERVAL_TIME);
        CLog.info("CrashKit init end, appId: %s", appId);
    }

    /**
     * Can be called at any time; before the common info exists, only the log switch changes.
     */
    public static void setDebug(boolean isDebug) {
        ELog.isEnable = isDebug;
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo != null) {
            comInfo.isDebug = isDebug;
        }
    }

    /**
     * type is the error's name and message its message; subType, name and process go to the
     * extra info.
     */
    public static void postException2(int category, String type, String subType, String stack, String name, int process, String message) {
        // Each value passes through + "", so a null subType or name is stored as the text "null".
        Map<String, String> extraInfo = new HashMap<String, String>();
        extraInfo.put("subType", subType + "");
        extraInfo.put("name", name + "");
        extraInfo.put("process", process + "");
        // Posted with dump type 0 and no attachment; e.g. category 5 with process 2 gives extra
        // info subType, name and process "2".
        ExtraCrashManager.postCrash(Thread.currentThread(), category, type, message, stack, extraInfo, 0, null, null);
    }
}

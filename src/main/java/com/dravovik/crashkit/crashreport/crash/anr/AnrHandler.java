/*
 * Builds, confirms and hands off ANR crash records. processAnr captures the Java stacks of all
 * threads, packs them into a CrashDetailBean together with device data, logs and native trace
 * files written to the app's private directory in the last 30 seconds, and saves that record. It
 * then polls ActivityManager until the system reports this process as not responding. If that
 * happens it uploads or handles the record, and if not it deletes it. Further triggers that arrive
 * while an ANR is being handled only add their mechanism flag and save the record again. anrLock
 * guards the shared record and flags, and the three-argument getInstance must run before the
 * no-argument getInstance returns anything.
 */
package com.dravovik.crashkit.crashreport.crash.anr;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.common.info.AppInfo;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.LogUtil;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.CrashDetailBean;
import com.dravovik.crashkit.crashreport.crash.CrashHandlerHelper;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnrHandler {
    protected static final String ANR_EXCEPTION_TYPE = "ANR_EXCEPTION";
    /**
     * Poll interval of 500 ms; every wait count in waitForAnrProcessStateChanged is a multiple of
     * it.
     */
    protected static final long PROCESS_ERROR_STATE_WAITING_PERIOD = 1000 / 2;

    /**
     * Files in this directory are named global name prefix + one of these prefixes + a millisecond
     * timestamp + the matching suffix; traverseAndFindValidFile parses the timestamp back out of
     * that layout.
     */
    public static final String BACKUP_TRACEFILE_DIR = "crashKit";
    public static final String BACKUP_TRACEFILE_PREFIX = "crashKit_trace_";
    public static final String BACKUP_TRACEFILE_ENDFIX = ".txt";

    public static final String BACKUP_MINIDUMP_PREFIX = "crashKit_crash_minidump_";

    public static final String BACKUP_MINIDUMP_ENDFIX = ".dmp";
    public static final String BACKUP_STACKTRACE_FILE_NAME = "CrashKit_StackTrace_";
    public static final String BACKUP_STACKTRACE_FILE_ENDFIX = ".txt";
    public static final String BACKUP_STACKTRACE_MAPS_FILE_ENDFIX = ".maps";

    private final CrashHandlerHelper crashHandler;
    private final ComInfoManager comInfo;
    private final Object anrLock = new Object();

    /**
     * Non-null only from packing until the wait for the system's ANR state ends;
     * synchronizeAnrBean does nothing while it is null.
     */
    private CrashDetailBean anrCrash = null;
    private boolean isHandlingAnr = false;
    private boolean isSignalAnr = false;
    private boolean isUnityAnr = false;
    private boolean isUnrealAnr = false;
    /**
     * Set after the first attempt to swap in the engine main thread's native stack, so the trace
     * file is read at most once per ANR.
     */
    private boolean usingNativeThread = false;

    private static AnrHandler instance;

    private String traceDirPath;

    /**
     * -1 means no engine main thread is known; clearHandlingStat resets it, so the engine must set
     * it again for each ANR.
     */
    private static int mainThreadTid = -1;
    private static String mainThreadName = "";
    public static void setEngineMainThread(int tid, String name) {
        mainThreadTid = tid;
        mainThreadName = name;
    }

    /**
     * Returns null until the three-argument getInstance has created the handler.
     */
    public static synchronized AnrHandler getInstance() {
        return instance;
    }

    /**
     * Resets every per-ANR flag, including the engine main thread id, and tells the native side
     * that handling has finished; processAnr calls it on each exit after it sets isHandlingAnr.
     */
    private void clearHandlingStat() {
        synchronized (anrLock) {
            this.anrCrash = null;
            isSignalAnr = false;
            isUnityAnr = false;
            isUnrealAnr = false;
            mainThreadTid = -1;
            usingNativeThread = false;
            this.isHandlingAnr = false;
            NativeBridge.getInstance().handleAnrFinish();
        }
    }

    public boolean isProcessingAnr() {
        return this.isHandlingAnr;
    }

    public static AnrHandler getInstance(Context context,
                                         ComInfoManager comInfoManager, CrashHandlerHelper crashHandlerHelper) {
        if (instance == null) {
            instance = new AnrHandler(context, comInfoManager, crashHandlerHelper);
        }
        return instance;
    }

    private AnrHandler(Context ctx, ComInfoManager comInfoManager,
                       CrashHandlerHelper crashHandler) {

        traceDirPath = ctx.getDir(BACKUP_TRACEFILE_DIR, Context.MODE_PRIVATE).getAbsolutePath();
        comInfo = comInfoManager;
        this.crashHandler = crashHandler;
    }

    /**
     * Worked example: a wait of 10000 ms gives waitTimes 20, and because the do-while checks
     * countTimes++ afterwards it polls 21 times, about 10.5 s. A background wait of 3000 ms gives
     * 6, so six background polls in a row stop the wait early. Any foreground poll resets that
     * count, and 0 turns the background cut-off off. The method returns null on timeout, on the
     * background cut-off or on any exception.
     */
    protected ProcessErrorStateInfo waitForAnrProcessStateChanged(Context ctx,
                                                                     long waitTimeMillis, long waitBgTimeMillis) {
        try {
            if (waitTimeMillis < 0)
                waitTimeMillis = 0;

            ELog.debug("[AnrHandler] waiting for process state!");
            ActivityManager activityManager = ((ActivityManager) ctx
                    .getSystemService(Context.ACTIVITY_SERVICE));
            List<ProcessErrorStateInfo> lstError;

            long waitTimes = waitTimeMillis / PROCESS_ERROR_STATE_WAITING_PERIOD;
            long waitBgTimes = waitBgTimeMillis / PROCESS_ERROR_STATE_WAITING_PERIOD;
            int countTimes = 0;
            int countBgTimes = 0;

            do {
                ELog.debug("[AnrHandler] waiting!");
                if ((lstError = activityManager
                        .getProcessesInErrorState()) != null) {
                    for (ProcessErrorStateInfo one : lstError) {
                        ELog.debug("[AnrHandler] state info is %s %d",
                                one.processName, one.condition);
                        // Only a NOT_RESPONDING entry for this very pid counts; other processes in
                        // error state are skipped.
                        if (one.condition == ProcessErrorStateInfo.NOT_RESPONDING
                                && one.pid == Process.myPid()) {
                            ELog.debug("[AnrHandler] find not responding state of this process!");
                            return one;
                        }
                    }
                }
                if (waitBgTimes > 0) {
                    if (comInfo.isAppForeground()) {
                        countBgTimes = 0;
                    } else {
                        countBgTimes++;
                        if (countBgTimes >= waitBgTimes) {
                            break;
                        }
                    }
                }

                Utils.sleep(PROCESS_ERROR_STATE_WAITING_PERIOD);
            } while (countTimes++ < waitTimes);
            ELog.debug("end!");
        } catch (Exception e) {
            ELog.error(e);
        }

        return null;
    }

    /**
     * Handles an ANR raised directly by the caller. It does not wait for the system to confirm it,
     * takes no lock and ignores isHandlingAnr. If capturing the stacks fails, the map holds the
     * error message under "main", so the main stack lookup can still find an entry when the main
     * thread's name starts with "main".
     */
    public boolean processCustomAnr(Context context) {
        ELog.debug("[processCustomAnr] Receive a custom anr.");

        Map<String, String> stack;
        try {
            stack = Utils.getJavaStacksOfThreads(200000, false);
        } catch (Throwable th) {
            ELog.error(th);
            stack = new HashMap<>();
            stack.put("main", th.getMessage());
        }

        CrashDetailBean crashDetailBean = packAnrDatas2CrashBean(context,
                System.currentTimeMillis(), stack);

        if (crashDetailBean == null) {
            ELog.error("pack anr fail!");
            return false;
        }

        CrashHandlerHelper.printCrashLog("ANR", Utils.getTime(), crashDetailBean.processName,
                "main", crashDetailBean.exceptionStack, crashDetailBean);

        // A non-negative _id is taken to mean the record was stored.
        if (crashDetailBean._id >= 0) {
            ELog.info("backup anr record success!");
        } else {
            ELog.warn("backup anr record fail!");
        }

        // The record is uploaded directly only when handleCrashBean returns false;
        // onCrashHandleEnd runs in both cases.
        if (!crashHandler.handleCrashBean(crashDetailBean)) {
            crashHandler.uploadCrash(crashDetailBean, CrashManager.MAX_CRASH_PROCESS_TIME, true);
        }
        crashHandler.onCrashHandleEnd(crashDetailBean);
        return true;
    }

    /**
     * anrMechanism 0, 1 and 2 set the signal, first engine and second engine flags, and any other
     * value sets none. The flags add up over repeated triggers, so one record can list several
     * mechanisms. A trigger that arrives while handling is in progress only saves the record again
     * and returns true.
     */
    public boolean processAnr(Context context, int anrMechanism) {
        synchronized (anrLock) {
            switch (anrMechanism) {
                case 0:
                    isSignalAnr = true;
                    break;
                case 1:
                    isUnityAnr = true;
                    break;
                case 2:
                    isUnrealAnr = true;
                    break;
            }
            if (isHandlingAnr) {
                synchronizeAnrBean();
                return true;
            }
            isHandlingAnr = true;
        }

        // Kept as the fallback map when stack capture throws, so the error message still lands
        // under "main".
        Map<String, String> stack = new HashMap<>();

        try {
            stack = Utils.getJavaStacksOfThreads(200000, false);
        } catch (Throwable th) {
            ELog.error(th);
            stack.put("main", th.getMessage());
        }

        CrashDetailBean crashDetailTmpBean;
        // Packed under the lock, so a concurrent trigger's synchronizeAnrBean sees either null or
        // the finished record.
        synchronized (anrLock) {
            crashDetailTmpBean = this.anrCrash = packAnrDatas2CrashBean(context,
                    System.currentTimeMillis(), stack);
        }

        if (crashDetailTmpBean == null) {
            ELog.error("pack anr fail!");
            clearHandlingStat();
            return false;
        }

        synchronized (anrLock) {
            // First save of the record, now tagged with the mechanisms known so far.
            synchronizeAnrBean();
        }

        // The strategy values are in seconds; for example, 10 becomes 10000 ms.
        ProcessErrorStateInfo processState = waitForAnrProcessStateChanged(
                context, CcStrategy.ANR_PROCESS_STATE_WAIT_TIME.getValue() * 1000,
                CcStrategy.ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME.getValue() * 1000);

        // Once the wait is over the record is final: a later trigger finds no record to change or
        // save again while this one is removed or uploaded.
        synchronized (anrLock) {
            this.anrCrash = null;
        }

        // The system never reported this process as not responding, so the saved record is deleted
        // and false is returned.
        if (processState == null) {
            ELog.debug("[AnrHandler] This is not a anr.");
            List<CrashDetailBean> crashes = new ArrayList<>(1);
            crashes.add(crashDetailTmpBean);
            crashHandler.removeCrashByDetails(crashes);
            clearHandlingStat();
            return false;
        }

        String time = Utils.getTime();

        CrashHandlerHelper.printCrashLog("ANR", time,
                crashDetailTmpBean.processName, crashDetailTmpBean.threadName,
                crashDetailTmpBean.exceptionStack, crashDetailTmpBean);

        // The system's short and long messages and process name replace the values set when the
        // record was packed.
        crashDetailTmpBean.exceptionMsg = processState.shortMsg;
        crashDetailTmpBean.anrMessages.put("CS_CR_01", processState.longMsg);
        crashDetailTmpBean.processName = processState.processName;

        OomInfoManager.getInstance().setCrashCaught(true);
        if (!crashHandler.handleCrashBean(crashDetailTmpBean)) {
            crashHandler.uploadCrash(crashDetailTmpBean, CrashManager.MAX_CRASH_PROCESS_TIME, true);
        }
        crashHandler.onCrashHandleEnd(crashDetailTmpBean);
        clearHandlingStat();
        return true;
    }

    /**
     * Only forwards to the native side when the strategy switch is on; otherwise it just logs.
     */
    public void processEngineAnr(int anrMechanism) {
        if (CcStrategy.ENABLE_ENGINE_ANR.getValue()) {
            NativeBridge.getInstance().processEngineAnr(anrMechanism);
        } else {
            ELog.error("Engine ANR disabled");
        }
    }

    /**
     * Both callers hold anrLock. The mechanism string lists the set flags in a fixed order, each
     * literal ending in a semicolon. The record is saved again on every call, so each trigger
     * persists the latest tags.
     */
    private void synchronizeAnrBean() {
        if (anrCrash == null) {
            return;
        }

        String anrMechanism = "";

        if (isSignalAnr) {
            anrMechanism += "Signal Quit;";
        }
        if (isUnityAnr) {
            anrMechanism += "Unity Watchdog;";
        }
        if (isUnrealAnr) {
            anrMechanism += "Unreal Watchdog;";
        }

        anrCrash.anrMechanism = anrMechanism;

        // The swap needs the strategy switch, an engine watchdog trigger, a known engine main
        // thread id and a native stack trace file, and it happens only once per ANR.
        if (CcStrategy.ENABLE_ANR_MAIN_THREAD_IMPROVE.getValue()
                && !usingNativeThread
                && (isUnityAnr || isUnrealAnr)
                && mainThreadTid != -1
                && !Utils.isEmpty(anrCrash.nativeStackTracePath)) {
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferReader = null;
            try {
                bufferReader = new BufferedReader(new FileReader(anrCrash.nativeStackTracePath));
                String line;
                // States: 0 searches for the thread header, 1 waits for the "Stack:" line, 2
                // collects lines until the dashed separator, and 3 is done. For tid 1234 it
                // matches lines starting with "[Thread 1234]"; the closing bracket keeps "[Thread
                // 12345]" from matching.
                int state = 0;
                while (true) {
                    if ((line = bufferReader.readLine()) == null) {
                        break;
                    }

                    switch (state) {
                        case 0: {
                            String prefix = "[Thread " + mainThreadTid + "]";
                            if (line.startsWith(prefix)) {
                                state = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (line.startsWith("Stack:")) {
                                state = 2;
                            }
                            break;
                        }
                        case 2: {
                            if (line.equals("----------------------------")) {
                                state = 3;
                            } else {
                                sb.append(line).append("\n");
                            }
                            break;
                        }
                    }

                    if (state == 3) {
                        break;
                    }
                }
                // only take the native stack when the main thread section was fully read
                if (state == 3) {
                    anrCrash.exceptionStack = sb.toString();
                    // For example, name "GameMain" and tid 1234 give "GameMain(1234)"; an empty
                    // name keeps the default thread name.
                    if (!mainThreadName.isEmpty()) {
                        anrCrash.threadName = mainThreadName + "(" + mainThreadTid + ")";
                    }
                }
            } catch (Throwable th) {
                ELog.error(th);
            } finally {
                try {
                    if (bufferReader != null) {
                        bufferReader.close();
                    }
                } catch (Throwable th) {
                    ELog.error(th);
                }
            }
            // Set even when the file could not be read or the section was incomplete, so later
            // triggers do not retry.
            usingNativeThread = true;
        }

        crashHandler.saveCrash(anrCrash);
    }

    /**
     * Accepts the record only if the exit time under "M23" lies within the strategy's window of
     * seconds around the crash time. For example, a value of 60 allows a difference of up to 60000
     * ms either way. Inside that window, engine watchdog records pass without the reason check
     * when that check is switched off; otherwise the reason under "M20" must be REASON_ANR. A
     * missing key or a null mechanism throws, is logged, and gives false.
     */
    public static boolean checkShouldUploadAnr(CrashDetailBean crash, JSONObject exitInfo) {
        try {
            long anrTime = exitInfo.getLong("M23");
            long timeDelta = anrTime - crash.exceptionTime;
            if (timeDelta > CcStrategy.ANR_EXIT_INFO_TIME_DELTA.getValue() * 1000L
                    || timeDelta < -CcStrategy.ANR_EXIT_INFO_TIME_DELTA.getValue() * 1000L) {
                return false;
            }

            if (!CcStrategy.ENABLE_UNITY_ANR_REASON_CHECK.getValue()
                    && crash.anrMechanism.contains("Unity")) {
                return true;
            }

            int reason = exitInfo.getInt("M20");
            if (reason == ApplicationExitInfo.REASON_ANR) {
                return true;
            }
        } catch (Throwable th) {
            ELog.error(th);
        }
        return false;
    }

    /**
     * Never returns null; any exception is logged and the partly filled bean is returned.
     */
    protected CrashDetailBean packAnrDatas2CrashBean(Context context, long exceptionTime,
                                                     Map<String, String> stack) {


        CrashDetailBean crashBean = new CrashDetailBean();
        crashHandler.setCrashUuid(crashBean);

        try {
            crashBean.availRam = DeviceInfo.getRamAvailSize();
            crashBean.availRom = DeviceInfo.getRomAvailSize();
            crashBean.availSdcard = DeviceInfo.getFreeSdCard();
            crashBean.totalRam = comInfo.getTotalRam();
            crashBean.totalRom = comInfo.getTotalRom();
            crashBean.totalSdcard = comInfo.getTotalSdcard();

            // logcat
            if (!DeviceInfo.lowMemory(context)
                    && !CcStrategy.DISABLE_LOGCAT.getValue()) {
                crashBean.sysLog = Utils.readLogcatContent(context,
                        CrashManager.MAX_CRASH_LOG_LENGTH,
                        CrashManager.LOG_TAG_FILTER);
            }

            crashBean.type = 3;
            crashBean.deviceId = comInfo.getDeviceId();
            crashBean.crashProductVersion = comInfo.appVersion;
            crashBean.crashCountry = comInfo.getCountryName();
            crashBean.userId = comInfo.getUserId();
            crashBean.exceptionType = ANR_EXCEPTION_TYPE;

            Thread mainThread = Looper.getMainLooper().getThread();

            // stack
            if (stack != null) {
                // Takes the first key starting with the main thread's name; HashMap order is not
                // fixed, so with several matching keys the chosen one can vary.
                for (String threadName : stack.keySet()) {
                    if (threadName.startsWith(mainThread.getName())) {
                        crashBean.exceptionStack = stack.get(threadName);
                        break;
                    }
                }
            }

            if (TextUtils.isEmpty(crashBean.exceptionStack)) {
                crashBean.exceptionStack = "main stack is null , some error may be encountered.";
            }

            crashBean.anrMessages = new HashMap<>();

            // address
            int index = crashBean.exceptionStack != null ? crashBean.exceptionStack
                    .indexOf("\n") : -1;
            crashBean.exceptionAddr = index > 0 ? crashBean.exceptionStack
                    .substring(0, index) : "GET_FAIL";
            crashBean.exceptionTime = exceptionTime;
            if (crashBean.exceptionStack != null) {
                crashBean.stackHash = Utils.getUniqueIdForContent(crashBean.exceptionStack.getBytes());
            }
            crashBean.allThreadStacks = stack;
            crashBean.processName = AppInfo.getProcessName(context, Process.myPid());
            // Default name, which synchronizeAnrBean may later replace with the engine main
            // thread's name.
            crashBean.threadName = "main(1)";
            crashBean.romId = comInfo.getRomId();
            crashBean.pluginList = comInfo.getPluginsCopy();
            crashBean.soList = comInfo.getNativeSoFiles();
            crashBean.nativeRqdVersion = comInfo.nativeSoVersion;
            crashBean.launchTime = comInfo.launchTime;
            crashBean.isFrontProcess = comInfo.isAppForeground();

            // user custom data
            if (!DeviceInfo.lowMemory(context)) {
                crashHandler.handleUserCallback(crashBean);
            }

            crashBean.userSceneTagStr = comInfo.getUserSceneTagStr();
            crashBean.serverSceneTag = comInfo.getServerSceneTag();
            crashBean.userKeyValue = comInfo.getCopyOfUserKeyValue();
            crashBean.serverKeyValue = comInfo.getCopyOfServerKeyValue();

            crashBean.screenShotPath = Utils.screenShot(context);
            crashBean.userLog = LogUtil.getLogCompressBytes();

            // Each lookup only accepts a file whose name carries a timestamp less than 30 s old.
            File traceFile = traverseAndFindValidFile(CrashKitSettings.getNamePrefix() + BACKUP_TRACEFILE_PREFIX, BACKUP_TRACEFILE_ENDFIX);
            ELog.info("traceFile is %s", traceFile);
            if (traceFile != null) {
                crashBean.nativeTombPath = traceFile.getAbsolutePath();
            }

            File minidumpFile = traverseAndFindValidFile(CrashKitSettings.getNamePrefix() + BACKUP_MINIDUMP_PREFIX, BACKUP_MINIDUMP_ENDFIX);
            ELog.info("minidumpFile is %s", minidumpFile);
            if (minidumpFile != null) {
                crashBean.nativeMinidumpPath = minidumpFile.getAbsolutePath();
            }

            File stacktraceFile = traverseAndFindValidFile(CrashKitSettings.getNamePrefix() + BACKUP_STACKTRACE_FILE_NAME, BACKUP_STACKTRACE_FILE_ENDFIX);
            ELog.info("stacktraceFile is %s", stacktraceFile);
            if (stacktraceFile != null) {
                crashBean.nativeStackTracePath = stacktraceFile.getAbsolutePath();
                // The maps file is only read when a stack trace file was found.
                String maps = parseMapRecord();
                crashBean.crashInfos = "System SO infos:\n" + maps;
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return crashBean;
    }

    /**
     * Skips the first line and indents each remaining line by two spaces. It returns null if the
     * file is missing, unreadable, empty or fails to read. Once a reader has been opened, the file
     * is deleted in the finally block whatever the outcome.
     */
    private String parseMapRecord() {
        File mapRecord = traverseAndFindValidFile(CrashKitSettings.getNamePrefix() + BACKUP_STACKTRACE_FILE_NAME, BACKUP_STACKTRACE_MAPS_FILE_ENDFIX);
        if (mapRecord != null && mapRecord.exists() && mapRecord.canRead()) {
            BufferedReader reader = Utils.getFileReader(mapRecord);
            if (reader == null){
                return null;
            }
            String maps;
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                // the first line is skipped; an empty file yields nothing
                if (reader.readLine() == null) {
                    return null;
                }

                while ((line = reader.readLine()) != null) {
                    builder.append("  ").append(line).append("\n");
                }

                maps = builder.toString();
            } catch (Throwable th) {
                ELog.warn(th);
                return null;
            }
            finally {
                try {
                    reader.close();
                } catch (Exception e) {
                    ELog.warn(e);
                }
                mapRecord.delete();
            }
            return maps;
        }
        return null;
    }

    /**
     * Parses the text between the prefix and the suffix as a millisecond timestamp. For example, a
     * timestamp of 100000 against a current time of 120000 gives a delay of 20 s, which is under
     * 30, so that file is returned. Names that do not parse are skipped. A timestamp later than
     * now gives a negative delay and also qualifies. The first qualifying file in listFiles order
     * is returned.
     */
    private File traverseAndFindValidFile(String prefix, String suffix) {
        long currentTime = System.currentTimeMillis();
        try {
            File traceDir = new File(traceDirPath);
            if (traceDir.exists() && traceDir.isDirectory()) {
                File[] traceFiles = traceDir.listFiles();
                if (traceFiles != null && traceFiles.length != 0) {
                    int length = prefix.length();
                    for (File traceFile : traceFiles) {
                        String name = traceFile.getName();
                        if (name.startsWith(prefix)) {
                            try {
                                int index = name.indexOf(suffix);
                                if (index > 0) {
                                    long time = Long.parseLong(name.substring(length, index));
                                    long delay = (currentTime - time) / 1000;
                                    ELog.debug("current time %d trace time is %d s", currentTime, time);
                                    ELog.debug("current time minus trace time is %d s", delay);
                                    if (delay < 30) {
                                        return traceFile;
                                    }
                                }
                            } catch (Throwable th) {
                                ELog.debug("Trace file that has invalid format: " + name);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            ELog.warn(th);
        }
        return null;
    }

    /**
     * Blocks the calling thread in 5 s sleeps up to 30 times, about 150 s in all, and stops early
     * if a sleep throws; when run on the main thread this is long enough to raise an ANR.
     */
    public void testAnrCrash() {
        int count = 0;
        do {
            try {
                count++;
                ELog.info("try main sleep for make a test anr! try:%d/30 , kill it if you don't want to wait!",
                        count);
                Utils.sleep(5000);
            } catch (Throwable e) {
                ELog.error(e);
                break;
            }
        } while (count < 30);
    }
}

package com.dravovik.crashkit.crashreport.crash.jni;

import android.content.Context;

import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.CrashDetailBean;
import com.dravovik.crashkit.crashreport.crash.CrashHandlerHelper;

import java.util.Map;

/**
 * Turns one native crash into a type 2 report and hands it to CrashHandlerHelper. The crash comes
 * as the key/values of a record file the library left (keys below), or from a caller that has
 * the same values.
 */
public class NativeExceptionHandler {
    /** Signal name, e.g. "SIGSEGV". */
    public static final String KEY_SIGNAL = "signal";
    /** si_code name, e.g. "SEGV_MAPERR". */
    public static final String KEY_CODE = "code";
    /** Fault address, hex text. */
    public static final String KEY_FAULT_ADDR = "fault_addr";
    /** Crash time in ms. */
    public static final String KEY_TIME = "time";
    public static final String KEY_PID = "pid";
    public static final String KEY_TID = "tid";
    public static final String KEY_THREAD = "thread";
    public static final String KEY_PROCESS = "process";
    public static final String KEY_APP_VERSION = "app_version";
    /** Launch time (ms) of the process that crashed. */
    public static final String KEY_LAUNCH_TIME = "launch_time";
    /** "true" when the app was in the foreground. */
    public static final String KEY_FOREGROUND = "foreground";
    /** The crashed thread's stack, one frame a line. */
    public static final String KEY_STACK = "stack";

    private final Context context;
    private final ComInfoManager comInfo;
    private final CrashHandlerHelper crashHandler;

    public NativeExceptionHandler(Context context, ComInfoManager comInfo, CrashHandlerHelper crashHandler) {
        this.context = context;
        this.comInfo = comInfo;
        this.crashHandler = crashHandler;
    }

    /**
     * Stores and uploads the report. A crash of this launch (its launch time is ours) also runs the
     * app's callback and ends with onCrashHandleEnd; a crash of an earlier launch does neither.
     */
    public boolean handleNativeException(Map<String, String> record) {
        if (record == null || record.isEmpty()) {
            return false;
        }
        // A missing or non-numeric launch time parses to -1, so such a crash counts as one of an
        // earlier launch.
        boolean isThisLaunch = parseLong(record.get(KEY_LAUNCH_TIME), -1L) == comInfo.launchTime;
        CrashDetailBean bean = packageNativeCrash(record, isThisLaunch);

        CrashHandlerHelper.printCrashLog("NATIVE_CRASH", Utils.getTime(), bean.processName,
                bean.threadName, bean.exceptionMsg + "\n" + bean.exceptionStack, bean);

        if (!crashHandler.handleCrashBean(bean)) {
            crashHandler.uploadCrash(bean, 3000L, false);
        }
        // Runs after the report has been stored or upload started.
        if (isThisLaunch) {
            crashHandler.onCrashHandleEnd(bean);
        }
        return true;
    }

    private CrashDetailBean packageNativeCrash(Map<String, String> record, boolean isThisLaunch) {
        CrashDetailBean bean = new CrashDetailBean();
        crashHandler.setCrashUuid(bean);
        bean.type = 2;
        // No usable time in the record falls back to now.
        bean.exceptionTime = parseLong(record.get(KEY_TIME), System.currentTimeMillis());

        String signal = record.get(KEY_SIGNAL);
        // A missing signal becomes the text "null", here and at the start of the message.
        bean.exceptionType = signal + "";
        // e.g. "SIGSEGV(SEGV_MAPERR)@0x0"
        StringBuilder msg = new StringBuilder().append(signal);
        if (!Utils.isEmpty(record.get(KEY_CODE))) {
            msg.append("(").append(record.get(KEY_CODE)).append(")");
        }
        if (!Utils.isEmpty(record.get(KEY_FAULT_ADDR))) {
            msg.append("@").append(record.get(KEY_FAULT_ADDR));
        }
        bean.exceptionMsg = msg.toString();

        String stack = record.get(KEY_STACK);
        if (stack == null) {
            stack = "";
        }
        int index = stack.indexOf("\n");
        // First stack line, e.g. "#00 pc 0001a2b4 libc.so" from a multi-line stack. A stack
        // starting with a newline has index 0, so the whole stack is kept.
        bean.exceptionAddr = index > 0 ? stack.substring(0, index) : stack;
        bean.exceptionStack = stack;
        // Equal stacks give equal hashes; an empty stack is hashed too.
        bean.stackHash = Utils.getUniqueIdForContent(stack.getBytes());

        String process = record.get(KEY_PROCESS);
        bean.processName = Utils.isEmpty(process) ? comInfo.processName : process;
        // E.g. "main(1234)"; a missing thread or tid shows as "null".
        bean.threadName = record.get(KEY_THREAD) + "(" + record.get(KEY_TID) + ")";
        bean.launchTime = parseLong(record.get(KEY_LAUNCH_TIME), comInfo.launchTime);
        String version = record.get(KEY_APP_VERSION);
        bean.crashProductVersion = Utils.isEmpty(version) ? comInfo.appVersion : version;
        // Only the exact text "true" counts as foreground.
        bean.isFrontProcess = "true".equals(record.get(KEY_FOREGROUND));

        // Sizes are read now, while the report is built; for a crash of an earlier launch they
        // describe this launch.
        bean.availRam = DeviceInfo.getRamAvailSize();
        bean.availRom = DeviceInfo.getRomAvailSize();
        bean.availSdcard = DeviceInfo.getFreeSdCard();
        bean.totalRam = comInfo.getTotalRam();
        bean.totalRom = comInfo.getTotalRom();
        bean.totalSdcard = comInfo.getTotalSdcard();
        bean.deviceId = comInfo.getDeviceId();
        bean.userId = comInfo.getUserId();
        bean.crashCountry = comInfo.getCountryName();
        bean.romId = comInfo.getRomId();
        bean.nativeRqdVersion = comInfo.nativeSoVersion;
        bean.soList = comInfo.getNativeSoFiles();
        bean.pluginList = comInfo.getPluginsCopy();

        // The app's callback runs only for a crash of this launch and not while the device reports
        // low memory.
        if (isThisLaunch && !DeviceInfo.lowMemory(context)) {
            crashHandler.handleUserCallback(bean);
        }

        bean.userSceneTagStr = comInfo.getUserSceneTagStr();
        bean.serverSceneTag = comInfo.getServerSceneTag();
        bean.serverKeyValue = comInfo.getCopyOfServerKeyValue();
        // The key/values and log the library kept for the crashed process.
        bean.userKeyValue = comInfo.getLastUserKeyValue();
        String lastUserLog = comInfo.getLastUserLog();
        if (lastUserLog != null) {
            // With no kept log, userLog stays unset.
            bean.userLog = Utils.zipFileAndCacheToBytes(null, lastUserLog, "crashkitlog.txt");
        }
        return bean;
    }

    private static long parseLong(String text, long def) {
        try {
            // A null text throws too and gets the default.
            return Long.parseLong(text);
        } catch (Throwable t) {
            ELog.debug("[Native] not a number: %s", text);
            return def;
        }
    }
}

/*
 * Builds and queues extra error and jank reports that come from outside the normal crash path,
 * such as script, OOM, custom and manual dump errors. The static postCrash, postCrash2 and
 * postJank entry points run on the caller's thread and decide whether a report goes ahead: known
 * type, reporting enabled, random drop, merging, frequency limit, and an optional native dump
 * request. An accepted report becomes a task on AsyncTaskHandler, which calls handleExtraCrash or
 * handleJank on the singleton. Those methods fill a CrashDetailBean through packageCrashData or
 * packageJankData, then hand it to the shared CrashHandlerHelper to be stored or uploaded.
 * getInstance must run before any post call; otherwise the post methods log an error and return.
 */
package com.dravovik.crashkit.crashreport.crash;

import android.content.Context;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.CrashReport;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.LogUtil;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;
import com.dravovik.crashkit.crashreport.crash.jni.NativeCrashHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Lazily created singleton. Its instance fields come from CrashManager and ComInfoManager at
 * construction. The throttling and caching state is held in static fields that every caller
 * shares.
 */
public class ExtraCrashManager {

    /**
     * Bit tested against CcStrategy.ERROR_UPLOAD_SWITCHES in packageCrashData; when it is set,
     * script and custom errors may carry the open-fd description.
     */
    private static final int    ERROR_UPLOAD_SWITCH_FD       = 1;
    /**
     * Minimum gap in milliseconds between fd descriptions attached to non-FD_Report errors; type
     * 12 does not check it.
     */
    private static final int    ERROR_UPLOAD_FD_INTERVAL     = 5000;

    /**
     * Bit flags for the switches argument of postJank, tested in packageJankData. For example,
     * switches 5 (1 | 4) collects logcat and user key-values but no custom log, no callback output
     * and no all-thread Java stacks.
     */
    private static final int    JANK_SYSTEM_LOG              = 1;
    private static final int    JANK_CUSTOM_LOG              = 2;
    private static final int    JANK_CUSTOM_KV               = 4;
    private static final int    JANK_CALLBACK_INFO           = 8;
    private static final int    JANK_AUTO_DUMP_STACK         = 16;
    private static final int    JANK_ANDROID_ALL_JAVA_STACK  = 32;

    private StrategyManager     strategyManager;
    private ComInfoManager      comInfoManager;
    /**
     * The same CrashHandlerHelper instance that CrashManager holds, so both managers store and
     * upload reports through one helper.
     */
    private CrashHandlerHelper  crashHandler;
    private Context             context;
    private static ExtraCrashManager instance;

    /**
     * The first Context passed in is kept for logcat reads, screenshots and the private trace
     * directory lookup.
     */
    private ExtraCrashManager(Context context) {
        final CrashManager crashManager = CrashManager.getInstance();
        if (crashManager == null)
            return;

        strategyManager = StrategyManager.getInstance();
        comInfoManager = ComInfoManager.getCommonInfo(context);
        crashHandler = crashManager.crashHandler;
        this.context = context;

        // Deferred, so the reflective class lookup in notifyAgents runs as a background task
        // instead of inside getInstance.
        AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
            @Override
            public void run() {
                notifyAgents();
            }
        });
    }

    /**
     * Returns false when the cloud switch USER_ERROR_REPORT_ENABLE is off, or when the type's
     * decimal string (for example "5" for type 5) appears in UPLOAD_ERROR_DISABLE_TYPE. Each
     * refusal logs a warning with the type number and its name.
     */
    private boolean checkUploadStrategy(int type, String uploadType) {
        if (!CcStrategy.USER_ERROR_REPORT_ENABLE.getValue()) {
            ELog.warn("[ExtraCrashManager] %s(category=%d) report is disabled.", uploadType, type);
            return false;
        }
        String[] closeType = CcStrategy.UPLOAD_ERROR_DISABLE_TYPE.getValue();
        if (Utils.isContainKey(closeType, type + "")) {
            ELog.warn("[ExtraCrashManager] %d,%s report is disabled.", type, uploadType);
            return false;
        }
        return true;
    }

    /**
     * Starts the helper's periodic flush of merged errors. A zero or negative interval starts
     * nothing. It reads the static instance, so getInstance must have run first.
     */
    public static void flushMergeMapPeriodically(long interval) {
        if (interval > 0) {
            instance.crashHandler.startFlushThread(interval);
        }
    }

    /**
     * The first call creates the instance with its Context; later calls return that instance and
     * ignore their argument.
     */
    public static ExtraCrashManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExtraCrashManager(context);
        }

        return instance;
    }

    /**
     * postCrash compares RANDOM.nextInt(MAX_RANDOM), a value from 0 to 9999, against
     * UPLOAD_ERROR_DROP_THRESHOLD.
     */
    private static final Random RANDOM         = new Random();
    private static final int    MAX_RANDOM     = 10000;

    /**
     * Name stems for native dump files. traverseAndFindValidTraces expects a file name made of
     * CrashKitSettings.getNamePrefix() + stem + creation time in ms + ending. The stack trace stem
     * is used with both .txt and .maps endings.
     */
    public static final String  BACKUP_MANNUAL_TRACEFILE_NAME_ERROR = "jni_mannual_error_trace_";
    public static final String  BACKUP_MANUAL_MINIDUMP_NAME     = "crashKit_error_minidump_";
    public static final String  BACKUP_STACKTRACE_FILE_NAME     = "CrashKit_StackTrace_";
    private static final String BACKUP_STACKTRACE_FILE_ENDFIX   = ".txt";
    public static final String  BACKUP_STACKTRACE_MAPS_FILE_ENDFIX = ".maps";
    private static final String BACKUP_MINIDUMP_ENDFIX          = ".dmp";
    /**
     * Passed to Context.getDir, which returns an app-private directory with this name plus the
     * "app_" prefix that Android adds.
     */
    private static final String BACKUP_TRACEFILE_DIR            = "crashKit";
    private static final String BACKUP_TRACEFILE_ENDFIX         = ".txt";
    /**
     * Time of the last error accepted by frequency control. It is read and written only while
     * holding LAST_ERROR_TIME_LOCK.
     */
    private static long         lastErrorTime                   = 0L;
    private static final Object LAST_ERROR_TIME_LOCK            = new Object();
    /**
     * Time of the last native dump request, shared by all three dump kinds. It starts at 0, so the
     * first request passes the 30-second check.
     */
    private static long         lastDumpNativeTime;
    public  static final String UUID_SWITCH_PREFIX              = "ERROR_STACK_ADD_UUID_";
    /**
     * Cache from a .so file name to its formatted UUID text from NativeBridge. Names whose lookup
     * returned null are not stored, so they are looked up again on each later report.
     */
    private static Map<String, String> mapUuidInfo              = new HashMap<>();
    /**
     * Executable mappings from /proc/self/maps. getMaps reads them once, and every later report in
     * the process reuses them.
     */
    private static StringBuffer maps                            = new StringBuffer();
    private static String il2cppUuid                            = null;
    /**
     * Time of the last fd description attached by the interval rule. It is read and written only
     * under ERROR_UPLOAD_FD_LOCK.
     */
    private static long lastUploadFdTime                        = 0L;
    private static final Object ERROR_UPLOAD_FD_LOCK            = new Object();

    /**
     * Maps a numeric error type to the name used in logs and passed on as uploadType. Custom types
     * become "CUSTOM_" followed by the number from CrashDetailBean.customErrorType2Num. Any other
     * unknown type returns null, and postCrash then drops the report. Every recognised type also
     * writes an error-level log line.
     */
    private String getType(int type) {
        String ret = null;
        switch (type) {
        case 1000:
            ret = "EnterSubMap";
            break;
        case 9:
            ret = "OOM";
            break;
        case 14:
            ret = "STUCK";
            break;
        case 6:
            ret = "LUA";
            break;
        case 5:
            ret = "JS";
            break;
        case 8:
            ret = "H5";
            break;
        case 10:
            ret = "LOG_STATICS";
            break;
        case 11:
            ret = "DUMP";
            break;
        case 12:
            ret = "FD_Report";
            break;
        case 4:
            ret = "Unity";
            break;
        default:
            if (CrashDetailBean.isCustomErrorType(type)) {
                ret = "CUSTOM_" + CrashDetailBean.customErrorType2Num(type);
            } else {
                ELog.warn("[ExtraCrashManager] Unknown extra crash type: %d", type);
                return null;
            }
            break;
        }
        ELog.error("[ExtraCrashManager] %s Crash Happen", ret);
        return ret;
    }

    /**
     * Looks up the game agent class by name and sets its sdkPackageName field through
     * Utils.setReflectField, passing null as the target object. If the class cannot be loaded, the
     * exception is caught and only an info line is logged.
     */
    private void notifyAgents() {
        ELog.debug("[ExtraCrashManager] Trying to notify CrashKit agents.");

        try {
            Class<?> gameAgentClass = Class.forName("com.dravovik.crashkit.agent.GameAgent");
            Utils.setReflectField(gameAgentClass, "sdkPackageName", "com.dravovik.crashkit", null);
            ELog.debug("[ExtraCrashManager] CrashKit game agent has been notified.");
        } catch (Throwable e) {
            ELog.info("[ExtraCrashManager] no game agent");
        }
    }
    
    /**
     * Fills the shared maps buffer only while it is empty; later calls return at once. It keeps
     * lines with rwx, r-x or --x permissions, each indented by two spaces. It skips any line
     * containing "(", such as kernel-annotated entries. A read error is logged, and whatever was
     * appended so far stays in the buffer.
     */
    private synchronized void getMaps() {
        if (maps.length() > 0) {
            return;
        }
        File mapFile = new File("/proc/self/maps");
        if (!mapFile.exists() || !mapFile.canRead()) {
            return;
        }
        BufferedReader content = null;
        try {
            int count = 0;
            String line;
            content = new BufferedReader(new FileReader(mapFile));
            while (true) {
                line = content.readLine();
                if (null == line) {
                    break;
                }
                if (line.contains("(")) {
                    continue;
                }
                if (line.contains("rwx") || line.contains("r-x") || line.contains("--x")) {
                    maps.append("  ").append(line).append("\n");
                    count++;
                }
                // The count is checked after each kept line, so reading stops once 2001 lines have
                // been kept.
                if (count > 2000) {
                    ELog.error("[getMaps]Error! More than 2000 lines, stop parsing!");
                    break;
                }
            }
        } catch (Throwable e) {
            ELog.error(e.getMessage());
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (Throwable e) {
                    ELog.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the report bean for one extra error. Type 10 (LOG_STATICS) returns right after the
     * id, type, time, name and message, so those uploads carry no device data. Every other type
     * gains device and app info, logcat, stacks, user data and attachments. Depending on the type
     * and cloud switches, it may also get a screenshot, an fd list and .so UUIDs spliced into the
     * stack.
     */
    private CrashDetailBean packageCrashData(
            Thread thread,
            int type,
            String errorName,
            String errorMessage,
            String stacks,
            Map<String, String> extraInfo,
            String attachmentPath) {
        CrashDetailBean crashDetail = new CrashDetailBean();
        // Assigns the report id before anything else, so the user callback below already sees an
        // identified bean.
        crashHandler.setCrashUuid(crashDetail);
        crashDetail.type = type;
        crashDetail.exceptionTime = System.currentTimeMillis();
        // Appending "" turns a null name or message into the text "null" instead of storing null.
        crashDetail.exceptionType = errorName + "";
        crashDetail.exceptionMsg = errorMessage + "";

        if (type == 10) {
            ELog.debug("[statics] uploading log statics info, as little as possible!");
            return crashDetail;
        }

        // add common info
        crashDetail.availRam = DeviceInfo.getRamAvailSize();
        crashDetail.availRom = DeviceInfo.getRomAvailSize();
        crashDetail.availSdcard = DeviceInfo.getFreeSdCard();
        crashDetail.totalRam = comInfoManager.getTotalRam();
        crashDetail.totalRom = comInfoManager.getTotalRom();
        crashDetail.totalSdcard = comInfoManager.getTotalSdcard();
        // Logcat is read unless the cloud switch DISABLE_LOGCAT is on, capped at
        // MAX_CRASH_LOG_LENGTH and filtered by LOG_TAG_FILTER.
        if (!CcStrategy.DISABLE_LOGCAT.getValue()) {
            crashDetail.sysLog = Utils.readLogcatContent(context, CrashManager.MAX_CRASH_LOG_LENGTH,
                    CrashManager.LOG_TAG_FILTER);
        }
        crashDetail.deviceId = comInfoManager.getDeviceId();
        crashDetail.crashProductVersion = comInfoManager.appVersion;
        crashDetail.crashCountry = comInfoManager.getCountryName();
        crashDetail.userId = comInfoManager.getUserId();

        // The first line of the stack becomes exceptionAddr; for example "Error: x\n at f" gives
        // "Error: x". A null stack is replaced with "" so the hash and the later split still work.
        String exceptionTop = "";
        if (stacks != null) {
            String[] stackList = stacks.split("\n");
            if (stackList.length > 0) {
                exceptionTop = stackList[0];
            }
        } else {
            stacks = "";
        }
        crashDetail.exceptionAddr = exceptionTop;
        crashDetail.exceptionStack = stacks;
        // Hash of the raw stack. It is recomputed below if UUIDs are spliced into the stack.
        crashDetail.stackHash = Utils.getUniqueIdForContent(stacks.getBytes());
        crashDetail.allThreadStacks = Utils.getJavaStacksOfThreads(
                CrashManager.MAX_CRASH_STACK_LENGTH,
                false
        );
        crashDetail.processName = comInfoManager.processName;
        crashDetail.threadName = thread.getName() + "(" + thread.getId() + ")";
        crashDetail.romId = comInfoManager.getRomId();
        crashDetail.pluginList = comInfoManager.getPluginsCopy();
        crashDetail.launchTime = comInfoManager.launchTime;
        crashDetail.isFrontProcess = comInfoManager.isAppForeground();

        if (CcStrategy.ENABLE_GET_PTHREAD_KEY_COUNT.getValue()) {
            crashDetail.pthreadKeyCount = NativeBridge.getInstance().getPthreadKeyCount();
        }

        // The user callback is skipped when CrashManager has error callbacks closed. While the app
        // is in the background, it runs only if ENABLE_BACKGROUND_ERROR_CALLBACK is on.
        if (!CrashManager.getInstance().getCloseErrorCallback()) {
            if (CcStrategy.ENABLE_BACKGROUND_ERROR_CALLBACK.getValue() || comInfoManager.isAppForeground()) {
                crashHandler.handleUserCallback(crashDetail);
            }
        }

        crashDetail.userSceneTagStr = comInfoManager.getUserSceneTagStr();
        crashDetail.serverSceneTag = comInfoManager.getServerSceneTag();
        // Type 9 (OOM) takes getLastUserKeyValue; every other type takes a fresh copy of the
        // current user key-values.
        if (type == 9) {
            crashDetail.userKeyValue = comInfoManager.getLastUserKeyValue();
        } else {
            crashDetail.userKeyValue = comInfoManager.getCopyOfUserKeyValue();
        }
        crashDetail.serverKeyValue = comInfoManager.getCopyOfServerKeyValue();

        // Screen shot on error
        String[] shotErrors = CcStrategy.SCREENSHOT_ERROR_NAMES.getValue();
        // One screenshot is taken when errorName contains any configured name as a substring. For
        // example, the entry "Pointer" matches "NullPointerException". The loop stops at the first
        // match.
        if (shotErrors != null) {
            int length = shotErrors.length;
            for (int i = 0; i < length; ++i) {
                String error = shotErrors[i];
                if (errorName.contains(error)) {
                    crashDetail.screenShotPath = Utils.screenShot(context);
                    break;
                }
            }
        }

        // For OOM, the oomHasLog flag is written into the caller's extraInfo map, so it reaches
        // userDatas below. The last user log is zipped as crashkitlog.txt. With ENABLE_OOM_LOGGER
        // off, OOM reports get no user log. Other types take the current compressed log from
        // LogUtil.
        if (type == 9) {
            if (CcStrategy.ENABLE_OOM_LOGGER.getValue()) {
                String lastUserLog = comInfoManager.getLastUserLog();
                if (lastUserLog != null && !lastUserLog.isEmpty()) {
                    extraInfo.put("com.crashkit.crashKit.oomHasLog", "1");
                } else {
                    extraInfo.put("com.crashkit.crashKit.oomHasLog", "0");
                }

                crashDetail.userLog = Utils.zipFileAndCacheToBytes(null, lastUserLog, "crashkitlog.txt");
            }
        } else {
            crashDetail.userLog = LogUtil.getLogCompressBytes();
        }

        if (crashDetail.userDatas == null) {
            crashDetail.userDatas = new LinkedHashMap<String, String>();
        }
        // At most 500 entries are copied, in the map's iteration order. For example, 620 entries
        // keep the first 500 and drop 120. A null map leaves userDatas as it is.
        if (extraInfo != null) {
            if (extraInfo.size() > 500) {
                Map<String, String> limitedInfo = new LinkedHashMap<String, String>();
                int count = 0;
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    if (count < 500) {
                        limitedInfo.put(entry.getKey(), entry.getValue());
                    } else {
                        break;
                    }
                    count++;
                }
                crashDetail.userDatas.putAll(limitedInfo);

                ELog.error("Extra info key count over limit!(500) Will upload only 500 keys.");
            } else {
                crashDetail.userDatas.putAll(extraInfo);
            }
        }

        crashDetail.errorAttachmentPath = attachmentPath;

        // The lock makes the check and update of lastUploadFdTime one step across concurrent
        // reports. FD_Report (12) always gets the fd description. Unity, JS, LUA, H5 and custom
        // types get it only when the switch bit is set and more than 5000 ms have passed. For
        // example, a JS error at t=3000 after one described at t=0 gets none.
        boolean uploadFd = false;
        synchronized(ERROR_UPLOAD_FD_LOCK) {
            if ((CcStrategy.ERROR_UPLOAD_SWITCHES.getValue() & (ERROR_UPLOAD_SWITCH_FD)) != 0) {
                uploadFd = (crashDetail.type == 4 ||
                            crashDetail.type == 5 ||
                            crashDetail.type == 6 ||
                            crashDetail.type == 8 ||
                            CrashDetailBean.isCustomErrorType(crashDetail.type)) &&
                            (System.currentTimeMillis() - lastUploadFdTime > ERROR_UPLOAD_FD_INTERVAL);
            }

            if (crashDetail.type == 12) {
                crashDetail.crashInfosFd = com.dravovik.crashkit.a.FdMonitor.describeOpenFds();
            } else if (uploadFd) {
                lastUploadFdTime = System.currentTimeMillis();
                crashDetail.crashInfosFd = com.dravovik.crashkit.a.FdMonitor.describeOpenFds();
            }
        }

        // UUID splicing is skipped for OOM, EnterSubMap and FD_Report, and whenever shouldAddUuid
        // finds the per-app switch off.
        if (crashDetail.type != 9 &&
            crashDetail.type != 1000 &&
            crashDetail.type != 12 &&
            shouldAddUuid()) {
            try {
                if (maps.length() == 0) {
                    getMaps();
                }
                // The maps text is set before the stack is rewritten, so it stays on the bean even
                // if the splicing below throws.
                crashDetail.crashInfosMaps = "System SO infos:\n" + maps.toString();

                StringBuilder uuidStack = new StringBuilder();
                // For each stack line, the text after the last space is taken as a library name.
                // If it ends in .so and has a cached UUID, that text is replaced. For example,
                // "#00 pc 1a2b libfoo.so" becomes "#00 pc 1a2b " followed by the NativeBridge
                // info. Other lines are kept unchanged, and each line gets a trailing newline.
                for (String line: crashDetail.exceptionStack.split("\n")) {
                    String so = line.substring(line.lastIndexOf(" ") + 1);
                    if (so.endsWith(".so") && !mapUuidInfo.containsKey(so)) {
                        String info = NativeBridge.getInstance().getUuid(so, "%s [%s::%s]", false);
                        if (info != null) {
                            mapUuidInfo.put(so, info);
                        }
                    }
                    if (mapUuidInfo.containsKey(so) && mapUuidInfo.get(so) != null) {
                        uuidStack.append(line.substring(0, line.lastIndexOf(" ") + 1));
                        uuidStack.append(mapUuidInfo.get(so));
                        uuidStack.append("\n");
                    } else {
                        uuidStack.append(line);
                        uuidStack.append("\n");
                    }
                }
                crashDetail.exceptionStack = uuidStack.toString();
                // The hash is recomputed from the rewritten stack, so it matches the stack that is
                // actually stored.
                crashDetail.stackHash = Utils.getUniqueIdForContent(crashDetail.exceptionStack.getBytes());
            } catch (Throwable e) {
                CLog.error("get UUID failed! Message:" + e.getMessage());
            }
        }

        return crashDetail;
    }

    /**
     * Returns the UUID of libil2cpp.so, formatted with "%3$s". Only a non-null result is cached; a
     * null lookup returns "" and is retried on the next call.
     */
    public static String getil2cppUuid() {
        if (il2cppUuid != null) {
            return il2cppUuid;
        } else {
            il2cppUuid = NativeBridge.getInstance().getUuid("libil2cpp.so", "%3$s", false);
            if (il2cppUuid == null) {
                return "";
            }
            return il2cppUuid;
        }
    }

    /**
     * Builds a type 13 bean for a jank report. Logcat, all-thread stacks, callback output, user
     * key-values and the custom log are added only when their switches bits are set. Unlike
     * packageCrashData, exceptionAddr is always empty, extraInfo has no 500-key cap, and there is
     * no screenshot, fd or UUID step.
     */
    private CrashDetailBean packageJankData(
            Thread thread,
            String jankName,
            String content,
            String urlStack,
            Map<String, String> extraInfo,
            int switches) {
        CrashDetailBean crashDetail = new CrashDetailBean();
        crashHandler.setCrashUuid(crashDetail);
        crashDetail.type = 13;
        crashDetail.exceptionTime = System.currentTimeMillis();
        crashDetail.exceptionType = jankName + "";
        crashDetail.exceptionMsg = content + "";

        // add common info
        crashDetail.availRam = DeviceInfo.getRamAvailSize();
        crashDetail.availRom = DeviceInfo.getRomAvailSize();
        crashDetail.availSdcard = DeviceInfo.getFreeSdCard();
        crashDetail.totalRam = comInfoManager.getTotalRam();
        crashDetail.totalRom = comInfoManager.getTotalRom();
        crashDetail.totalSdcard = comInfoManager.getTotalSdcard();

        // Logcat needs both the JANK_SYSTEM_LOG bit and DISABLE_LOGCAT being off.
        if (!CcStrategy.DISABLE_LOGCAT.getValue() &&
                (switches & JANK_SYSTEM_LOG) != 0) {
            crashDetail.sysLog = Utils.readLogcatContent(context, CrashManager.MAX_CRASH_LOG_LENGTH,
                    CrashManager.LOG_TAG_FILTER);
        }

        crashDetail.deviceId = comInfoManager.getDeviceId();
        crashDetail.crashProductVersion = comInfoManager.appVersion;
        crashDetail.crashCountry = comInfoManager.getCountryName();
        crashDetail.userId = comInfoManager.getUserId();
        if (urlStack == null) {
            urlStack = "";
        }
        crashDetail.exceptionAddr = "";
        crashDetail.exceptionStack = urlStack;
        crashDetail.stackHash = Utils.getUniqueIdForContent(urlStack.getBytes());
        if ((switches & JANK_ANDROID_ALL_JAVA_STACK) != 0) {
            crashDetail.allThreadStacks = Utils.getJavaStacksOfThreads(
                    CrashManager.MAX_CRASH_STACK_LENGTH,
                    false);
        }
        crashDetail.processName = comInfoManager.processName;
        crashDetail.threadName = thread.getName() + "(" + thread.getId() + ")";
        crashDetail.romId = comInfoManager.getRomId();
        crashDetail.pluginList = comInfoManager.getPluginsCopy();
        crashDetail.launchTime = comInfoManager.launchTime;
        crashDetail.isFrontProcess = comInfoManager.isAppForeground();

        if (CcStrategy.ENABLE_GET_PTHREAD_KEY_COUNT.getValue()) {
            crashDetail.pthreadKeyCount = NativeBridge.getInstance().getPthreadKeyCount();
        }

        // Unlike error reports, the callback here does not depend on the app being in the
        // foreground; it needs only the JANK_CALLBACK_INFO bit and callbacks not being closed.
        if (!CrashManager.getInstance().getCloseErrorCallback() &&
                (switches & JANK_CALLBACK_INFO) != 0) {
            crashHandler.handleUserCallback(crashDetail);
        }

        crashDetail.userSceneTagStr = comInfoManager.getUserSceneTagStr();
        crashDetail.serverSceneTag = comInfoManager.getServerSceneTag();
        if ((switches & JANK_CUSTOM_KV) != 0) {
            crashDetail.userKeyValue = comInfoManager.getCopyOfUserKeyValue();
        }
        crashDetail.serverKeyValue = comInfoManager.getCopyOfServerKeyValue();

        if ((switches & JANK_CUSTOM_LOG) != 0) {
            crashDetail.userLog = LogUtil.getLogCompressBytes();
        }

        if (crashDetail.userDatas == null) {
            crashDetail.userDatas = new LinkedHashMap<String, String>();
        }
        if (extraInfo != null) {
            crashDetail.userDatas.putAll(extraInfo);
        }

        return crashDetail;
    }

    /**
     * Loads this module's prefs from DbManager. Returns true only when the key UUID_SWITCH_PREFIX
     * + app id holds exactly the bytes of "enable". A missing database, prefs map or key, or any
     * other stored value, gives false.
     */
    private boolean shouldAddUuid() {
        DbManager db = DbManager.getInstance();
        if (db != null) {
            Map<String, byte[]> loads = db.loadPrefs(CrashReport.MODULE_ID, null, true);
            if (loads == null) {
                return false;
            }

            if (!loads.containsKey(UUID_SWITCH_PREFIX + ComInfoManager.getInstance().getAppId())) {
                return false;
            }
            return Arrays.equals(loads.get(UUID_SWITCH_PREFIX + ComInfoManager.getInstance().getAppId()),
                                "enable".getBytes());
        }
        return false;
    }

    /**
     * Finds a .maps file written in the last 30 seconds next to a stack trace and returns its
     * lines, each indented by two spaces. The first line is read and discarded. Returns null when
     * there is no such file, it cannot be read, it is empty, or reading fails.
     */
    private String parseMapRecord() {
        File tmpFile = traverseAndFindValidTraces(CrashKitSettings.getNamePrefix() + BACKUP_STACKTRACE_FILE_NAME,
                BACKUP_STACKTRACE_MAPS_FILE_ENDFIX);
        if (tmpFile == null || !tmpFile.exists() || !tmpFile.canRead()) {
            return null;
        }
        BufferedReader reader = Utils.getFileReader(tmpFile);
        if (reader == null) {
            return null;
        }
        try {
            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            while ((line = reader.readLine()) != null) {
                builder.append("  ").append(line).append("\n");
            }
            return builder.toString();
        } catch(Throwable e) {
            ELog.warn(e);
        } finally {
            try {
                reader.close();
            } catch(Exception e) {
                ELog.warn(e);
            }
        }
        return null;
    }

    /**
     * Runs on the upload task queued by postCrash. A type 10 bean goes straight to uploadCrash
     * with 3000L. Every other type first gets any native file path that genNativeStack asked for,
     * the combined crashInfos text and a log print. It is then given to handleCrashBean, with
     * uploadCrash as the fallback when that returns false.
     */
    private void handleExtraCrash(
            Thread thread,
            int type,
            String uploadType,
            String errorName,
            String errorMessage,
            String stacks,
            Map<String, String> extraInfo,
            int genNativeStack,
            String originAttachmentPath,
            String attachmentPath) {
        // A null thread means the report is attributed to the thread running this task, not to the
        // thread that posted it.
        if (thread == null) {
            thread = Thread.currentThread();
        }

        try {
            if (!strategyManager.hasStrategy()) {
                ELog.warn("[ExtraCrashManager] There is no remote strategy, but still store it.");
            }
            // H5 errors are stored as JS errors
            if (type == 8) {
                type = 5;
            }
            CrashDetailBean crashDetail = packageCrashData(
                    thread,
                    type,
                    errorName,
                    errorMessage,
                    stacks,
                    extraInfo,
                    attachmentPath);

            if (type == 10) {
                crashHandler.uploadCrash(crashDetail, 3000L, false);
            } else {
                String traceFilePrefix = null;
                String traceFileSuffix = null;
                // 1 selects the manual trace file and fills nativeTombPath. 3 selects the minidump
                // and fills nativeMinidumpPath. 4 selects the stack trace, fills
                // nativeStackTracePath and adds its .maps content. Any other nonzero value leaves
                // the prefix null, so the search returns null and no path is set.
                if (genNativeStack != 0) {
                    if (genNativeStack == 3) {
                        traceFilePrefix = CrashKitSettings.getNamePrefix() + BACKUP_MANUAL_MINIDUMP_NAME;
                        traceFileSuffix = BACKUP_MINIDUMP_ENDFIX;
                    } else if (genNativeStack == 4) {
                        traceFilePrefix = CrashKitSettings.getNamePrefix() + BACKUP_STACKTRACE_FILE_NAME;
                        traceFileSuffix = BACKUP_STACKTRACE_FILE_ENDFIX;
                    } else if (genNativeStack == 1) {
                        traceFilePrefix = CrashKitSettings.getNamePrefix() + BACKUP_MANNUAL_TRACEFILE_NAME_ERROR;
                        traceFileSuffix = BACKUP_TRACEFILE_ENDFIX;
                    }  else {
                        ELog.error("[traverseAndFindValidTraces] invalid nativeStackType [%d]", genNativeStack);
                    }

                    // The dump was requested in postCrash before this task was queued. Because of
                    // the 30-second window, the file found may also come from an earlier report's
                    // dump. If no fresh file exists yet, nothing is attached.
                    File tmpTraceFile = traverseAndFindValidTraces(traceFilePrefix, traceFileSuffix);
                    ELog.info("traceFile is %s", tmpTraceFile);
                    if (tmpTraceFile != null) {
                        if (genNativeStack == 4) {
                            crashDetail.nativeStackTracePath = tmpTraceFile.getAbsolutePath();
                            crashDetail.crashInfosMaps = "System SO infos:\n" + parseMapRecord();
                        } else if (genNativeStack == 3) {
                            crashDetail.nativeMinidumpPath = tmpTraceFile.getAbsolutePath();
                        } else {
                            crashDetail.nativeTombPath = tmpTraceFile.getAbsolutePath();
                        }

                        // Manual DUMP reports copy the found trace into the caller's attachment
                        // directory. The streams are always closed; a failed copy is logged and
                        // the report goes on without it.
                        if (type == 11 && originAttachmentPath != null) {
                            try (FileInputStream in = new FileInputStream(tmpTraceFile);
                                 FileOutputStream out = new FileOutputStream(originAttachmentPath + "/" + tmpTraceFile.getName())) {
                                byte[] buf = new byte[1024];
                                int len = 0;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            } catch (IOException e) {
                                ELog.error(e);
                            }
                        }
                    }
                }

                // Joins the register, maps and fd texts with newlines, in that order, into the
                // single crashInfos field.
                crashDetail.crashInfos = crashDetail.crashInfosReg + "\n" +
                        crashDetail.crashInfosMaps + "\n" + crashDetail.crashInfosFd;

                CrashHandlerHelper.printCrashLog(
                        uploadType,
                        Utils.getTime(),
                        comInfoManager.processName,
                        thread.getName(),
                        errorName + "\n" + errorMessage + "\n" + stacks,
                        crashDetail);

                // handleCrashBean decides first. Only when it returns false is the bean uploaded
                // here with 3000L.
                if (!crashHandler.handleCrashBean(crashDetail)) {
                    crashHandler.uploadCrash(crashDetail, 3000L, false);
                }
            }

        } catch (Throwable t) {
            ELog.error(t);
        } finally {
            ELog.error("[ExtraCrashManager] Successfully handled.");
        }
    }

    /**
     * Scans the private crashKit directory in listFiles order and returns the first file that
     * matches. A match starts with prefix, contains suffix after it, and has a timestamp less than
     * 30 seconds old. Example: a file stamped 100000 seen at current time 112000 gives 12 s and is
     * returned; at 140000 it gives 40 s and is skipped. Returns null when the prefix or suffix is
     * null, the directory is missing or empty, or nothing matches.
     */
    private File traverseAndFindValidTraces(String prefix, String suffix) {
        if (prefix == null || suffix == null) {
            return null;
        }
        long currentTime = System.currentTimeMillis();

        File f = context.getDir(BACKUP_TRACEFILE_DIR, Context.MODE_PRIVATE);
        File traceFile = new File(f.getAbsolutePath());
        if (!traceFile.exists() || !traceFile.isDirectory()) {
            return null;
        }
        try {
            File[] childrenFiles = traceFile.listFiles();
            if (childrenFiles == null || childrenFiles.length == 0) {
                return null;
            }

            final int prefixLength = prefix.length();
            for (File child : childrenFiles) {
                String fileName = child.getName();
                if (fileName.startsWith(prefix)) {
                    // the part between prefix and suffix is the creation time in milliseconds;
                    // only files written in the last 30 seconds are accepted
                    try {
                        // indexOf uses the first occurrence of suffix. A middle part that is not a
                        // number throws, and the catch below logs that file and moves on to the
                        // next.
                        int suffixIndex = fileName.indexOf(suffix);
                        if (suffixIndex > 0) {
                            long startupGenTs =
                                    Long.parseLong(fileName.substring(prefixLength, suffixIndex));
                            long dumpSaveSec = (currentTime - startupGenTs) / 1000;
                            ELog.debug("current time %d trace time is %d s", currentTime, startupGenTs);
                            ELog.debug("current time minus trace time is %d s", dumpSaveSec);
                            if (dumpSaveSec < 30) {
                                return child;
                            }
                            ELog.error("current time minus trace time > 30s");
                        }
                    } catch (Throwable e) {
                        ELog.error("Trace file that has invalid format: " + fileName);
                    }
                }
            }
        } catch (Throwable t) {
            ELog.warn(t);
        }
        return null;
    }

    /**
     * The jank counterpart of handleExtraCrash. It has no type mapping and no native file lookup;
     * it logs under the "Jank" label and stores or uploads the bean the same way.
     */
    private void handleJank(
            Thread thread,
            String jankName,
            String content,
            String urlStack,
            Map<String, String> extraInfo,
            int switches) {
        if (thread == null) {
            thread = Thread.currentThread();
        }

        try {
            if (!strategyManager.hasStrategy()) {
                ELog.warn("[ExtraCrashManager] There is no remote strategy, but still store it.");
            }

            CrashDetailBean crashDetail = packageJankData(
                    thread,
                    jankName,
                    content,
                    urlStack,
                    extraInfo,
                    switches);

            CrashHandlerHelper.printCrashLog(
                    "Jank",
                    Utils.getTime(),
                    comInfoManager.processName,
                    thread.getName(),
                    jankName + "\n" + content + "\n" + urlStack,
                    crashDetail);

            if (!crashHandler.handleCrashBean(crashDetail)) {
                crashHandler.uploadCrash(crashDetail, 3000L, false);
            }

        } catch (Throwable t) {
            ELog.warn(t);
        } finally {
            ELog.error("[ExtraCrashManager] Successfully handled.");
        }
    }

    /**
     * Runs the checks in order, and each can return early. A dropped report neither moves
     * lastErrorTime nor triggers a native dump. Merging comes before frequency control, so a
     * merged error does not use up the frequency window. Native dumps are requested here, before
     * the task is queued, so the file may already exist when handleExtraCrash searches for it.
     */
    public static void postCrash(
            final Thread thread,
            final int type,
            final String errorName,
            final String errorMessage,
            final String stacks,
            final Map<String, String> extraInfo,
            final int genNativeStack,
            final String originAttachmentPath,
            final String attachmentPath) {
        if (instance == null) {
            ELog.error("[ExtraCrashManager] Extra crash manager has not been initialized.");
            return;
        }

        final String uploadType = instance.getType(type);
        if (uploadType == null) {
            return;
        }

        if (!instance.checkUploadStrategy(type,uploadType)) {
            return;
        }

        // LOG_STATICS needs its own cloud switch, ENABLE_LOG_STATICS, on top of the general checks
        // above.
        if (type == 10
                && !CcStrategy.ENABLE_LOG_STATICS.getValue()) {
            ELog.warn("[statics] log statics is closed by cloud");
            return;
        }

        // The drop threshold is out of MAX_RANDOM (10000). A threshold of 2500 drops about a
        // quarter of errors, and 10000 or more drops all of them.
        if (CcStrategy.UPLOAD_ERROR_DROP_THRESHOLD.getValue() > 0) {
            int randomErrorNum = RANDOM.nextInt(MAX_RANDOM);
            if (randomErrorNum < CcStrategy.UPLOAD_ERROR_DROP_THRESHOLD.getValue()) {
                CLog.info("Do not upload this error,dropped,random=%d,threshold=%d",
                        randomErrorNum,
                        CcStrategy.UPLOAD_ERROR_DROP_THRESHOLD.getValue());
                return;
            }
        }

        // When merging is enabled for this type and updateMergedError returns true for the stack,
        // postCrash returns without queueing a report.
        if (CrashManager.isMergeEnable(type) 
                && instance.crashHandler.updateMergedError(stacks)) {
            return;
        }

        // With ERROR_UPLOAD_FREQUENCY of 2, an error 1500 ms after the last accepted one is
        // dropped. One 2500 ms after it is accepted and becomes the new reference, so dropped
        // errors never move the window.
        if (CcStrategy.ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL.getValue()) {
            long currentTimeMillis = System.currentTimeMillis();
            synchronized (LAST_ERROR_TIME_LOCK) {
                if (currentTimeMillis - lastErrorTime < CcStrategy.ERROR_UPLOAD_FREQUENCY.getValue() * 1000L) {
                    ELog.info("[report] Too many errors in %d second(s), dropped.",
                            CcStrategy.ERROR_UPLOAD_FREQUENCY.getValue());
                    return;
                }
                lastErrorTime = currentTimeMillis;
            }
        }

        // Each dump type fires only if more than 30 seconds passed since the last dump of any
        // type; all three share lastDumpNativeTime. A report within that time gets no new dump.
        long dumpTime = System.currentTimeMillis();
        if (genNativeStack == 1 &&
                dumpTime - lastDumpNativeTime > 30 * 1000) {
            lastDumpNativeTime = dumpTime;
            ELog.info("[report] get native stack.");
            NativeCrashHandler.getInstance().dumpNativeStack();
        }
        if (genNativeStack == 3 &&
                dumpTime - lastDumpNativeTime > 30 * 1000) {
            lastDumpNativeTime = dumpTime;
            ELog.info("[report] get native stack.");
            NativeCrashHandler.getInstance().generateMinidump();
        }
        if (genNativeStack == 4 &&
                dumpTime - lastDumpNativeTime > 30 * 1000) {
            lastDumpNativeTime = dumpTime;
            ELog.info("[report] get native stack.");
            NativeCrashHandler.getInstance().generateStackTrace();
        }

        // The task decrements AsyncTaskHandler's wait-list count after handleExtraCrash returns. A
        // throwable from the handler is logged together with the error's name, message and stack.
        AsyncTaskHandler.getInstance().postAUploadErrorTask(new Runnable() {
            @Override
            public void run() {
                try {
                    instance.handleExtraCrash(thread, type, uploadType, errorName, errorMessage, stacks,
                            extraInfo, genNativeStack, originAttachmentPath, attachmentPath);
                    AsyncTaskHandler.getInstance().decrementNumInWaitList();
                } catch (Throwable e) {
                    ELog.error(e);
                    ELog.error("[ExtraCrashManager] Crash error %s %s %s", errorName, errorMessage, stacks);
                }
            }
        });
        ELog.info("[report] postCrash end");
    }

    /**
     * Variant that takes extraInfo as a JSON string. An empty string, the literal "null" in any
     * letter case, a string of 1048576 characters or more, and JSON that fails to parse all leave
     * an empty map. It passes null as originAttachmentPath, so DUMP reports sent here do not copy
     * the trace file.
     */
    public static void postCrash2(
            final Thread thread,
            final int type,
            final String errorName,
            final String errorMessage,
            final String stacks,
            String extraInfo,
            final int genNativeStack,
            final String attachmentPath) {
        Map<String, String> map = new HashMap<String, String>();
        if(!Utils.isEmpty(extraInfo)) {
            if (!extraInfo.equalsIgnoreCase("null")) {
                try {
                    if (extraInfo.length() < 1024 * 1024) {
                        map = Utils.jsonToMap(extraInfo);
                    } else {
                        ELog.error("Extra info over limit! (1MB) Will not upload it.");
                    }
                } catch (Throwable e) {
                    ELog.error("invalid extra info str: " + extraInfo);
                }
            }
        }
        postCrash(thread, type, errorName, errorMessage, stacks, map, genNativeStack,
                null, attachmentPath);
    }

    /**
     * Parses extraInfo like postCrash2 but without the 1 MB limit, then queues handleJank
     * directly. None of postCrash's checks apply: no type lookup, upload strategy, random drop,
     * merging, frequency control or native dump.
     */
    public static void postJank(
            final Thread thread,
            final int type,
            final String jankName,
            final String content,
            final String urlStack,
            String extraInfo,
            final int switches,
            final String originAttachmentPath) {
        if (instance == null) {
            ELog.error("[ExtraCrashManager] Extra crash manager has not been initialized.");
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        if (!Utils.isEmpty(extraInfo)) {
            if (!extraInfo.equalsIgnoreCase("null")) {
                try {
                    map = Utils.jsonToMap(extraInfo);
                } catch (Throwable e) {
                    ELog.error("invalid extra info str: " + extraInfo);
                }
            }
        }
        // A final copy of the parsed map, so the anonymous task can capture it.
        final Map<String, String> jankInfo = map;

        AsyncTaskHandler.getInstance().postAUploadErrorTask(new Runnable() {
            @Override
            public void run() {
                try {
                    instance.handleJank(thread, jankName, content, urlStack,
                            jankInfo, switches);
                    AsyncTaskHandler.getInstance().decrementNumInWaitList();
                } catch (Throwable e) {
                    ELog.error(e);
                    ELog.error("[ExtraCrashManager] Crash jank %s %s %s", jankName, content, urlStack);
                }
            }
        });
        ELog.info("[report] postJank end");
    }
}

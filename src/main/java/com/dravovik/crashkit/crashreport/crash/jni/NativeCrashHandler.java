/*
 * Bridges the app to the native crash library through NativeBridge and turns the files that
 * library leaves into crash reports. Every native call is guarded by isCrashKitSoLoaded, so
 * without the library the getters return null and the other calls do nothing. The single instance
 * registers the native handler on the record dir. Later calls scan that dir, parse each record
 * into a key/value map, pass it to NativeExceptionHandler and delete the file. The OOM checks
 * share postOomReport and its isOomReported flag, so whichever runs first in a launch posts the
 * one OOM report.
 */
package com.dravovik.crashkit.crashreport.crash.jni;

import android.content.Context;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.NativeInterface;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyBean;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.CrashHandlerHelper;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.mmap.MmapHandler;
import com.dravovik.crashkit.crashreport.crash.oom.OomHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Java half of the native crash handling: registers libCrashKit.so's handler, asks it for
 * dumps, and turns what it left (crash records, memory records) into reports.
 *
 * A crash record is a text file NATIVE_RECORD_FILE_PREFIX + ms + NATIVE_RECORD_FILE_SUFFIX in the
 * record dir, one "key=value" a line (keys in NativeExceptionHandler); in values '\' is written
 * "\\", a newline "\n" and a carriage return "\r".
 */
public class NativeCrashHandler implements NativeInterface {
    /**
     * Both parts also build the pattern in listRecordFiles, so renaming either changes which files
     * count as records. That pattern puts a backslash before the suffix, so its leading '.'
     * matches only a literal dot.
     */
    public static final String NATIVE_RECORD_FILE_PREFIX = "native_crash_record_";
    public static final String NATIVE_RECORD_FILE_SUFFIX = ".txt";
    /**
     * Given to Context.getDir, which opens or creates a private directory for this name under the
     * app's data directory; all three on-demand dumps are written there.
     */
    private static final String BACKUP_TRACEFILE_DIR = "crashKit";

    /** Cloud switches the library acts on. */
    private static final CcStrategy.StrategyItem<?>[] NATIVE_STRATEGY_ITEMS = new CcStrategy.StrategyItem<?>[]{
            CcStrategy.IS_OPEN_SIGKILL_MONITORING,
            CcStrategy.IS_OPEN_CATCH_MONO_STACK,
            CcStrategy.IS_OPEN_SMALLEST_DUMP,
            CcStrategy.IS_OPEN_ABORT_MSG,
            CcStrategy.IS_OPEN_LR_TRACE,
            CcStrategy.IS_OPEN_MODULE_NAME_OMIT,
            CcStrategy.IS_OPEN_HANDLE_ANR_SIG_QUIT,
            CcStrategy.IS_OPEN_UPLOAD_MMAP,
            CcStrategy.IS_ANR_DUMP_NATIVE_STACK,
            CcStrategy.BACKGROUND_ANR_DUMP_TYPE,
            CcStrategy.ANR_TRACE_GET_UUID,
            CcStrategy.IS_GENERATE_CRASH_MINIDUMP,
            CcStrategy.MAX_MINIDUMP_FILE_SIZE,
            CcStrategy.ENABLE_GWP_ASAN,
            CcStrategy.ENABLE_MTE,
            CcStrategy.ENABLE_JAVA_STACK,
            CcStrategy.ENABLE_UPLOAD_MEMORY_NEAR_REGISTER,
            CcStrategy.ENABLE_UNWIND_FULL_STACKTRACE,
            CcStrategy.ENABLE_CRASH_UNWIND_FULL_STACKTRACE,
            CcStrategy.UNWIND_FULL_STACKTRACE_IMPROVEMENTS_SWITCHES,
            CcStrategy.ENABLE_UNWIND_READABLE_CHECK,
            CcStrategy.ENABLE_NONEXECUTABLE_MAPS_RECORD,
            CcStrategy.ENABLE_STACKTRACE_LOCAL_PARSE,
            CcStrategy.ENABLE_APK_ANALYZE
    };

    /**
     * Written only by the six-argument getInstance and read by both getInstance methods under the
     * class lock, so it is built at most once per process.
     */
    private static NativeCrashHandler instance;

    private final Context context;
    private final NativeBridge nativeBridge;
    private final NativeExceptionHandler nativeExceptionHandler;
    /**
     * The same directory is handed to the native library at registration and scanned by
     * listRecordFiles, which is how records left by a crash are found on a later call.
     */
    private final String recordDir;
    /** One OOM report a launch, whichever check finds it first. */
    private boolean isOomReported = false;

    /**
     * Registration happens only when the library is loaded, and its result is only logged, so
     * construction succeeds either way. The launch time passed here is comInfo.launchTime, the
     * value NativeExceptionHandler compares with a record's launch_time.
     */
    private NativeCrashHandler(Context context, ComInfoManager comInfo, CrashHandlerHelper crashHandler) {
        this.context = context;
        this.nativeBridge = NativeBridge.getInstance();
        this.nativeExceptionHandler = new NativeExceptionHandler(context, comInfo, crashHandler);
        this.recordDir = comInfo.getRootBaseDir();
        if (nativeBridge.isCrashKitSoLoaded()) {
            boolean ok = nativeBridge.registNativeCrashHandler(recordDir, comInfo.processName,
                    comInfo.appVersion, comInfo.launchTime);
            ELog.info("[Native] regist native crash handler in %s: %b", recordDir, ok);
        }
    }

    /**
     * The first call builds the instance from context, comInfo and crashHandler; every later call
     * returns that same instance, and its arguments have no effect.
     */
    public static synchronized NativeCrashHandler getInstance(Context context, ComInfoManager comInfo,
                                                             CrashHandlerHelper crashHandler, StrategyManager strategyManager,
                                                             AsyncTaskHandler asyncTaskHandler, boolean isInternal) {
        if (instance == null) {
            instance = new NativeCrashHandler(context, comInfo, crashHandler);
        }
        return instance;
    }

    /**
     * Null until the six-argument getInstance has run.
     */
    public static synchronized NativeCrashHandler getInstance() {
        return instance;
    }

    public NativeExceptionHandler getNativeExceptionHandler() {
        return nativeExceptionHandler;
    }

    // ---- NativeInterface ----

    @Override
    public long[] getTotalMemAndSwapFromNative() {
        // Returns null instead of calling the bridge when the library is not loaded, so callers of
        // these getters must accept null; the void setters below skip the call instead.
        return nativeBridge.isCrashKitSoLoaded() ? nativeBridge.getTotalMemAndSwapFromNative() : null;
    }

    @Override
    public long[] getRssVssFromNative() {
        return nativeBridge.isCrashKitSoLoaded() ? nativeBridge.getRssVssFromNative() : null;
    }

    @Override
    public long[] getAvailableMemAndSwapFromNative() {
        return nativeBridge.isCrashKitSoLoaded() ? nativeBridge.getAvailableMemAndSwapFromNative() : null;
    }

    @Override
    public String readAppState() {
        return nativeBridge.isCrashKitSoLoaded() ? nativeBridge.readAppState() : null;
    }

    @Override
    public String readUserKv() {
        return nativeBridge.isCrashKitSoLoaded() ? nativeBridge.readUserKv() : null;
    }

    @Override
    public String readUserLog() {
        return nativeBridge.isCrashKitSoLoaded() ? nativeBridge.readUserLog() : null;
    }

    @Override
    public void setNativeIsAppForeground(boolean isForeground) {
        if (nativeBridge.isCrashKitSoLoaded()) {
            nativeBridge.setNativeIsAppForeground(isForeground);
        }
    }

    @Override
    public void putNativeUserKeyValue(String key, String value) {
        if (nativeBridge.isCrashKitSoLoaded()) {
            nativeBridge.putNativeUserKeyValue(key, value);
        }
    }

    @Override
    public void appendNativeUserLog(String line) {
        if (nativeBridge.isCrashKitSoLoaded()) {
            nativeBridge.appendNativeUserLog(line);
        }
    }

    // ---- switches ----

    /**
     * Turns native capture on or off; while off a native crash leaves no record.
     */
    public synchronized void setUserOpened(boolean isOpened) {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            ELog.warn("[Native] CrashKit SO file has not been load.");
            return;
        }
        nativeBridge.setUserOpened(isOpened);
        ELog.info("[Native] native crash monitor %s", isOpened ? "opened" : "closed");
    }

    /**
     * Pushes every item in NATIVE_STRATEGY_ITEMS on each call, not only changed ones, reading each
     * item's current value. Values cross as text: String.valueOf gives "true" for Boolean true,
     * "5" for Integer 5 and "null" for a null value.
     */
    public void onStrategyChanged(StrategyBean strategyBean) {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            return;
        }
        for (CcStrategy.StrategyItem<?> item : NATIVE_STRATEGY_ITEMS) {
            nativeBridge.setNativeStrategy(item.getKey(), String.valueOf(item.getValue()));
        }
    }

    public void setCrashHandleTimeout(int timeout) {
        if (nativeBridge.isCrashKitSoLoaded()) {
            nativeBridge.setCrashHandleTimeout(timeout);
        }
    }

    public void putNativeCrashTestKeyValue(boolean testFlagOne, boolean testFlagTwo, boolean testFlagThree) {
        if (nativeBridge.isCrashKitSoLoaded()) {
            nativeBridge.putNativeCrashTestKeyValue(testFlagOne, testFlagTwo, testFlagThree);
        }
    }

    // ---- dumps on request, found later by ExtraCrashManager and AnrHandler ----

    private String getTraceDir() {
        return context.getDir(BACKUP_TRACEFILE_DIR, Context.MODE_PRIVATE).getAbsolutePath();
    }

    public void dumpNativeStack() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            return;
        }
        String dir = getTraceDir();
        // The name is prefix + marker + current ms + ".txt", which is what ExtraCrashManager looks
        // for; two dumps in the same millisecond get the same name. The bridge's result is only
        // logged, so callers cannot tell whether a dump was written.
        String path = dir + "/" + CrashKitSettings.getNamePrefix() + ExtraCrashManager.BACKUP_MANNUAL_TRACEFILE_NAME_ERROR
                + System.currentTimeMillis() + ".txt";
        ELog.info("[Native] dump native stack to %s: %b", path, nativeBridge.dumpNativeStack(dir, path));
    }

    public void generateMinidump() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            return;
        }
        String dir = getTraceDir();
        String path = dir + "/" + CrashKitSettings.getNamePrefix() + ExtraCrashManager.BACKUP_MANUAL_MINIDUMP_NAME
                + System.currentTimeMillis() + ".dmp";
        ELog.info("[Native] generate minidump to %s: %b", path, nativeBridge.generateMinidump(dir, path));
    }

    public void generateStackTrace() {
        if (!nativeBridge.isCrashKitSoLoaded()) {
            return;
        }
        String dir = getTraceDir();
        // One base name serves both files: the trace gets ".txt" and the maps file gets
        // BACKUP_STACKTRACE_MAPS_FILE_ENDFIX, so a trace and its maps share one timestamp and can
        // be paired.
        String base = dir + "/" + CrashKitSettings.getNamePrefix() + ExtraCrashManager.BACKUP_STACKTRACE_FILE_NAME + System.currentTimeMillis();
        String path = base + ".txt";
        ELog.info("[Native] generate stack trace to %s: %b", path,
                nativeBridge.generateStackTrace(dir, path, base + ExtraCrashManager.BACKUP_STACKTRACE_MAPS_FILE_ENDFIX));
    }

    // ---- records ----

    private File[] listRecordFiles() {
        // The pattern must match the whole name: native_crash_record_12345.txt is accepted, while
        // native_crash_record_.txt, native_crash_record_12a.txt and
        // native_crash_record_12345.txt.bak are not.
        File[] files = new File(recordDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(NATIVE_RECORD_FILE_PREFIX + "\\d+" + "\\" + NATIVE_RECORD_FILE_SUFFIX);
            }
        });
        // listFiles gives null when the dir is missing or cannot be read; the empty array lets
        // callers loop without a null check.
        return files == null ? new File[0] : files;
    }

    /**
     * True while a crash record the library left is not yet handled.
     */
    public boolean hasNativeRecordFiles() {
        // A zero-length record does not count as pending, which lets removeEmptyNativeRecordFiles
        // clear such files without hiding a real one.
        for (File file : listRecordFiles()) {
            if (file.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public void removeEmptyNativeRecordFiles() {
        for (File file : listRecordFiles()) {
            if (file.length() == 0 && file.delete()) {
                ELog.debug("[Native] delete empty record file %s", file.getAbsolutePath());
            }
        }
    }

    /**
     * Reports each crash record as a type 2 report, then deletes it.
     */
    public void checkUploadRecordCrash() {
        // Each matching file is deleted after its turn, even when it could not be read or held no
        // key/values, so a record is handled once; a file whose delete fails is read again on the
        // next call.
        for (File file : listRecordFiles()) {
            Map<String, String> record = readRecordFile(file);
            if (record != null && !record.isEmpty()) {
                ELog.info("[Native] handle native crash record %s", file.getName());
                nativeExceptionHandler.handleNativeException(record);
            }
            if (file.delete()) {
                ELog.debug("[Native] delete record file %s", file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns null only when the file cannot be opened. Each line splits at its first '=', so
     * "a=b=c" gives a → b=c. Lines with no '=' or starting with '=' are skipped, and a repeated
     * key keeps its last value. A read error is logged and the pairs read so far are returned.
     */
    private static Map<String, String> readRecordFile(File file) {
        BufferedReader reader = Utils.getFileReader(file);
        if (reader == null) {
            return null;
        }
        Map<String, String> record = new LinkedHashMap<>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                if (index > 0) {
                    record.put(line.substring(0, index), unescape(line.substring(index + 1)));
                }
            }
        } catch (Throwable t) {
            ELog.error(t);
        } finally {
            try {
                reader.close();
            } catch (Throwable t) {
                ELog.warn(t);
            }
        }
        return record;
    }

    /**
     * Reverses the record escaping in one pass: a backslash followed by n becomes a newline, by r
     * a carriage return, and by any other char that char alone, so two backslashes give one. A
     * backslash at the very end is kept as is.
     */
    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The last launch is a suspected OOM: post one OOM report (type 9) with its memory record and
     * the memory info the dump routine kept, then delete both.
     */
    public void checkUploadOomRecordCrash() {
        // Posting comes first because postOomReport reads the memory records that the two
        // deletions below remove. The records are deleted even when nothing was posted, as when
        // the last launch is not a suspected OOM; a null handler skips only its own deletion.
        postOomReport();
        OomHandler oomHandler = OomHandler.getInstance();
        if (oomHandler != null) {
            oomHandler.deleteMemoryRecords();
        }
        MmapHandler mmapHandler = MmapHandler.getInstance();
        if (mmapHandler != null) {
            mmapHandler.deleteUncatchedMemoryRecords();
        }
    }

    /**
     * One OOM report a launch, whichever check comes first: message = the last launch's memory
     * record (OomHandler), extra info "mem_info" = the memory info the dump routine kept (MmapHandler).
     */
    private synchronized void postOomReport() {
        // Synchronized together with the flag, so checks on different threads post at most one OOM
        // report per instance, that is per process. The flag is set before posting, so a post that
        // throws is not retried.
        OomInfoManager oomInfoManager = OomInfoManager.getInstance();
        if (isOomReported || oomInfoManager == null || !oomInfoManager.isLastProcessSuspectedOom()) {
            return;
        }
        isOomReported = true;
        OomHandler oomHandler = OomHandler.getInstance();
        MmapHandler mmapHandler = MmapHandler.getInstance();
        String memoryRecord = oomHandler != null ? oomHandler.readMemoryInfoFromFile() : null;
        Map<String, String> extraInfo = new HashMap<>();
        byte[] memInfo = mmapHandler != null ? mmapHandler.loadUnCaughtMmkvliteFromFile() : null;
        if (memInfo != null && memInfo.length > 0) {
            extraInfo.put("mem_info", new String(memInfo));
        }
        ELog.info("[Native] last launch is a suspected OOM, memory record: %s", memoryRecord);
        // Type 9 with "OOM" as type name; the memory record becomes the message, or an empty
        // string when there is none.
        ExtraCrashManager.postCrash(Thread.currentThread(), 9, "OOM", memoryRecord != null ? memoryRecord : "", "",
                extraInfo, 0, null, null);
    }

    /**
     * The unwind log the library kept in mmkvlite, reported as a DUMP (type 11), then deleted.
     */
    public void checkUploadMmkvliteRecordCrash() {
        // A report is posted only for non-empty content, but once the handler exists the records
        // are deleted in every case.
        MmapHandler mmapHandler = MmapHandler.getInstance();
        if (mmapHandler == null) {
            return;
        }
        byte[] content = mmapHandler.loadMmkvliteFromFile();
        if (content != null && content.length > 0) {
            ExtraCrashManager.postCrash(Thread.currentThread(), 11, "MmkvliteUnwind",
                    "native unwind log of an earlier launch", new String(content), new HashMap<String, String>(),
                    0, null, null);
        }
        mmapHandler.deleteMemoryRecords();
    }

    /**
     * The memory info the dump routine kept for the last launch: when present it goes out in the
     * OOM report of a suspected OOM, then it is deleted.
     */
    public void checkUploadOomMmkvliteRecordCrash() {
        // The loaded bytes only decide whether to try a report. postOomReport loads the same data
        // again and still requires a suspected OOM and no earlier report this launch.
        MmapHandler mmapHandler = MmapHandler.getInstance();
        if (mmapHandler == null) {
            return;
        }
        byte[] content = mmapHandler.loadUnCaughtMmkvliteFromFile();
        if (content != null && content.length > 0) {
            postOomReport();
        }
        // Deleted after postOomReport, which reads this data, and also when nothing was posted.
        mmapHandler.deleteUncatchedMemoryRecords();
    }
}

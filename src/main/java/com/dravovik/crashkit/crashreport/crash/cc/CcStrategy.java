/*
 * Holds the crash-reporting settings that arrive from remote control as a fixed set of static
 * StrategyItem entries, each pairing a map key with a default and a current value. A received
 * command map goes through onHandleStrategyReceived, which re-reads every item by its type:
 * boolean, int, string, or a semicolon-separated string or int list. The raw map is then stored as
 * JSON on ComInfoManager, and part of the values are pushed into other managers and stored
 * preferences. The items are shared static state that other code reads through getValue, so their
 * values change only when a new map is handled. A key that is absent from the map resets its item
 * to the default instead of keeping the earlier value.
 */
package com.dravovik.crashkit.crashreport.crash.cc;

import com.dravovik.crashkit.crashreport.CrashKitLog;
import com.dravovik.crashkit.crashreport.CrashReport;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.LogUtil;
import com.dravovik.crashkit.crashreport.crash.CrashManager;

import java.util.Map;

import org.json.JSONObject;

public class CcStrategy {
    /**
     * Each key is looked up verbatim in the received map, so a key must match exactly, including
     * its case. Some keys are short codes such as B29 or B30 instead of the AOS_KEY_ prefix, and
     * they are used as they stand.
     */
    public static final StrategyItem<Boolean> IS_CRASHKIT_DISABLE = new StrategyItem<Boolean>("KEY_CRASHKIT_DISABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_UPLOAD_MMAP = new StrategyItem<Boolean>("B29", false);
    public static final StrategyItem<Boolean> IS_OPEN_SIGKILL_MONITORING = new StrategyItem<Boolean>("AOS_KEY_SIGKILL_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_UNITY_UP_CLOSE_JAVA = new StrategyItem<Boolean>("B30", true);
    public static final StrategyItem<Boolean> IS_OPEN_UNITY_UP_JAVA_USE_FILTER = new StrategyItem<Boolean>("B31", false);
    public static final StrategyItem<Boolean> IS_OPEN_CATCH_MONO_STACK = new StrategyItem<Boolean>("B32", false);
    public static final StrategyItem<Boolean> IS_OPEN_SMALLEST_DUMP = new StrategyItem<Boolean>("AOS_KEY_SMALLEST_DUMP_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_ABORT_MSG = new StrategyItem<Boolean>("AOS_KEY_ABORT_MSG_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_LR_TRACE = new StrategyItem<Boolean>("AOS_KEY_LRTRACE_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_MODULE_NAME_OMIT = new StrategyItem<Boolean>("AOS_KEY_MODULE_NAME_OMIT", false);
    /**
     * The two interval items default to 2; a map value replaces the default only if
     * Integer.parseInt accepts it.
     */
    public static final StrategyItem<Integer> ROUTINE_INTERVAL_IN_SEC = new StrategyItem<Integer>("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", 2);
    public static final StrategyItem<Integer> TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC = new StrategyItem<Integer>("AOS_KEY_TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC", 2);
    public static final StrategyItem<Boolean> IS_OPEN_HANDLE_ANR_SIG_QUIT = new StrategyItem<Boolean>("AOS_KEY_HANDLE_ANR_SIG_QUIT_ENABLE", true);
    public static final StrategyItem<Integer> DUMP_MEMORY_INFO_MAX_COUNT = new StrategyItem<Integer>("AOS_KEY_DUMP_MEMORY_INFO_MAX_COUNT", 30);
    public static final StrategyItem<Integer> IS_ANR_DUMP_NATIVE_STACK = new StrategyItem<Integer>("AOS_KEY_ANR_DUMP_NATIVE", 0);
    public static final StrategyItem<Boolean> IS_ENABLE_ASYNC_REPORT_EXCEPTION = new StrategyItem<Boolean>("AOS_KEY_ENABLE_ASYNC_REPORT_EXCEPTION", true);
    /**
     * The default 63 is used whenever the key is missing or its value is not a plain decimal int.
     */
    public static final StrategyItem<Integer> CALLBACK_TYPE = new StrategyItem<Integer>("AOS_KEY_CALLBACK_TYPE", 63);
    public static final StrategyItem<Boolean> IS_GENERATE_CRASH_MINIDUMP = new StrategyItem<Boolean>("AOS_KEY_GENERATE_CRASH_MINIDUMP", false);
    /**
     * The default works out to 3 * 1024 * 1024 = 3145728.
     */
    public static final StrategyItem<Integer> MAX_MINIDUMP_FILE_SIZE = new StrategyItem<Integer>("AOS_KEY_MAX_MINIDUMP_FILE_SIZE", 3 * 1024 * 1024);
    public static final StrategyItem<Boolean> IS_ENABLE_CRASH_UPLOAD_ATTACHMENT = new StrategyItem<Boolean>("AOS_KEY_ENABLE_CRASH_UPLOAD_ATTACHMENT", true);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM = new StrategyItem<Integer>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM", 1);
    /**
     * The default works out to 15 * 1000 = 15000.
     */
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_TIMEOUT = new StrategyItem<Integer>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_TIMEOUT", 15 * 1000);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE = new StrategyItem<Integer>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE", 0);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_SIZE = new StrategyItem<Integer>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_SIZE", 20);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE = new StrategyItem<Integer>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE", 20);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE = new StrategyItem<Integer>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE", 1);
    public static final StrategyItem<Boolean> IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE = new StrategyItem<Boolean>("AOS_KEY_CRASH_UPLOAD_IS_TRUNCATE_ATTACHMENT", false);
    /**
     * These four string items default to null, so getValue returns null until a map supplies the
     * key, and callers must handle that.
     */
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID = new StrategyItem<String>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID", null);
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION = new StrategyItem<String>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION", null);
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID = new StrategyItem<String>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID", null);
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH = new StrategyItem<String>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH", null);
    public static final StrategyItem<Boolean> SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE = new StrategyItem<Boolean>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE", false);
    public static final StrategyItem<Boolean> ENABLE_LOG_STATICS = new StrategyItem<Boolean>("AOS_KEY_ENABLE_LOG_STATICS", true);
    public static final StrategyItem<Integer> LOG_STATICS_INTERVAL = new StrategyItem<Integer>("AOS_KEY_LOG_STATICS_INTERVAL", 0);
    public static final StrategyItem<Boolean> USER_ERROR_REPORT_ENABLE = new StrategyItem<Boolean>("AOS_KEY_USER_ERROR_REPORT_ENABLE", true);
    public static final StrategyItem<Boolean> IS_MERGE_IMPROVE = new StrategyItem<Boolean>("AOS_KEY_MERGE_IMPROVE", true);
    public static final StrategyItem<Integer> UPLOAD_ERROR_MAX_WAIT_NUM = new StrategyItem<Integer>("AOS_KEY_UPLOAD_ERROR_MAX_WAIT_NUM", 1000);
    public static final StrategyItem<Integer> UPLOAD_ERROR_DROP_THRESHOLD = new StrategyItem<Integer>("AOS_KEY_UPLOAD_ERROR_DROP_THRESHOLD", 0);
    public static final StrategyItem<Integer> UPLOAD_ERROR_STACK_HASH_MAP_SIZE = new StrategyItem<Integer>("AOS_KEY_UPLOAD_ERROR_STACK_HASH_MAP_SIZE", 200);
    /**
     * A string-array item: a map value such as "a;b" becomes {"a", "b"}, and without the key it
     * stays null.
     */
    public static final StrategyItem<String[]> UPLOAD_ERROR_DISABLE_TYPE = new StrategyItem<String[]>("AOS_KEY_UPLOAD_ERROR_DISABLE_TYPE", null);
    public static final StrategyItem<Boolean> UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD = new StrategyItem<Boolean>("AOS_KEY_UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD", false);
    public static final StrategyItem<Integer> UPLOAD_ERROR_MAP_FLUSH_INTERVAL = new StrategyItem<Integer>("AOS_KEY_UPLOAD_ERROR_MAP_FLUSH_INTERVAL", 5);
    public static final StrategyItem<Integer> UPLOAD_ERROR_HASH_FLUSH_TIMES = new StrategyItem<Integer>("AOS_KEY_UPLOAD_ERROR_HASH_FLUSH_TIMES", 20);
    public static final StrategyItem<Integer> UPLOAD_ERROR_HASH_FLUSH_INTERVAL = new StrategyItem<Integer>("AOS_KEY_UPLOAD_ERROR_HASH_FLUSH_INTERVAL", 2);
    /**
     * Both filter strings default to null and are stored exactly as received, with no parsing or
     * pattern check here.
     */
    public static final StrategyItem<String> CRASH_FILTER = new StrategyItem<String>("AOS_KEY_CRASH_FILTER", null);
    public static final StrategyItem<String> CRASH_REGULAR_FILTER = new StrategyItem<String>("AOS_KEY_CRASH_REGULAR_FILTER", null);
    /**
     * The default is -1; a negative value passes through the int parser unchanged, since
     * Integer.parseInt accepts a leading minus sign.
     */
    public static final StrategyItem<Integer> CALL_BACK_MAX_TIME = new StrategyItem<Integer>("AOS_KEY_CALLBACK_MAX_TIME", -1);
    public static final StrategyItem<Boolean> DISABLE_LOGCAT = new StrategyItem<Boolean>("AOS_KEY_DISABLE_LOGCAT", false);
    public static final StrategyItem<Boolean> FORCE_DEBUG = new StrategyItem<Boolean>("AOS_KEY_FORCE_DEBUG", false);
    public static final StrategyItem<Boolean> ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL = new StrategyItem<Boolean>("AOS_KEY_ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL", false);
    public static final StrategyItem<Integer> ERROR_UPLOAD_FREQUENCY = new StrategyItem<Integer>("AOS_KEY_ERROR_UPLOAD_FREQUENCY", 10);
    public static final StrategyItem<Boolean> UPLOAD_FD = new StrategyItem<Boolean>("AOS_KEY_UPLOAD_FD", false);
    public static final StrategyItem<Boolean> UPLOAD_STACK_SIZE = new StrategyItem<Boolean>("AOS_KEY_UPLOAD_STACK_SIZE", false);
    public static final StrategyItem<Integer> LOGCAT_BUFFER_SIZE = new StrategyItem<Integer>("AOS_KEY_LOGCAT_BUFFER_SIZE", 0);
    public static final StrategyItem<Boolean> IS_ENABLE_ERROR_UPLOAD_ATTACHMENT = new StrategyItem<Boolean>("AOS_KEY_IS_ENABLE_ERROR_UPLOAD_ATTACHMENT", false);
    public static final StrategyItem<Integer> ERROR_UPLOAD_ATTACHMENT_INTERVAL = new StrategyItem<Integer>("AOS_KEY_ERROR_UPLOAD_ATTACHMENT_INTERVAL", 60);
    public static final StrategyItem<Integer> MAX_CUSTOM_ERROR_TYPES = new StrategyItem<Integer>("AOS_KEY_MAX_CUSTOM_ERROR_TYPES", 10);
    public static final StrategyItem<Integer> BACKGROUND_ANR_DUMP_TYPE = new StrategyItem<Integer>("AOS_KEY_BACKGROUND_ANR_DUMP_TYPE", -1);
    public static final StrategyItem<Boolean> ENABLE_GWP_ASAN = new StrategyItem<Boolean>("AOS_KEY_ENABLE_GWP_ASAN", false);
    public static final StrategyItem<Boolean> ENABLE_MTE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_MTE", false);
    public static final StrategyItem<Boolean> ENABLE_JAVA_STACK = new StrategyItem<Boolean>("AOS_KEY_ENABLE_JAVA_STACK", true);
    public static final StrategyItem<Boolean> ENABLE_UPLOAD_MEMORY_NEAR_REGISTER = new StrategyItem<Boolean>("AOS_KEY_ENABLE_UPLOAD_MEMORY_NEAR_REGISTER", false);
    /**
     * Only 1 and 2 have an effect in applyCurrentStrategy, where each writes a stored preference;
     * 0, the default, and any other value write nothing.
     */
    public static final StrategyItem<Integer> USE_TCP = new StrategyItem<Integer>("AOS_KEY_USE_TCP", 0);
    public static final StrategyItem<Boolean> ANR_TRACE_GET_UUID = new StrategyItem<Boolean>("AOS_KEY_ANR_TRACE_GET_UUID", true);
    public static final StrategyItem<Integer> FD_MONITOR_INTERVAL = new StrategyItem<Integer>("AOS_KEY_FD_MONITOR_INTERVAL", 0);
    public static final StrategyItem<Integer> FD_MONITOR_LIMIT = new StrategyItem<Integer>("AOS_KEY_FD_MONITOR_LIMIT", 0);
    public static final StrategyItem<Integer> FD_MONITOR_DUMP_TYPE = new StrategyItem<Integer>("AOS_KEY_FD_MONITOR_DUMP_TYPE", -1);
    /**
     * This is the only string-array item with a non-null default. A map value replaces the whole
     * list rather than adding to it, so "libfoo.so" alone leaves a one-element array.
     */
    public static final StrategyItem<String[]> BUFFER_MAPS_SO_NAMES = new StrategyItem<String[]>("AOS_KEY_BUFFER_MAPS_SO_NAMES", new String[]{"libUE4.so", "libUnreal.so", "libil2cpp.so", "libunity.so"});
    /**
     * In applyCurrentStrategy, 1 stores "enable" and 2 stores "disable"; the default 0 leaves any
     * earlier stored preference in place.
     */
    public static final StrategyItem<Integer> ENABLE_ERROR_UPLOAD_UUID = new StrategyItem<Integer>("AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", 0);
    public static final StrategyItem<Boolean> ENABLE_USERINFO_LITE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_USERINFO_LITE", true);
    public static final StrategyItem<Boolean> IS_ENABLE_OOM_UPLOAD_ATTACHMENT = new StrategyItem<Boolean>("AOS_KEY_IS_ENABLE_OOM_UPLOAD_ATTACHMENT", false);
    public static final StrategyItem<Boolean> ENABLE_OOM_LOGGER = new StrategyItem<Boolean>("AOS_KEY_OOM_LOGGER_ENABLE", false);
    public static final StrategyItem<String[]> CUSTOM_UPLOAD_SYSTEM_PROPERTIES = new StrategyItem<String[]>("AOS_KEY_CUSTOM_UPLOAD_SYSTEM_PROPERTIES", null);
    public static final StrategyItem<Boolean> UPLOAD_IL2CPP_UUID = new StrategyItem<Boolean>("AOS_KEY_UPLOAD_IL2CPP_UUID", false);
    public static final StrategyItem<Boolean> ENABLE_UNWIND_FULL_STACKTRACE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_UNWIND_FULL_STACKTRACE", true);
    public static final StrategyItem<Boolean> SCREENSHOT_ENABLE = new StrategyItem<Boolean>("AOS_KEY_SCREENSHOT_ENABLE", false);
    public static final StrategyItem<Boolean> ENABLE_GET_PTHREAD_KEY_COUNT = new StrategyItem<Boolean>("AOS_KEY_ENABLE_GET_PTHREAD_KEY_COUNT", false);
    public static final StrategyItem<Boolean> ENABLE_ENGINE_ANR = new StrategyItem<Boolean>("AOS_KEY_ENABLE_ENGINE_ANR", true);
    public static final StrategyItem<Integer> ANR_PROCESS_STATE_WAIT_TIME = new StrategyItem<Integer>("AOS_KEY_ANR_PROCESS_STATE_WAIT_TIME", 20);
    public static final StrategyItem<Integer> ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME = new StrategyItem<Integer>("AOS_KEY_ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME", 5);
    public static final StrategyItem<Boolean> ENABLE_UNITY_ANR_REASON_CHECK = new StrategyItem<Boolean>("AOS_KEY_ENABLE_UNITY_ANR_REASON_CHECK", false);
    public static final StrategyItem<Boolean> ENABLE_ANR_MAIN_THREAD_IMPROVE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_ANR_MAIN_THREAD_IMPROVE", true);
    public static final StrategyItem<Integer> ANR_EXIT_INFO_TIME_DELTA = new StrategyItem<Integer>("AOS_KEY_ANR_EXIT_INFO_TIME_DELTA", 60);
    /**
     * The default is -1, and applyCurrentStrategy passes this value on only when it is 0 or more,
     * so the default leaves the log cache untouched.
     */
    public static final StrategyItem<Integer> CUSTOM_LOG_BUFFER_SIZE = new StrategyItem<Integer>("AOS_KEY_CUSTOM_LOG_BUFFER_SIZE", -1);
    public static final StrategyItem<Boolean> ENABLE_LOG_IN_NATIVE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_LOG_IN_NATIVE", true);
    public static final StrategyItem<Boolean> ENABLE_CRASH_UNWIND_FULL_STACKTRACE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_CRASH_UNWIND_FULL_STACKTRACE", false);
    public static final StrategyItem<Integer> ERROR_UPLOAD_SWITCHES = new StrategyItem<Integer>("AOS_KEY_ERROR_UPLOAD_SWITCHES", 0);
    public static final StrategyItem<String[]> SCREENSHOT_ERROR_NAMES = new StrategyItem<String[]>("AOS_KEY_SCREENSHOT_ERROR_NAMES", null);
    public static final StrategyItem<Integer> UNWIND_FULL_STACKTRACE_IMPROVEMENTS_SWITCHES = new StrategyItem<Integer>("AOS_KEY_UNWIND_FULL_STACKTRACE_IMPROVEMENTS_SWITCHES", 30);
    public static final StrategyItem<Boolean> ENABLE_UNWIND_READABLE_CHECK = new StrategyItem<Boolean>("AOS_KEY_ENABLE_UNWIND_READABLE_CHECK", false);
    public static final StrategyItem<Boolean> ENABLE_APK_ANALYZE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_APK_ANALYZE", true);
    public static final StrategyItem<Boolean> ENABLE_NONEXECUTABLE_MAPS_RECORD = new StrategyItem<Boolean>("AOS_KEY_ENABLE_NONEXECUTABLE_MAPS_RECORD", true);
    public static final StrategyItem<Boolean> ENABLE_STACKTRACE_LOCAL_PARSE = new StrategyItem<Boolean>("AOS_KEY_ENABLE_STACKTRACE_LOCAL_PARSE", false);
    public static final StrategyItem<Boolean> ENABLE_BACKGROUND_ERROR_CALLBACK = new StrategyItem<Boolean>("AOS_KEY_ENABLE_BACKGROUND_ERROR_CALLBACK", true);
    /**
     * Unlike the string arrays, this defaults to an empty array, never null. A value such as "3;7"
     * becomes {3, 7}.
     */
    public static final StrategyItem<Integer[]> NO_MERGING_ERROR_TYPES = new StrategyItem<Integer[]>("AOS_KEY_NO_MERGING_ERROR_TYPES", new Integer[0]);
    /**
     * Created eagerly when the class loads, so getInstance never returns null. The items it works
     * on are static and shared by every caller, not owned by this object.
     */
    private static CcStrategy sInstance = new CcStrategy();

    public static CcStrategy getInstance() {
        return sInstance;
    }

    /**
     * Call this with the whole command map each time; it is not a partial update. Every item
     * declared above is re-read, and any key missing from cmds sets its item back to the default.
     * A null or empty map therefore resets every item to its default, then applies those defaults.
     * The order matters: parsing first, then saving, then applying. applyCurrentStrategy reads the
     * values that the parse calls have just set.
     */
    public void onHandleStrategyReceived(Map<String, String> cmds) {
        parseBoolean(cmds, IS_CRASHKIT_DISABLE);
        parseBoolean(cmds, IS_OPEN_UPLOAD_MMAP);
        parseBoolean(cmds, IS_OPEN_SIGKILL_MONITORING);
        parseBoolean(cmds, IS_OPEN_UNITY_UP_CLOSE_JAVA);
        parseBoolean(cmds, IS_OPEN_UNITY_UP_JAVA_USE_FILTER);
        parseBoolean(cmds, IS_OPEN_CATCH_MONO_STACK);
        parseBoolean(cmds, IS_OPEN_SMALLEST_DUMP);
        parseBoolean(cmds, IS_OPEN_ABORT_MSG);
        parseBoolean(cmds, IS_OPEN_LR_TRACE);
        parseInt(cmds, ROUTINE_INTERVAL_IN_SEC);
        parseInt(cmds, TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC);
        parseInt(cmds, DUMP_MEMORY_INFO_MAX_COUNT);
        parseBoolean(cmds, IS_OPEN_MODULE_NAME_OMIT);
        parseBoolean(cmds, IS_OPEN_HANDLE_ANR_SIG_QUIT);
        parseInt(cmds, IS_ANR_DUMP_NATIVE_STACK);

        parseBoolean(cmds, IS_ENABLE_ASYNC_REPORT_EXCEPTION);
        parseInt(cmds, CALLBACK_TYPE);
        parseBoolean(cmds, IS_ENABLE_CRASH_UPLOAD_ATTACHMENT);

        parseInt(cmds, CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM);
        parseInt(cmds, CRASH_UPLOAD_ATTACHMENT_TIMEOUT);
        parseInt(cmds, CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE);
        parseInt(cmds, CRASH_UPLOAD_ATTACHMENT_SIZE);
        parseInt(cmds, CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE);
        parseInt(cmds, CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE);
        parseBoolean(cmds, IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE);
        parseString(cmds, SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID);
        parseString(cmds, SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION);
        parseString(cmds, SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID);
        parseString(cmds, SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH);
        parseBoolean(cmds, SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE);

        parseBoolean(cmds, ENABLE_LOG_STATICS);
        parseInt(cmds, LOG_STATICS_INTERVAL);
        parseBoolean(cmds, USER_ERROR_REPORT_ENABLE);

        parseBoolean(cmds, IS_MERGE_IMPROVE);
        parseInt(cmds, UPLOAD_ERROR_MAX_WAIT_NUM);
        parseInt(cmds, UPLOAD_ERROR_DROP_THRESHOLD);
        parseInt(cmds, UPLOAD_ERROR_STACK_HASH_MAP_SIZE);
        parseStrArray(cmds, UPLOAD_ERROR_DISABLE_TYPE);
        parseBoolean(cmds, UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD);

        parseInt(cmds, UPLOAD_ERROR_MAP_FLUSH_INTERVAL);
        parseInt(cmds, UPLOAD_ERROR_HASH_FLUSH_TIMES);
        parseInt(cmds, UPLOAD_ERROR_HASH_FLUSH_INTERVAL);

        parseString(cmds, CRASH_FILTER);
        parseString(cmds, CRASH_REGULAR_FILTER);

        parseInt(cmds, CALL_BACK_MAX_TIME);

        parseBoolean(cmds, DISABLE_LOGCAT);
        parseBoolean(cmds, FORCE_DEBUG);
        parseBoolean(cmds, ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL);
        parseInt(cmds, ERROR_UPLOAD_FREQUENCY);
        parseInt(cmds, MAX_CUSTOM_ERROR_TYPES);

        parseBoolean(cmds, UPLOAD_FD);
        parseBoolean(cmds, UPLOAD_STACK_SIZE);
        parseInt(cmds, LOGCAT_BUFFER_SIZE);

        parseBoolean(cmds, IS_ENABLE_ERROR_UPLOAD_ATTACHMENT);
        parseInt(cmds, ERROR_UPLOAD_ATTACHMENT_INTERVAL);

        parseInt(cmds, BACKGROUND_ANR_DUMP_TYPE);
        parseBoolean(cmds, ENABLE_GWP_ASAN);
        parseBoolean(cmds, ENABLE_MTE);
        parseBoolean(cmds, ENABLE_JAVA_STACK);

        parseBoolean(cmds, IS_GENERATE_CRASH_MINIDUMP);
        parseInt(cmds, MAX_MINIDUMP_FILE_SIZE);

        parseBoolean(cmds, ENABLE_UPLOAD_MEMORY_NEAR_REGISTER);
        parseInt(cmds, USE_TCP);
        parseBoolean(cmds, ANR_TRACE_GET_UUID);

        parseInt(cmds, FD_MONITOR_INTERVAL);
        parseInt(cmds, FD_MONITOR_LIMIT);
        parseInt(cmds, FD_MONITOR_DUMP_TYPE);

        parseStrArray(cmds, BUFFER_MAPS_SO_NAMES);

        parseInt(cmds, ENABLE_ERROR_UPLOAD_UUID);
        parseBoolean(cmds, ENABLE_USERINFO_LITE);

        parseBoolean(cmds, IS_ENABLE_OOM_UPLOAD_ATTACHMENT);
        parseBoolean(cmds, ENABLE_OOM_LOGGER);

        parseStrArray(cmds, CUSTOM_UPLOAD_SYSTEM_PROPERTIES);

        parseBoolean(cmds, UPLOAD_IL2CPP_UUID);
        parseBoolean(cmds, ENABLE_UNWIND_FULL_STACKTRACE);
        parseBoolean(cmds, SCREENSHOT_ENABLE);
        parseBoolean(cmds, ENABLE_GET_PTHREAD_KEY_COUNT);

        parseBoolean(cmds, ENABLE_ENGINE_ANR);
        parseInt(cmds, ANR_PROCESS_STATE_WAIT_TIME);
        parseInt(cmds, ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME);

        parseBoolean(cmds, ENABLE_UNITY_ANR_REASON_CHECK);
        parseBoolean(cmds, ENABLE_ANR_MAIN_THREAD_IMPROVE);
        parseInt(cmds, ANR_EXIT_INFO_TIME_DELTA);
        parseInt(cmds, CUSTOM_LOG_BUFFER_SIZE);
        parseBoolean(cmds, ENABLE_LOG_IN_NATIVE);
        parseBoolean(cmds, ENABLE_CRASH_UNWIND_FULL_STACKTRACE);
        parseInt(cmds, ERROR_UPLOAD_SWITCHES);
        parseStrArray(cmds, SCREENSHOT_ERROR_NAMES);
        parseInt(cmds, UNWIND_FULL_STACKTRACE_IMPROVEMENTS_SWITCHES);

        parseBoolean(cmds, ENABLE_UNWIND_READABLE_CHECK);

        parseBoolean(cmds, ENABLE_APK_ANALYZE);
        parseBoolean(cmds, ENABLE_NONEXECUTABLE_MAPS_RECORD);
        parseBoolean(cmds, ENABLE_STACKTRACE_LOCAL_PARSE);
        parseBoolean(cmds, ENABLE_BACKGROUND_ERROR_CALLBACK);
        parseIntArray(cmds, NO_MERGING_ERROR_TYPES);

        // A null map leaves the earlier saved JSON in place, while an empty map replaces it with
        // "{}".
        saveCurrentStrategy(cmds);
        // Runs last so that the other managers receive the values parsed above rather than those
        // from the previous map.
        applyCurrentStrategy();
    }

    /**
     * The item falls back to its default when the map is null or empty, when the key is null, or
     * when the key is absent. Otherwise the value is true only for the exact string "1".
     */
    private void parseBoolean(Map<String, String> cmds, StrategyItem<Boolean> booleanItem) {
        if (cmds == null || cmds.size() == 0 || booleanItem.getKey() == null) {
            booleanItem.setValue(booleanItem.getDefaultValue());
        } else {
            String cmdValue = cmds.get(booleanItem.getKey());
            if (cmdValue != null) {
                // A strict equality test: "1" gives true, while "true", "0", " 1" or an empty
                // string all give false. A present but unusual value is therefore false, not the
                // default. For IS_OPEN_UNITY_UP_CLOSE_JAVA, whose default is true, any value but
                // "1" turns it off.
                booleanItem.setValue(cmdValue.equals("1"));
            } else {
                booleanItem.setValue(booleanItem.getDefaultValue());
            }
        }
    }

    /**
     * Follows the same fallback rules as parseBoolean. A value parses only if Integer.parseInt
     * accepts all of it: "20" gives 20 and "-1" gives -1, while "20 " or "2.5" log an error and
     * give the default.
     */
    private void parseInt(Map<String, String> cmds, StrategyItem<Integer> intItem) {
        if (cmds == null || cmds.size() == 0 || intItem.getKey() == null) {
            intItem.setValue(intItem.getDefaultValue());
        } else {
            String cmdValue = cmds.get(intItem.getKey());
            if (cmdValue != null) {
                // The value must be a plain decimal int; any other text counts as a missing key,
                // so one bad value does not stop the rest of the strategy.
                try {
                    intItem.setValue(Integer.parseInt(cmdValue));
                } catch (NumberFormatException e) {
                    ELog.error(e);
                    intItem.setValue(intItem.getDefaultValue());
                }
            } else {
                intItem.setValue(intItem.getDefaultValue());
            }
        }
    }

    /**
     * No conversion is done. An empty string in the map is kept as an empty string, because only a
     * null lookup falls back to the default.
     */
    private void parseString(Map<String, String> cmds, StrategyItem<String> stringItem) {
        String cmdValue;
        if (cmds == null || cmds.size() == 0 || stringItem.getKey() == null) {
            cmdValue = stringItem.getDefaultValue();
        } else {
            cmdValue = cmds.get(stringItem.getKey());
            if (cmdValue == null) {
                cmdValue = stringItem.getDefaultValue();
            }
        }
        stringItem.setValue(cmdValue);
    }

    /**
     * The value is split on ';' with String.split, which drops trailing empty parts. "a;b;" gives
     * {"a", "b"}, "a;;b" gives {"a", "", "b"}, and an empty string gives {""}.
     */
    private void parseStrArray(Map<String, String> cmds, StrategyItem<String[]> strArrItem) {
        String[] arr;
        if (cmds == null || cmds.size() == 0 || strArrItem.getKey() == null) {
            arr = strArrItem.getDefaultValue();
        } else {
            String cmdValue = cmds.get(strArrItem.getKey());
            if (cmdValue != null) {
                arr = cmdValue.split(";");
            } else {
                arr = strArrItem.getDefaultValue();
            }
        }
        strArrItem.setValue(arr);
    }

    /**
     * Every part must be a valid int, or nothing is stored.
     */
    private void parseIntArray(Map<String, String> cmds, StrategyItem<Integer[]> intArrItem) {
        if (cmds == null || cmds.isEmpty() || intArrItem.getKey() == null) {
            intArrItem.setValue(intArrItem.getDefaultValue());
        } else {
            try {
                String cmdValue = cmds.get(intArrItem.getKey());
                if (cmdValue == null) {
                    intArrItem.setValue(intArrItem.getDefaultValue());
                } else {
                    // "3;7" splits into {"3", "7"}, and the loop below turns that into {3, 7}.
                    String[] strIntArray = cmdValue.split(";");
                    Integer[] intArr = new Integer[strIntArray.length];
                    for (int i = 0; i < strIntArray.length; ++i) {
                        // One bad part such as "3;x" throws here, before setValue runs. An empty
                        // string also fails, because it splits into {""}.
                        intArr[i] = Integer.parseInt(strIntArray[i]);
                    }
                    intArrItem.setValue(intArr);
                }
            } catch (Throwable e) {
                ELog.error(e);
            }
        }
    }

    /**
     * Copies every entry of cmds into a JSON object, including keys that no item above reads, and
     * stores the text on ComInfoManager.strategyStr. The map is kept as received, not the parsed
     * values.
     */
    private void saveCurrentStrategy(Map<String, String> cmds) {
        if (cmds == null) {
            return;
        }
        ComInfoManager comInfomanager = ComInfoManager.getInstance();
        if (comInfomanager == null) {
            return;
        }
        JSONObject json = new JSONObject();
        // Each key is added in its own try, so one entry that JSONObject rejects is logged and
        // skipped while the rest are still saved.
        for (String key : cmds.keySet()) {
            try {
                json.put(key, cmds.get(key));
            } catch (Throwable e) {
                ELog.error("strategy json add failed:" + key);
            }
        }
        // Replaces the previous text entirely; it is written even when every put above failed,
        // giving "{}".
        comInfomanager.strategyStr = json.toString();
        ELog.debug("strategyStr = " + comInfomanager.strategyStr);
    }

    /**
     * Pushes parsed values into other components and stored preferences. Several steps act only
     * for particular values, so a default can leave earlier settings in place.
     */
    private void applyCurrentStrategy() {
        // Done on every call, so the wait-list limit always follows UPLOAD_ERROR_MAX_WAIT_NUM,
        // which is 1000 when the key is absent.
        AsyncTaskHandler.getInstance().setMaxNumInWaitList(UPLOAD_ERROR_MAX_WAIT_NUM.getValue());
        // This can only switch debug on. A later map with the value false or missing does not call
        // setDebug(false), so debug stays on once enabled.
        if (FORCE_DEBUG.getValue()) {
            CrashReport.setDebug(true);
            ELog.error("Cloud control opens debug mode!");
        }
        // Value 2 stores "enable" under NOT_USE_TCP_ plus the app id, and 1 stores "disable". Any
        // other value writes nothing, so the last stored choice persists across strategies that
        // omit the key.
        if (USE_TCP.getValue() == 2) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(CrashReport.MODULE_ID,
                        "NOT_USE_TCP_" + ComInfoManager.getInstance().getAppId(),
                        "enable".getBytes(), null, true);
            }
        } else if (USE_TCP.getValue() == 1) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(CrashReport.MODULE_ID, "NOT_USE_TCP_" + ComInfoManager.getInstance().getAppId(),
                        "disable".getBytes(), null, true);
            }
        }
        // The mapping here runs the other way round from USE_TCP: 1 stores "enable" and 2 stores
        // "disable", under ERROR_STACK_ADD_UUID_ plus the app id.
        if (ENABLE_ERROR_UPLOAD_UUID.getValue() == 1) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(CrashReport.MODULE_ID, "ERROR_STACK_ADD_UUID_" + ComInfoManager.getInstance().getAppId(),
                        "enable".getBytes(), null, true);
            }
        } else if (ENABLE_ERROR_UPLOAD_UUID.getValue() == 2) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(CrashReport.MODULE_ID, "ERROR_STACK_ADD_UUID_" + ComInfoManager.getInstance().getAppId(),
                        "disable".getBytes(), null, true);
            }
        }

        // Only a positive value changes the limit; 0, the default, keeps whatever
        // MAX_CRASH_LOG_LENGTH already holds.
        if (LOGCAT_BUFFER_SIZE.getValue() > 0) {
            // The shift by 10 multiplies by 1024, so a value of 64 sets the limit to 65536.
            CrashManager.MAX_CRASH_LOG_LENGTH = LOGCAT_BUFFER_SIZE.getValue() << 10;
        }
        // 0 is passed through, unlike LOGCAT_BUFFER_SIZE above; only negative values such as the
        // default -1 skip the call.
        if (CUSTOM_LOG_BUFFER_SIZE.getValue() >= 0) {
            CrashKitLog.setCache(CUSTOM_LOG_BUFFER_SIZE.getValue());
        }
        // Applied on every call, so a missing key restores the default true.
        LogUtil.setRecordNative(ENABLE_LOG_IN_NATIVE.getValue());
        // Attachment sizes (MB), network type and block size go to the attachment manager.
        CrashAttachmentManager attachmentManager = CrashAttachmentManager.getInstance();
        // Both sizes default to 20 and are passed together in this order.
        attachmentManager.setCloudControlZipAttachSize(CRASH_UPLOAD_ATTACHMENT_SIZE.getValue(),
                CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE.getValue());
        attachmentManager.setCloudControlNetworkType(CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE.getValue());
        attachmentManager.setCloudControlBlockSize(CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE.getValue());
        // Set only after the sizes, network type and block size, so the flag is raised once those
        // values are already in place.
        attachmentManager.setCloudControl(true);
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        // Both arrays may be replaced by new ones from the map. CUSTOM_UPLOAD_SYSTEM_PROPERTIES is
        // null when its key is absent, and that null is passed on as it is.
        if (comInfoManager != null) {
            comInfoManager.setBufferedMaps(BUFFER_MAPS_SO_NAMES.getValue());
            comInfoManager.setCustomUploadSystemProperties(CUSTOM_UPLOAD_SYSTEM_PROPERTIES.getValue());
        }
    }

    /**
     * One setting: a fixed key and default, plus a mutable current value that the parse methods
     * overwrite. Because every item is a static field, setValue changes what all readers see.
     */
    public static class StrategyItem<T> {
        private final String key;
        private final T defaultValue;
        private T value;

        public StrategyItem(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            // The value starts equal to the default, so getValue returns a usable value even
            // before any strategy map has been handled.
            this.value = defaultValue;
        }

        public T getDefaultValue() {
            return defaultValue;
        }

        public String getKey() {
            return key;
        }

        public T getValue() {
            return value;
        }

        /**
         * Accepts null without a check; the string and string-array items rely on this for their
         * null defaults.
         */
        public void setValue(T value) {
            this.value = value;
        }
    }
}

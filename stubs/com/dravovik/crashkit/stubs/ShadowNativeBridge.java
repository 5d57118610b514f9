/*
 * Stands in for the native library libCrashKit.so: a Robolectric shadow of NativeBridge (registered
 * in robolectric.properties, which instruments NativeBridge alone). It reports the library loaded
 * and does the plainest real thing for each native method: thread stacks from the JVM's threads,
 * memory from /proc, the trace files written where the Java side reads them; each test crash
 * recorded in the registered record dir as the native handler would record it (testMmkvlite also
 * keeps the unwind log in mmkvlite); an engine ANR writes the stack file and calls back
 * AnrHandler.processAnr from its own thread; the user key/values, test flags and user-log lines of
 * a launch kept in files of that launch in the record dir, read back by the next launch. The rest
 * returns the empty value the Java side already handles (null / 0 / nothing).
 */
package com.dravovik.crashkit.stubs;

import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.crash.anr.AnrHandler;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;
import com.dravovik.crashkit.crashreport.crash.jni.NativeCrashHandler;
import com.dravovik.crashkit.crashreport.crash.jni.NativeExceptionHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {
    private static final String SEPARATOR = "----------------------------";
    /** A launch's user key/values and user log: "native_user_kv_<launch ms>.txt" and the like. */
    private static final Pattern LAUNCH_FILE = Pattern.compile("native_user_(kv|log)_(\\d+)\\.txt");

    // What the library keeps for this process.
    private String recordDir;
    private String processName;
    private String appVersion;
    private long launchTime;
    /** Launch time of the launch before this one, -1 when none left its files. */
    private long lastLaunchTime = -1;
    private boolean isOpened;
    private boolean isForeground;
    private final Map<String, String> userKv = new LinkedHashMap<>();
    private final Map<String, String> strategy = new LinkedHashMap<>();

    @Implementation
    protected boolean isCrashKitSoLoaded() {
        return true;
    }

    // ---- native crash handler ----

    @Implementation
    protected boolean registNativeCrashHandler(String recordDir, String processName, String appVersion, long launchTime) {
        this.recordDir = recordDir;
        this.processName = processName;
        this.appVersion = appVersion;
        this.launchTime = launchTime;
        File dir = new File(recordDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Only the last launch's files are kept, beside this launch's own.
        File[] files = dir.listFiles();
        files = files == null ? new File[0] : files;
        for (File file : files) {
            long time = launchOf(file);
            if (time != launchTime) {
                lastLaunchTime = Math.max(lastLaunchTime, time);
            }
        }
        for (File file : files) {
            long time = launchOf(file);
            if (time >= 0 && time != launchTime && time != lastLaunchTime) {
                file.delete();
            }
        }
        return writeUserKv() && write(recordDir, launchFile("log", launchTime), new byte[0]);
    }

    /** The launch time in a launch file's name, -1 for any other file. */
    private static long launchOf(File file) {
        Matcher m = LAUNCH_FILE.matcher(file.getName());
        return m.matches() ? Long.parseLong(m.group(2)) : -1;
    }

    private String launchFile(String kind, long time) {
        return recordDir + "/native_user_" + kind + "_" + time + ".txt";
    }

    /** This launch's key/values (test flags among them) as "key=value" lines. */
    private boolean writeUserKv() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : userKv.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        return recordDir != null && write(recordDir, launchFile("kv", launchTime), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void setUserOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Implementation
    protected void setNativeIsAppForeground(boolean isForeground) {
        this.isForeground = isForeground;
    }

    @Implementation
    protected void setCrashHandleTimeout(int timeoutMs) {
    }

    @Implementation
    protected synchronized void putNativeCrashTestKeyValue(boolean testFlagOne, boolean testFlagTwo, boolean testFlagThree) {
        userKv.put("TestFlagOne", String.valueOf(testFlagOne));
        userKv.put("TestFlagTwo", String.valueOf(testFlagTwo));
        userKv.put("TestFlagThree", String.valueOf(testFlagThree));
        writeUserKv();
    }

    @Implementation
    protected synchronized void putNativeUserKeyValue(String key, String value) {
        if (value == null) {
            userKv.remove(key);
        } else {
            userKv.put(key, value);
        }
        writeUserKv();
    }

    @Implementation
    protected synchronized void appendNativeUserLog(String line) {
        if (recordDir == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(launchFile("log", launchTime), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the line is lost, as the library's would be
        }
    }

    @Implementation
    protected void setNativeStrategy(String key, String value) {
        strategy.put(key, value);
    }

    // ---- memory ----

    @Implementation
    protected long[] getTotalMemAndSwapFromNative() {
        Map<String, Long> info = readKb("/proc/meminfo");
        return pair(info.get("MemTotal"), info.get("SwapTotal"), 1);
    }

    @Implementation
    protected long[] getRssVssFromNative() {
        Map<String, Long> status = readKb("/proc/self/status");
        return pair(status.get("VmRSS"), status.get("VmSize"), 1024);
    }

    @Implementation
    protected long[] getAvailableMemAndSwapFromNative() {
        Map<String, Long> info = readKb("/proc/meminfo");
        return pair(info.get("MemAvailable"), info.get("SwapFree"), 1);
    }

    private static long[] pair(Long first, Long second, long factor) {
        if (first == null || second == null) {
            return null;
        }
        return new long[]{first * factor, second * factor};
    }

    /** "Name:   123 kB" lines of a /proc file. */
    private static Map<String, Long> readKb(String path) {
        Map<String, Long> values = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String[] parts = line.substring(colon + 1).trim().split("\\s+");
                try {
                    values.put(line.substring(0, colon), Long.parseLong(parts[0]));
                } catch (NumberFormatException e) {
                    // not a number line
                }
            }
        } catch (IOException e) {
            return values;
        }
        return values;
    }

    // ---- what the library kept ----

    @Implementation
    protected String readAppState() {
        if (recordDir == null) {
            return null;
        }
        boolean adb = "running".equals(SystemProperties.get("init.svc.adbd"));
        return "{\"isAppForeground\":" + isForeground + ",\"isAdbConnected\":" + adb + "}";
    }

    @Implementation
    protected String readUserKv() {
        return readLastLaunch("kv");
    }

    @Implementation
    protected String readUserLog() {
        return readLastLaunch("log");
    }

    private String readLastLaunch(String kind) {
        if (recordDir == null || lastLaunchTime < 0) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(new File(launchFile(kind, lastLaunchTime)).toPath()),
                    StandardCharsets.UTF_8);
            return text.isEmpty() ? null : text;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- dumps ----

    @Implementation
    protected boolean dumpNativeStack(String dir, String filePath) {
        Thread thread = Thread.currentThread();
        return write(dir, filePath, threadSection(thread, thread.getStackTrace()).getBytes(StandardCharsets.UTF_8));
    }

    /** A minidump holding only its header (signature, version, no streams, time). */
    @Implementation
    protected boolean generateMinidump(String dir, String filePath) {
        ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x504d444d);          // "MDMP"
        header.putInt(0xa793);              // version
        header.putInt(0);                   // number of streams
        header.putInt(32);                  // stream directory rva
        header.putInt(0);                   // checksum
        header.putInt((int) (System.currentTimeMillis() / 1000));
        header.putLong(0);                  // flags
        return write(dir, filePath, header.array());
    }

    @Implementation
    protected boolean generateStackTrace(String dir, String filePath, String mapsFilePath) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            sb.append(threadSection(entry.getKey(), entry.getValue()));
        }
        boolean withNonExecutable = !"false".equals(strategy.get("AOS_KEY_ENABLE_NONEXECUTABLE_MAPS_RECORD"));
        StringBuilder maps = new StringBuilder("maps of pid ").append(Process.myPid()).append("\n");
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String perms = line.split("\\s+").length > 1 ? line.split("\\s+")[1] : "";
                if (withNonExecutable || perms.contains("x")) {
                    maps.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            return false;
        }
        return write(dir, filePath, sb.toString().getBytes(StandardCharsets.UTF_8))
                && write(dir, mapsFilePath, maps.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The section AnrHandler reads: "[Thread tid] name", "Stack:", frames, separator. */
    private static String threadSection(Thread thread, StackTraceElement[] frames) {
        return "[Thread " + thread.getId() + "] " + thread.getName() + "\n"
                + "Stack:\n" + frames(frames) + SEPARATOR + "\n";
    }

    private static String frames(StackTraceElement[] frames) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < frames.length; i++) {
            sb.append(String.format("#%02d %s", i, frames[i])).append("\n");
        }
        return sb.toString();
    }

    private static boolean write(String dir, String filePath, byte[] content) {
        File parent = new File(dir);
        if (!parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(filePath)) {
            out.write(content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- lookups ----

    @Implementation
    protected String getThreadStackTrace(int tid) {
        Thread target = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == tid) {
                target = thread;
                break;
            }
        }
        // on a device the main thread's tid is the pid
        if (target == null && tid == Process.myPid()) {
            target = Looper.getMainLooper().getThread();
        }
        return target == null ? null : frames(target.getStackTrace());
    }

    @Implementation
    protected int getPthreadKeyCount() {
        return 0;
    }

    @Implementation
    protected String getUuid(String soName, String format, boolean x) {
        return null;
    }

    @Implementation
    protected String[] getnnnPluginVersion(String[] names) {
        return null;
    }

    @Implementation
    protected String getSystemProperty(String name) {
        String value = SystemProperties.get(name);
        return value.isEmpty() ? null : value;
    }

    @Implementation
    protected void bufferElfInfo(String path) {
    }

    // ---- ANR ----

    @Implementation
    protected void handleAnrFinish() {
    }

    /** The engine's watchdog fired: the stacks go to the stack file, then the Java side is told. */
    @Implementation
    protected void processEngineAnr(final int anrMechanism) {
        new Thread("CrashKit-EngineAnr") {
            @Override
            public void run() {
                NativeCrashHandler.getInstance().generateStackTrace();
                AnrHandler.getInstance().processAnr(RuntimeEnvironment.getApplication(), anrMechanism);
            }
        }.start();
    }

    // ---- tests ----

    /** A null write: the handler records SIGSEGV at address 0 on the calling thread. */
    @Implementation
    protected void testCrash() {
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    /** The same crash, raised by NativeTestHelper on its named thread. */
    @Implementation
    protected void testThreadName() {
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    @Implementation
    protected void testInline() {
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    /** Logs, then the null write. */
    @Implementation
    protected void testLogcat() {
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    @Implementation
    protected void testLogcatStat() {
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    /** A failed 1 GB malloc aborts. */
    @Implementation
    protected void testMalloc1GNative() {
        recordCrash("SIGABRT", "SI_TKILL", "");
    }

    /** The null write, with the unwind log kept in mmkvlite where MmapHandler reads it. */
    @Implementation
    protected void testMmkvlite() {
        if (recordDir != null && isOpened) {
            String path = recordDir + "/" + CrashKitSettings.getNamePrefix() + "mmkvlite_log_unwind_" + launchTime + ".mmkv";
            write(recordDir, path, frames(Thread.currentThread().getStackTrace()).getBytes(StandardCharsets.UTF_8));
        }
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    /** Native memory runs out: the allocator aborts. */
    @Implementation
    protected void testNativeOom() {
        recordCrash("SIGABRT", "SI_TKILL", "");
    }

    /** The handler registered again, then the null write. */
    @Implementation
    protected void testRegistSignalHandler() {
        recordCrash("SIGSEGV", "SEGV_MAPERR", "0x0");
    }

    /**
     * Writes the crash record (format in NativeCrashHandler) while the handler is registered and
     * opened.
     */
    private void recordCrash(String signal, String code, String faultAddr) {
        if (recordDir == null || !isOpened) {
            return;
        }
        long time = System.currentTimeMillis();
        Thread thread = Thread.currentThread();
        Map<String, String> record = new LinkedHashMap<>();
        record.put(NativeExceptionHandler.KEY_SIGNAL, signal);
        record.put(NativeExceptionHandler.KEY_CODE, code);
        record.put(NativeExceptionHandler.KEY_FAULT_ADDR, faultAddr);
        record.put(NativeExceptionHandler.KEY_TIME, String.valueOf(time));
        record.put(NativeExceptionHandler.KEY_PID, String.valueOf(Process.myPid()));
        record.put(NativeExceptionHandler.KEY_TID, String.valueOf(Process.myTid()));
        record.put(NativeExceptionHandler.KEY_THREAD, thread.getName());
        record.put(NativeExceptionHandler.KEY_PROCESS, processName);
        record.put(NativeExceptionHandler.KEY_APP_VERSION, appVersion);
        record.put(NativeExceptionHandler.KEY_LAUNCH_TIME, String.valueOf(launchTime));
        record.put(NativeExceptionHandler.KEY_FOREGROUND, String.valueOf(isForeground));
        record.put(NativeExceptionHandler.KEY_STACK, frames(thread.getStackTrace()));

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : record.entrySet()) {
            sb.append(entry.getKey()).append("=").append(escape(entry.getValue())).append("\n");
        }
        String path = recordDir + "/" + NativeCrashHandler.NATIVE_RECORD_FILE_PREFIX + time
                + NativeCrashHandler.NATIVE_RECORD_FILE_SUFFIX;
        write(recordDir, path, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }
}

/*
 * Simulates app processes inside one JVM for tests. newProcess stops the SDK's executor, nulls the
 * self-typed and Thread static fields of each listed class, and writes fixed values back into
 * other static switches, so the next start rebuilds everything while files and database stay.
 * start chains newProcess, the server's strategy and CrashReport.initCrashReport, then polls until
 * the strategy is applied. crashes and drain let a test read what reached the server and wait for
 * posted background work. The reflection helpers at the end reach private state.
 */
package com.dravovik.crashkit;

import android.app.Application;

import com.dravovik.crashkit.crashreport.CrashReport;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.upload.RequestImp;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.crashreport.crash.ThreadStuckMonitor;
import com.dravovik.crashkit.crashreport.crash.anr.AnrHandler;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;
import com.dravovik.crashkit.crashreport.crash.jni.NativeCrashHandler;
import com.dravovik.crashkit.crashreport.crash.jni.NativeTestHelper;
import com.dravovik.crashkit.crashreport.crash.mmap.MmapHandler;
import com.dravovik.crashkit.crashreport.crash.oom.OomHandler;
import com.dravovik.crashkit.stubs.CrashServerStub;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Starts the SDK as an app does, against the crash-server stand-in, and drops every process-wide
 * singleton between tests (Robolectric keeps static state across tests), so a second start acts
 * as the next launch of the app: files and database stay, memory is new.
 */
public final class SdkTestSupport {
    public static final String APP_ID = "test-app";

    /**
     * Add a class here when it gains a process-wide instance or thread; otherwise its state
     * survives into the next simulated launch.
     */
    private static final Class<?>[] SINGLETONS = {
            ComInfoManager.class, DbManager.class, AsyncTaskHandler.class, CrashAttachmentManager.class,
            StrategyManager.class, UploadManager.class, RequestImp.class, CrashManager.class,
            ExtraCrashManager.class, MmapHandler.class, OomHandler.class, OomInfoManager.class,
            AnrHandler.class, NativeCrashHandler.class, NativeBridge.class, NativeTestHelper.class,
            ThreadStuckMonitor.class, com.dravovik.crashkit.a.DumpRoutine.class, com.dravovik.crashkit.a.FdMonitor.class};

    /**
     * Captured when this class is initialized, before any start calls initCrashReport, so
     * newProcess can put back the handler that was in place before the SDK ran.
     */
    private static final Thread.UncaughtExceptionHandler ORIGINAL_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private SdkTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ends this "process": background work stops, singletons and static switches are dropped. */
    public static void newProcess() throws Exception {
        // Stopped first, so tasks of the old process are interrupted or dropped rather than
        // running against singletons that are about to be nulled.
        AsyncTaskHandler handler = (AsyncTaskHandler) staticField(AsyncTaskHandler.class, "instance");
        if (handler != null) {
            ((ExecutorService) field(handler, "executor")).shutdownNow();
        }
        for (Class<?> cls : SINGLETONS) {
            for (Field f : cls.getDeclaredFields()) {
                int m = f.getModifiers();
                // For example NativeCrashHandler.instance is static, non-final and of type
                // NativeCrashHandler, so it is cleared, while the static final
                // NATIVE_RECORD_FILE_PREFIX is kept; primitive statics never match and are reset
                // by hand below.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && (f.getType() == cls || Thread.class.isAssignableFrom(f.getType()))) {
                    f.setAccessible(true);
                    Object old = f.get(null);
                    // A singleton thread is interrupted before its reference is dropped, so it is
                    // asked to stop rather than left running beside its replacement.
                    if (old instanceof Thread) {
                        ((Thread) old).interrupt();
                    }
                    f.set(null, null);
                }
            }
        }
        // Statics outside the singleton rule go back to fixed values, so every launch starts from
        // the same switches whatever the last test changed.
        setStatic(CrashReport.class, "isInit", false);
        setStatic(ExtraCrashManager.class, "lastErrorTime", 0L);
        setStatic(ExtraCrashManager.class, "lastDumpNativeTime", 0L);
        Thread.setDefaultUncaughtExceptionHandler(ORIGINAL_HANDLER);
        CrashManager.MAX_CRASH_LOG_LENGTH = 20480;
        ComInfoManager.userId = "unknown";
        ComInfoManager.lastUserId = "";
        ComInfoManager.bufferedMaps = "";
        OomInfoManager.lastAnr = false;
        ELog.isEnable = false;
        CrashKitSettings.noMerge = false;
        resetStrategyItems();
    }

    /** Every cloud-strategy item back to its default, without side effects. */
    public static void resetStrategyItems() throws Exception {
        // Matches only fields declared exactly as StrategyItem and reads them with f.get(null)
        // without setAccessible, so each such field must be static and accessible from here.
        for (Field f : CcStrategy.class.getDeclaredFields()) {
            if (f.getType() == CcStrategy.StrategyItem.class) {
                CcStrategy.StrategyItem<Object> item = (CcStrategy.StrategyItem<Object>) f.get(null);
                item.setValue(item.getDefaultValue());
            }
        }
    }

    /**
     * A new process that starts the SDK against the server, which answers with the given strategy;
     * returns once that strategy has been applied.
     */
    public static void start(CrashServerStub server, Map<String, String> strategy) throws Exception {
        start(server, strategy, null);
    }

    /**
     * The strategy is set on the server before init, so it is already there when the SDK starts.
     * hasStrategy is polled every 20 ms for up to 10 s; if it is still false, the start fails with
     * an AssertionError instead of letting the test run without a strategy.
     */
    public static void start(CrashServerStub server, Map<String, String> strategy, CrashKitStrategy.CrashHandleCallback callback) throws Exception {
        newProcess();
        server.setStrategy(strategy);
        CrashKitStrategy settings = new CrashKitStrategy();
        settings.setServerUrl(server.url());
        settings.setCrashHandleCallback(callback);
        CrashReport.initCrashReport(app(), APP_ID, true, settings);
        long deadline = System.currentTimeMillis() + 10000;
        while (!StrategyManager.getInstance().hasStrategy() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        if (!StrategyManager.getInstance().hasStrategy()) {
            throw new AssertionError("the strategy never arrived");
        }
    }

    /** All crash reports the server has received so far. */
    public static List<SightPkg.CrashDetail> crashes(CrashServerStub server) {
        // Keeps arrival order and skips any request whose cmd is not CMD_CRASH; one request can
        // carry several crashes.
        List<SightPkg.CrashDetail> all = new ArrayList<SightPkg.CrashDetail>();
        for (CrashServerStub.Received r : server.received()) {
            if (r.request.getCmd() == UploadManager.CMD_CRASH) {
                all.addAll(CrashServerStub.crashes(r.request).getListList());
            }
        }
        return all;
    }

    /** Waits until the SDK's background executor has run everything posted so far. */
    public static void drain() throws Exception {
        // A marker task is posted, and its running is taken as the sign that work posted before it
        // is done. The wait runs in 100 ms slices under the lock, so a notify sent before waiting
        // starts is not missed; after 10 s it returns quietly even if the marker never ran.
        final Object done = new Object();
        final boolean[] ran = {false};
        AsyncTaskHandler.getInstance().postANormalTask(new Runnable() {
            @Override
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long deadline = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < deadline) {
                done.wait(100);
            }
        }
    }

    public static Object staticField(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found and NoSuchFieldException is thrown.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}

/*
 * Reports Java exceptions as crash records and then passes uncaught ones on to the handler
 * installed before this one. Registering makes this the process-wide default uncaught-exception
 * handler and remembers the previous one; unregistering restores it. On each uncaught exception, a
 * report is built and handed to CrashHandlerHelper only while registered, and the exception is
 * then always forwarded. The five-argument uncaughtException gathers exception, device, app and
 * user data into a CrashDetailBean. It then lets CrashHandlerHelper handle or upload the bean, and
 * callers can use it directly for caught exceptions.
 */
package com.dravovik.crashkit.crashreport.crash;

import android.content.Context;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyBean;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.LogUtil;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler while the Java monitor is on: it reports the crash
 * (type 0), then hands the exception to the handler that was installed before it. Caught
 * exceptions the app posts go through the same packing as type 1.
 */
public class JavaCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String DUMP_DIR = "crashKit";
    private final Context context;
    private final CrashHandlerHelper crashHandler;
    private final StrategyManager strategyManager;
    private final ComInfoManager comInfoManager;
    /**
     * Never set to this instance, so forwarding an exception cannot call back into this handler
     * and loop.
     */
    private Thread.UncaughtExceptionHandler previousHandler = null;
    /**
     * Volatile because the crashing thread reads it in uncaughtException without taking the lock
     * that guards register and unregister.
     */
    private volatile boolean registered = false;

    public JavaCrashHandler(Context context, CrashHandlerHelper crashHandler, StrategyManager strategyManager,
                            ComInfoManager comInfoManager) {
        this.context = context;
        this.crashHandler = crashHandler;
        this.strategyManager = strategyManager;
        this.comInfoManager = comInfoManager;
    }

    /**
     * Installs this handler once, keeping the one installed before.
     */
    public synchronized void registJavaCrashHandler() {
        if (registered) {
            return;
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // When this is already the default, keeping it as previous would make uncaughtException
        // forward to itself forever, so the earlier value is kept instead.
        if (current != this) {
            previousHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        registered = true;
        ELog.info("[java] java crash handler registered, previous %s", previousHandler);
    }

    /**
     * Puts the previous handler back when this one is still the default. Until registered again,
     * uncaught exceptions are passed on without a report.
     */
    public synchronized void unregistJavaCrashHandler() {
        if (!registered) {
            return;
        }
        // The flag is cleared even if another handler has replaced this one since. In that case
        // the default is left alone so the newer chain stays intact, and this handler just
        // forwards without reporting.
        registered = false;
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        ELog.info("[java] java crash handler unregistered");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (registered) {
            try {
                uncaughtException(thread, ex, true, null, null);
            } catch (Throwable t) {
                ELog.error(t);
            }
        } else {
            ELog.info("[java] java crash handler is closed, crash not captured");
        }
        // Forwarding happens whether a report was made, skipped or failed.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else {
            // What the runtime prints when no default handler is set.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Packs and handles one report: type 0 for an uncaught exception (uploaded before the process
     * goes on to die, waiting at most MAX_CRASH_PROCESS_TIME), type 1 for a caught one. extraMsg is
     * appended to the message; dump, when given, is written to a file the report carries.
     */
    public void uncaughtException(Thread thread, Throwable ex, boolean isUncaught, String extraMsg, byte[] dump) {
        // A caught exception posted without a thread is attributed to the calling thread.
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (ex == null) {
            ELog.warn("[java] no throwable to report");
            return;
        }
        // The cloud switch drops the report entirely. For an uncaught exception the caller still
        // forwards it to the previous handler.
        if (CcStrategy.IS_CRASHKIT_DISABLE.getValue()) {
            ELog.warn("[java] CrashKit is disabled by cloud, java crash not handled");
            return;
        }
        // A missing remote strategy is only logged; the report is still built and handled.
        if (!strategyManager.hasStrategy()) {
            ELog.warn("[java] There is no remote strategy, but still store it.");
        }
        CrashDetailBean bean = packageCrashData(thread, ex, isUncaught, extraMsg, dump);
        CrashHandlerHelper.printCrashLog(isUncaught ? "JAVA_CRASH" : "JAVA_CATCH", Utils.getTime(),
                bean.processName, thread.getName(), bean.exceptionStack, bean);
        // Only uncaught exceptions are flagged to OomInfoManager; caught reports leave its state
        // unchanged.
        if (isUncaught) {
            OomInfoManager oomInfoManager = OomInfoManager.getInstance();
            if (oomInfoManager != null) {
                oomInfoManager.setCrashCaught(true);
            }
        }
        // The bean is uploaded only when handleCrashBean returns false.
        if (!crashHandler.handleCrashBean(bean)) {
            crashHandler.uploadCrash(bean, CrashManager.MAX_CRASH_PROCESS_TIME, isUncaught);
        }
        // Runs after handling or upload has returned, before control goes back to the forwarding
        // step.
        if (isUncaught) {
            crashHandler.onCrashHandleEnd(bean);
        }
    }

    private CrashDetailBean packageCrashData(Thread thread, Throwable ex, boolean isUncaught, String extraMsg, byte[] dump) {
        CrashDetailBean bean = new CrashDetailBean();
        crashHandler.setCrashUuid(bean);
        bean.type = isUncaught ? 0 : 1;
        bean.exceptionTime = System.currentTimeMillis();

        bean.availRam = DeviceInfo.getRamAvailSize();
        bean.availRom = DeviceInfo.getRomAvailSize();
        bean.availSdcard = DeviceInfo.getFreeSdCard();
        bean.totalRam = comInfoManager.getTotalRam();
        bean.totalRom = comInfoManager.getTotalRom();
        bean.totalSdcard = comInfoManager.getTotalSdcard();
        if (!CcStrategy.DISABLE_LOGCAT.getValue()) {
            bean.sysLog = Utils.readLogcatContent(context, CrashManager.MAX_CRASH_LOG_LENGTH, CrashManager.LOG_TAG_FILTER);
        }
        bean.deviceId = comInfoManager.getDeviceId();
        bean.crashProductVersion = comInfoManager.appVersion;
        bean.crashCountry = comInfoManager.getCountryName();
        bean.userId = comInfoManager.getUserId();

        bean.exceptionType = ex.getClass().getName();
        // The exception message is cut to MAX_CRASH_MESSAGE_LENGTH before extraMsg is added, so
        // extraMsg itself is never cut. A null message becomes empty, so extraMsg "x" gives "\nx".
        String message = ex.getMessage() == null ? "" : Utils.subString(ex.getMessage(), CrashManager.MAX_CRASH_MESSAGE_LENGTH);
        if (!Utils.isEmpty(extraMsg)) {
            message = message + "\n" + extraMsg;
        }
        bean.exceptionMsg = message;
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        // Holds the full printStackTrace text, including any "Caused by" sections, cut to
        // MAX_CRASH_STACK_LENGTH.
        bean.exceptionStack = Utils.subString(writer.toString(), CrashManager.MAX_CRASH_STACK_LENGTH);
        StackTraceElement[] frames = ex.getStackTrace();
        // The top frame of the thrown exception, or an empty string when it has no frames.
        bean.exceptionAddr = frames != null && frames.length > 0 ? frames[0].toString() : "";
        // Hashed from the cut stack text, so two stacks that differ only beyond the cut share the
        // same hash.
        bean.stackHash = Utils.getUniqueIdForContent(bean.exceptionStack.getBytes());
        bean.allThreadStacks = Utils.getJavaStacksOfThreads(CrashManager.MAX_CRASH_STACK_LENGTH, false);

        bean.processName = comInfoManager.processName;
        // For example, a thread named main with id 1 gives "main(1)".
        bean.threadName = thread.getName() + "(" + thread.getId() + ")";
        bean.romId = comInfoManager.getRomId();
        bean.pluginList = comInfoManager.getPluginsCopy();
        bean.launchTime = comInfoManager.launchTime;
        bean.isFrontProcess = comInfoManager.isAppForeground();
        if (CcStrategy.ENABLE_GET_PTHREAD_KEY_COUNT.getValue()) {
            bean.pthreadKeyCount = NativeBridge.getInstance().getPthreadKeyCount();
        }

        CrashManager crashManager = CrashManager.getInstance();
        // The user callback sees only the fields set above. Scene tags, key/values, user log,
        // screenshot and dump path are filled in after it returns.
        if (crashManager != null && crashManager.shouldCrashCallBack()) {
            crashHandler.handleUserCallback(bean);
        }

        bean.userSceneTagStr = comInfoManager.getUserSceneTagStr();
        bean.serverSceneTag = comInfoManager.getServerSceneTag();
        bean.userKeyValue = comInfoManager.getCopyOfUserKeyValue();
        bean.serverKeyValue = comInfoManager.getCopyOfServerKeyValue();
        bean.userLog = LogUtil.getLogCompressBytes();
        bean.screenShotPath = Utils.screenShot(context);
        // A null or empty dump adds no file; when writing fails the path stays null.
        if (dump != null && dump.length > 0) {
            bean.nativeMinidumpPath = saveDump(dump, bean.exceptionTime);
        }
        return bean;
    }

    /**
     * Writes the dump next to the native trace files; null when it can not be written.
     */
    private String saveDump(byte[] dump, long time) {
        // Context.getDir creates the private directory when it is missing. For example, an
        // exceptionTime of 1234 gives the name prefix + "java_dump_1234.dmp".
        File file = new File(context.getDir(DUMP_DIR, Context.MODE_PRIVATE), CrashKitSettings.getNamePrefix() + "java_dump_" + time + ".dmp");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(dump);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Throwable t) {
            ELog.error(t);
            return null;
        }
    }

    /**
     * Only logs the new update time and whether the Java monitor is on; registration is not
     * changed here, and a null strategy is ignored.
     */
    public void onStrategyChanged(StrategyBean strategyBean) {
        if (strategyBean == null) {
            return;
        }
        ELog.info("[java] strategy changed, update time %d, java monitor %s", strategyBean.strategyLastUpdateTime,
                registered ? "on" : "off");
    }
}

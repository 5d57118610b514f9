/*
 * Central crash-reporting singleton: init builds it once, handing one shared CrashHandlerHelper to
 * the Java, native and ANR handlers, and notes whether the previous run of this process ended in a
 * crash or ANR. Its methods then start or stop the Java and native monitors, forward thrown errors
 * and strategy changes to those handlers, and answer from a bitmask which callback kinds may fire.
 * uploadCrashes schedules a delayed batch upload of stored crashes on the shared AsyncTaskHandler,
 * guarded by a named file lock.
 */
package com.dravovik.crashkit.crashreport.crash;

import android.content.Context;

import com.dravovik.crashkit.CrashKitStrategy;
import com.dravovik.crashkit.a.DumpRoutine;
import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.db.LocalRecordBean;
import com.dravovik.crashkit.crashreport.common.info.AppInfo;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyBean;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.anr.AnrHandler;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;
import com.dravovik.crashkit.crashreport.crash.jni.NativeCrashHandler;
import com.dravovik.crashkit.crashreport.crash.jni.NativeExceptionHandler;
import com.dravovik.crashkit.crashreport.crash.jni.NativeTestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CrashManager {
   public static final int CRASH_UPLOAD_INTERVAL_TIME = 3000;
   public static final int MAX_CRASH_MESSAGE_LENGTH = 1000;
   /**
    * 86400000 ms is one day, the same value as ONE_DAY_MILLI_SECOND.
    */
   public static final int MAX_MERGE_PERIOD = 86400000;
   public static final int MAX_CRASH_PROCESS_TIME = 3000;
   /**
    * Caps how many stored crashes one uploadCrashes pass sends.
    */
   public static final long MAX_UPLOAD_COUNT = 20L;
   public static final long MAX_RECORD_UPLOAD_COUNT = 3L;
   private static final String LOCAL_CRASH_FILE_LOCK_NAME = "local_crash_lock";
   /**
    * Expiry in milliseconds (10 seconds) passed with the lock name to Utils.tryLockSecurityFile in
    * uploadCrashes.
    */
   private static final long LOCAL_CRASH_FILE_LOCK_EXPIRED_TIME = 10000L;
   public static final int ONE_DAY_MILLI_SECOND = 86400000;
   /**
    * 20480 is 20 × 1024; MAX_CRASH_LOG_LENGTH is mutable and is raised by the constructor for
    * internal builds and reset by setLogcatBufferSize.
    */
   public static int MAX_CRASH_STACK_LENGTH = 20480;
   public static int MAX_CRASH_LOG_LENGTH = 20480;
   public static boolean IS_CRASH_STORE_SDCARD;
   public static String CRASH_STORE_PATH;
   public static int CRASH_STORE_MAX_SIZE;
   public static long MAX_CRASH_AVAIL_RERIOD;
   public static String LOG_TAG_FILTER;
   public static int MODULE_ID;
   public static boolean UPLOAD_SPOT_CRASH;
   public static boolean keepPreLog;
   private static CrashManager instance;
   public final AsyncTaskHandler asyncTaskHandler;
   private final Context mContext;
   public final CrashHandlerHelper crashHandler;
   private final JavaCrashHandler javaHandler;
   private final NativeCrashHandler nativeHandler;
   public final StrategyManager strategyManager;
   private final AnrHandler anrHandler;
   /**
    * Set only by initLastCrashedOrAnr during construction, so isLastProcessCrashed and
    * isLastProcessAnr never change afterwards.
    */
   private Boolean isLastCrashed = Boolean.valueOf(false);
   private Boolean isLastAnr = Boolean.valueOf(false);
   /**
    * Text of a matched record's datas from the previous run; stays empty when no record matched or
    * its data was null.
    */
   private String lastExitExpuid = "";
   public CrashKitStrategy.CrashHandleCallback crashKitCallback;
   /**
    * Bitmask of enabled callback kinds: 1 Lua, 2 JS, 4 U3D, 8 ANR, 16 crash, 32 custom, so 63
    * enables all six.
    */
   private int callBackType = 63;
   /**
    * When true, Lua, JS, U3D and custom callbacks are suppressed; the ANR and crash checks ignore
    * it.
    */
   private boolean closeErrorCallback = false;

   protected CrashManager(int moduleId, Context context, AsyncTaskHandler asyncTaskHandler, boolean isInternal, CrashKitStrategy.CrashHandleCallback crashKitCallback) {
      MODULE_ID = moduleId;
      this.mContext = Utils.getApplicationContext(context);
      this.strategyManager = StrategyManager.getInstance();
      this.asyncTaskHandler = asyncTaskHandler;
      this.crashKitCallback = crashKitCallback;
      UploadManager uploadManager = UploadManager.getInstance();
      DbManager dbManager = DbManager.getInstance();
      // The Java, native and ANR handlers built below are all given this same CrashHandlerHelper.
      this.crashHandler = new CrashHandlerHelper(moduleId, this.mContext, uploadManager, dbManager, this.strategyManager, crashKitCallback);
      ComInfoManager commonInfo = ComInfoManager.getCommonInfo(this.mContext);
      this.javaHandler = new JavaCrashHandler(this.mContext, this.crashHandler, this.strategyManager, commonInfo);
      this.nativeHandler = NativeCrashHandler.getInstance(this.mContext, commonInfo, this.crashHandler, this.strategyManager, asyncTaskHandler, isInternal);
      // The native handler is attached to the common info before OomInfoManager and AnrHandler are
      // initialised with it.
      commonInfo.nativeInterface = this.nativeHandler;
      String property = Utils.getSystemProperty("hw_sc.build.platform.version");
      // Any property value other than "fail" is appended to the reported OS version as a Harmony
      // version.
      if (!property.equals("fail")) {
         commonInfo.osVersion = commonInfo.osVersion + ",Harmony version " + property;
      }
      OomInfoManager.initOomInfo(this.nativeHandler, this.mContext);
      this.anrHandler = AnrHandler.getInstance(this.mContext, commonInfo, this.crashHandler);
      // Internal builds raise the log limit from 20480 to 131072, which is 128 × 1024.
      if(isInternal) {
         MAX_CRASH_LOG_LENGTH = 131072;
      }

      // Runs last, once all handlers exist, and reads records left by the previous run of this
      // process.
      this.initLastCrashedOrAnr();
   }

   public static synchronized CrashManager getInstance() {
      // Returns null until init has run.
      return instance;
   }

   public static synchronized CrashManager init(int moduleId, Context context, boolean isInternal, CrashKitStrategy.CrashHandleCallback crashKitCallback) {
      // Only the first call constructs; later calls return the existing instance and ignore their
      // arguments.
      if(instance == null) {
         instance = new CrashManager(moduleId, context, AsyncTaskHandler.getInstance(), isInternal, crashKitCallback);
      }

      return instance;
   }

   private void initLastCrashedOrAnr() {
      try {
         String exitProcess = ComInfoManager.getInstance().processName;
         // Crash records are scanned first, then ANR records; only those whose recordProcess
         // equals the current process name count.
         List<LocalRecordBean> localCrashRecord = DbManager.getInstance().loadLocalRecord(LocalRecordBean.TYPE_CRASHED);
         ArrayList<LocalRecordBean> exitList = new ArrayList<LocalRecordBean>();
         if(localCrashRecord != null && localCrashRecord.size() > 0) {
            Iterator<LocalRecordBean> iterator = localCrashRecord.iterator();

            while(iterator.hasNext()) {
               LocalRecordBean record = iterator.next();
               if(exitProcess.equals(record.recordProcess)) {
                  exitList.add(record);
                  this.isLastCrashed = Boolean.valueOf(true);
                  byte[] buf = record.datas;
                  if(buf != null) {
                     // Decoded with the platform default charset; each later match overwrites the
                     // value, so a matching ANR record wins over a crash record.
                     this.lastExitExpuid = new String(buf);
                  }
               }
            }
         }

         localCrashRecord = DbManager.getInstance().loadLocalRecord(LocalRecordBean.TYPE_ANR_CRASH);
         if(localCrashRecord != null && localCrashRecord.size() > 0) {
            Iterator<LocalRecordBean> iterator = localCrashRecord.iterator();

            while(iterator.hasNext()) {
               LocalRecordBean record = iterator.next();
               if(exitProcess.equals(record.recordProcess)) {
                  exitList.add(record);
                  this.isLastAnr = Boolean.valueOf(true);
                  byte[] buf = record.datas;
                  if(buf != null) {
                     this.lastExitExpuid = new String(buf);
                  }
               }
            }
         }

         if(exitList.size() > 0) {
            // Matched records are deleted, so the next start of this process will not find them
            // again.
            DbManager.getInstance().removeLocalRecord(exitList);
         }
      } catch (Exception e) {
         // Failures are logged and swallowed, keeping whatever flags and expuid were set before
         // the error.
         ELog.error("initLastCrashedOrAnr failed");
      }

   }

   /**
    * Merging is off when CrashKitSettings.noMerge is set, when the cloud switch is off, for types
    * 0, 1 and 11–14, and for any type in NO_MERGING_ERROR_TYPES. Null list entries are skipped.
    */
   public static boolean isMergeEnable(int errorType) {
      if(!CrashKitSettings.noMerge && CcStrategy.IS_MERGE_IMPROVE.getValue().booleanValue() && errorType != 1 && errorType != 0 && errorType != 11 && errorType != 12 && errorType != 13 && errorType != 14) {
         Iterator<Integer> iterator = Arrays.asList(CcStrategy.NO_MERGING_ERROR_TYPES.getValue()).iterator();

         while(iterator.hasNext()) {
            Integer value = iterator.next();
            if(value != null && errorType == value.intValue()) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static void setLogcatBufferSize(int bufferSize) {
      // Zero or negative sizes only log an error and leave the limit unchanged.
      if(bufferSize > 0) {
         CcStrategy.StrategyItem<Integer> logcatItem = CcStrategy.LOGCAT_BUFFER_SIZE;
         if(logcatItem.getValue().intValue() == 0) {
            // The size is in units of 1024: shifting left by 10 multiplies it, so 64 gives 65536.
            MAX_CRASH_LOG_LENGTH = bufferSize << 10;
            CLog.info("Logcat Buffer Size set to " + bufferSize);
         } else {
            // A non-zero cloud value overrides the caller's size; a cloud value of 128 gives
            // 131072 whatever positive bufferSize was passed.
            MAX_CRASH_LOG_LENGTH = logcatItem.getValue().intValue() << 10;
            ELog.info("Cloud Control set Logcat Buffer Size to " + logcatItem.getValue());
         }
      } else {
         CLog.error("Logcat Buffer Size should > 0");
      }

   }

   public boolean checkFdCount(int restoreSoftLimit, int softLimit, boolean fdLimit) {
      return com.dravovik.crashkit.a.FdMonitor.isOverSoftLimit(restoreSoftLimit, softLimit, fdLimit);
   }

   public void clearUselessNativeRecordFiles() {
      String exitProcessName = ComInfoManager.getInstance().processName;
      String packageName = AppInfo.getPackageName(this.mContext);
      // Empty native record files are removed only in the main process, recognised by its name
      // equalling the package name.
      if(exitProcessName.equals(packageName)) {
         this.nativeHandler.removeEmptyNativeRecordFiles();
      }

   }

   /**
    * Synchronized with startAllMonitor so a start and a close cannot interleave; both act on Java
    * first, then native.
    */
   public synchronized void closeAllMonitor() {
      this.closeJavaMonitor();
      this.closeNativeMonitor();
   }

   public void closeJavaMonitor() {
      this.javaHandler.unregistJavaCrashHandler();
   }

   public void closeNativeMonitor() {
      // Native monitoring is toggled through the user-opened flag; the native handler itself stays
      // in place.
      this.nativeHandler.setUserOpened(false);
   }

   public int countCrash() {
      List<CrashDetailBean> datas = this.crashHandler.loadCrashDetailList();
      // A null list from the helper counts as zero crashes.
      return datas == null?0:datas.size();
   }

   public AnrHandler getAnrHandler() {
      return this.anrHandler;
   }

   public int getCallBackType() {
      return this.callBackType;
   }

   public boolean getCloseErrorCallback() {
      return this.closeErrorCallback;
   }

   public String getCrashUuid() {
      return this.crashHandler.getCrashUuid();
   }

   public String getLastExitExpuid() {
      return this.lastExitExpuid;
   }

   public NativeExceptionHandler getNativeExceptionHandler() {
      return this.nativeHandler.getNativeExceptionHandler();
   }

   public byte[] getUploadCrashesAndMarkUploaded(Context context) {
      List<CrashDetailBean> datas = this.crashHandler.loadCrashDetailList();
      return this.crashHandler.getCrashUploadBytes(datas, true);
   }

   public void getnnnPluginVersions() {
      ComInfoManager commonInfo = ComInfoManager.getInstance();
      if(commonInfo == null) {
         return;
      }

      // Fixed comma-separated list of plugin names whose versions are asked from native code; each
      // name is trimmed first.
      String pluginNames = "aaaCore,aaa,eee,HttpDNS,hhh,APM,GEM,TSS,fff,TDM,ggg,Apollo,MKV,PluginCrosCurl";
      String[] args = pluginNames.split(",");

      for(int i = 0; i < args.length; ++i) {
         args[i] = args[i].trim();
      }

      String[] versions = NativeBridge.getInstance().getnnnPluginVersion(args);
      // Versions are paired with names by index, so they are stored only when native code returns
      // exactly one entry per name; null or empty versions are skipped.
      if(versions != null && versions.length == args.length) {
         for(int i = 0; i < args.length; ++i) {
            if(versions[i] != null && !versions[i].equals("")) {
               commonInfo.setCsSdkInfo(args[i], versions[i]);
            }
         }

      }
   }

   public boolean isLastProcessAnr() {
      return this.isLastAnr.booleanValue();
   }

   public boolean isLastProcessCrashed() {
      return this.isLastCrashed.booleanValue();
   }

   public boolean isProcessingAnr() {
      return this.anrHandler.isProcessingAnr();
   }

   public void onStrategyChanged(StrategyBean strategyBean) {
      this.javaHandler.onStrategyChanged(strategyBean);
      this.nativeHandler.onStrategyChanged(strategyBean);
      // Both handlers see the new strategy before an upload pass is scheduled 3000 ms later.
      this.uploadCrashes(CRASH_UPLOAD_INTERVAL_TIME);
   }

   public void postJavaThrowable(Thread thread, Throwable ex, boolean isNativeCrash, String crashExtraMessage, byte[] dumpFileContent, boolean clearUserData) {
      final CrashManager self = this;
      // Handling runs later on the async task handler, not on the calling thread.
      this.asyncTaskHandler.postANormalTask(new Runnable() {
         public final void run() {
            try {
               // isNativeCrash only appears in this log line; the Java handler is always called
               // with false.
               ELog.debug("post a throwable %b", isNativeCrash);
               self.javaHandler.uncaughtException(thread, ex, false, crashExtraMessage, dumpFileContent);
               // User key-values are cleared only when handling the exception did not throw.
               if(clearUserData) {
                  ELog.info("clear user datas");
                  ComInfoManager.getCommonInfo(self.mContext).clearUserKeyValue();
               }
            } catch (Throwable t) {
               ELog.error(t);
               ELog.error("java catch error: %s", ex.toString());
            }

         }
      });
   }

   public void setCallBackType(int callBackType) {
      this.callBackType = callBackType;
   }

   public void setCloseErrorCallback(boolean closeErrorCallback) {
      this.closeErrorCallback = closeErrorCallback;
   }

   public void setCrashHandleTimeout(int timeout) {
      this.nativeHandler.setCrashHandleTimeout(timeout);
   }

   public boolean shouldAnrCallBack() {
      // The ANR and crash checks read only their bit: with callBackType 24 both return true even
      // when error callbacks are closed.
      return (this.callBackType & 8) != 0;
   }

   public boolean shouldCrashCallBack() {
      return (this.callBackType & 16) > 0;
   }

   public boolean shouldCustomCallBack() {
      // Custom, JS, Lua and U3D callbacks need their bit and shouldErrorCallBack; with
      // callBackType 33 and closeErrorCallback false, only custom and Lua fire.
      if((this.callBackType & 32) == 0) return false;
      return this.shouldErrorCallBack();
   }

   public boolean shouldErrorCallBack() {
      return !this.getCloseErrorCallback();
   }

   public boolean shouldJsCallBack() {
      if((this.callBackType & 2) == 0) return false;
      return this.shouldErrorCallBack();
   }

   public boolean shouldLuaCallBack() {
      if((this.callBackType & 1) == 0) return false;
      return this.shouldErrorCallBack();
   }

   public boolean shouldU3dCallBack() {
      if((this.callBackType & 4) == 0) return false;
      return this.shouldErrorCallBack();
   }

   /**
    * Synchronized with closeAllMonitor; the Java handler is registered before native monitoring is
    * switched on.
    */
   public synchronized void startAllMonitor() {
      this.startJavaMonitor();
      this.startNativeMonitor();
   }

   public void startDumpRoutine(Context context, int maxBatteryTemperature, int batteryInterval, long maxBatterySOC, long checkInterval, int maxInfoAge, boolean isTerminate, String terminateMessage) {
      DumpRoutine.start(context, maxBatteryTemperature, batteryInterval, maxBatterySOC, checkInterval, maxInfoAge, isTerminate, terminateMessage);
   }

   public void startJavaMonitor() {
      this.javaHandler.registJavaCrashHandler();
   }

   public void startMonitorFdCount(int restoreSoftLimit, int softLimit, int fdLimit) {
      com.dravovik.crashkit.a.FdMonitor.start(restoreSoftLimit, softLimit, fdLimit);
   }

   public void startNativeMonitor() {
      this.nativeHandler.setUserOpened(true);
   }

   public synchronized void testAnrCrash() {
      this.anrHandler.testAnrCrash();
   }

   public synchronized void testNativeCrash() {
      NativeTestHelper.getInstance().testNativeCrash();
   }

   public void uploadCrashes(long delayTime) {
      final CrashManager self = this;
      AsyncTaskHandler asyncTaskHandler = AsyncTaskHandler.getInstance();
      Thread thread = new Thread() {
         public final void run() {
            // If the named file lock is not obtained, this pass does nothing; the lock is
            // requested with a 10000 ms expiry.
            if(Utils.tryLockSecurityFile(self.mContext, LOCAL_CRASH_FILE_LOCK_NAME, LOCAL_CRASH_FILE_LOCK_EXPIRED_TIME)) {
               List<CrashDetailBean> tmpCrashes = self.crashHandler.loadCrashDetailList();
               if(tmpCrashes != null && tmpCrashes.size() > 0) {
                  // At most 20 crashes go out per pass: with 25 stored, uploadCount is 20 and the
                  // other five are left for a later pass.
                  int uploadCount = (int)Math.min(tmpCrashes.size(), MAX_UPLOAD_COUNT);
                  ArrayList<CrashDetailBean> crashesToUpload = new ArrayList<CrashDetailBean>();
                  ArrayList<CrashDetailBean> anrCrashToDelete = new ArrayList<CrashDetailBean>();
                  // After sorting by CrashDetailBean's natural order, the loop walks indices
                  // uploadCount-1 down to 0, so it takes the first uploadCount entries, last of
                  // them first.
                  Collections.sort(tmpCrashes);

                  for(int i = 0; i < uploadCount; ++i) {
                     CrashDetailBean crash = tmpCrashes.get(uploadCount - 1 - i);
                     // Type 3 records with no ANR messages yet are checked against the last
                     // application exit info: accepted ones get it under last_exit_info and are
                     // saved before upload, rejected ones are deleted below.
                     if(crash.type == 3 && crash.anrMessages.isEmpty()) {
                        JSONObject lastApplicationExitInfo = ComInfoManager.getInstance().getLastApplicationExitInfo();
                        boolean shouldUpload = AnrHandler.checkShouldUploadAnr(crash, lastApplicationExitInfo);
                        if(shouldUpload) {
                           crash.anrMessages.put("last_exit_info", lastApplicationExitInfo.toString());
                           self.crashHandler.saveCrash(crash);
                           crashesToUpload.add(crash);
                           // Set whenever an ANR in this pass is accepted.
                           OomInfoManager.lastAnr = true;
                        } else {
                           anrCrashToDelete.add(crash);
                        }
                     } else {
                        crashesToUpload.add(crash);
                     }
                  }

                  if(!anrCrashToDelete.isEmpty()) {
                     self.crashHandler.removeCrashByDetails(anrCrashToDelete);
                  }

                  Iterator<CrashDetailBean> iterator = crashesToUpload.iterator();

                  while(iterator.hasNext()) {
                     CrashDetailBean bean = iterator.next();
                     // Every crash in this batch is marked as a retry before upload.
                     bean.isRetry = true;
                  }

                  // Uploaded with no further delay, since this task already waited delayTime.
                  self.crashHandler.doUploadCrash(crashesToUpload, 0L, false, false, false);
               }

               // Released only on the path where the lock was acquired, after the upload call
               // returns.
               Utils.unLockSecurityFile(self.mContext, LOCAL_CRASH_FILE_LOCK_NAME);
            }

         }
      };
      asyncTaskHandler.postANormalTaskDelay(thread, delayTime);
   }

   public void uploadMmkvliteRecordCrash() {
      // This and the next three methods only forward to the native handler's matching
      // check-and-upload methods.
      this.nativeHandler.checkUploadMmkvliteRecordCrash();
   }

   public void uploadNativeRecordCrash() {
      this.nativeHandler.checkUploadRecordCrash();
   }

   public void uploadOomMmkvliteRecordCrash() {
      this.nativeHandler.checkUploadOomMmkvliteRecordCrash();
   }

   public void uploadOomRecordCrash() {
      this.nativeHandler.checkUploadOomRecordCrash();
   }

   public synchronized void testNativeCrash(boolean setuid, boolean fork, boolean clone) {
      NativeTestHelper.getInstance().testNativeCrash(setuid, fork, clone);
   }

   static {
      // CRASH_STORE_MAX_SIZE is 5000 and MAX_CRASH_AVAIL_RERIOD is 604800000 ms, which is seven
      // days.
      CRASH_STORE_MAX_SIZE = 5000;
      MAX_CRASH_AVAIL_RERIOD = 604800000L;
      UPLOAD_SPOT_CRASH = true;
   }
}

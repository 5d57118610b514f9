/*
 * Coordinates each report from capture to upload. A handler names the report with setCrashUuid,
 * lets handleUserCallback add the app's data, and calls handleCrashBean, which drops, stores or
 * starts an attachment upload for it. When handleCrashBean returns false, the handler sends the
 * report through uploadCrash or doUploadCrash. Those methods encode reports to protobuf, remove
 * stored rows after a successful upload, and use the uploading set to keep a uuid from being sent
 * twice at once. Separately, updateMergedError counts repeats of a stack under the mergeMap lock,
 * which also guards mergeOrigins. The flush thread started by startFlushThread later turns those
 * counts into small merged reports.
 */
package com.dravovik.crashkit.crashreport.crash;

import android.content.Context;

import com.dravovik.crashkit.CrashKitStrategy;
import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.db.LocalRecordBean;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.OomInfoManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.upload.UploadListener;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The hub every crash handler calls: it gives reports their uuid, runs the app's callback,
 * filters, stores and uploads reports, starts their attachment uploads and merges repeated errors.
 */
public class CrashHandlerHelper {
    private final DbManager dbManager;
    private final CrashKitStrategy.CrashHandleCallback crashKitCallback;
    /**
     * Volatile so that the uuid set on a crashing thread is visible to any thread calling
     * getCrashUuid.
     */
    private volatile String crashUuid = "";

    /**
     * Merge records of repeated errors, keyed by stack hash, oldest first.
     */
    private final LinkedHashMap<String, CrashBean> mergeMap = new LinkedHashMap<>();
    /**
     * For each merged stack hash, the name and type of the first report that went out, so the
     * flushed counts can be tied to it.
     */
    private final Map<String, CrashDetailBean> mergeOrigins = new LinkedHashMap<>();
    /**
     * Uuids of the reports whose upload has not ended yet.
     */
    private final Set<String> uploading = new HashSet<String>();

    public CrashHandlerHelper(int moduleId, Context context, UploadManager uploadManager, DbManager dbManager,
                              StrategyManager strategyManager, CrashKitStrategy.CrashHandleCallback crashKitCallback) {
        this.dbManager = dbManager;
        this.crashKitCallback = crashKitCallback;
    }

    /**
     * Gives the bean a new random uuid and remembers it as the last crash uuid.
     */
    public void setCrashUuid(CrashDetailBean bean) {
        String uuid = UUID.randomUUID().toString();
        bean.uuid = uuid;
        this.crashUuid = uuid;
    }

    public String getCrashUuid() {
        return this.crashUuid;
    }

    /**
     * Runs the app's callback when the CrashManager call-back switches allow this type, and adds
     * the key/values it returns to userDatas.
     */
    public void handleUserCallback(final CrashDetailBean bean) {
        if (crashKitCallback == null) {
            return;
        }
        if (!isCallBackAllowed(bean.type)) {
            ELog.info("[callback] type %d callback is closed", bean.type);
            return;
        }
        try {
            Map<String, String> datas;
            int maxTime = CcStrategy.CALL_BACK_MAX_TIME.getValue();
            if (maxTime > 0) {
                // The callback runs on its own thread and is given up after maxTime ms.
                FutureTask<Map<String, String>> task = new FutureTask<>(new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() {
                        return crashKitCallback.onCrashHandleStart(bean.type, bean.exceptionType,
                                bean.exceptionMsg, bean.exceptionStack);
                    }
                });
                Thread thread = new Thread(task, "CrashKitCallback");
                thread.setDaemon(true);
                thread.start();
                datas = task.get(maxTime, TimeUnit.MILLISECONDS);
            } else {
                datas = crashKitCallback.onCrashHandleStart(bean.type, bean.exceptionType, bean.exceptionMsg, bean.exceptionStack);
            }
            if (datas != null && !datas.isEmpty()) {
                if (bean.userDatas == null) {
                    bean.userDatas = new LinkedHashMap<String, String>();
                }
                bean.userDatas.putAll(datas);
            }
        } catch (Throwable t) {
            ELog.warn("[callback] crash handle callback failed: %s", t.toString());
        }
    }

    /**
     * 0/1/2 crash, 3 ANR, 4 Unity, 5 JS, 6 Lua, custom types and then every other error.
     */
    private boolean isCallBackAllowed(int type) {
        CrashManager manager = CrashManager.getInstance();
        if (manager == null) {
            return true;
        }
        switch (type) {
            case 0:
            case 1:
            case 2:
                return manager.shouldCrashCallBack();
            case 3:
                return manager.shouldAnrCallBack();
            case 4:
                return manager.shouldU3dCallBack();
            case 5:
                return manager.shouldJsCallBack();
            case 6:
                return manager.shouldLuaCallBack();
            default:
                if (CrashDetailBean.isCustomErrorType(type)) {
                    return manager.shouldCustomCallBack();
                }
                return manager.shouldErrorCallBack();
        }
    }

    /**
     * Returns true when the report must not be sent: the SDK is disabled by the cloud, or the
     * report matches CRASH_FILTER (substring) or CRASH_REGULAR_FILTER (regex). Otherwise the report
     * is stored, its attachment upload is started, and false tells the caller to upload it.
     */
    public boolean handleCrashBean(CrashDetailBean bean) {
        if (CcStrategy.IS_CRASHKIT_DISABLE.getValue()) {
            ELog.warn("[crash] CrashKit is disabled by cloud, drop the report");
            removeStored(bean);
            return true;
        }
        if (isFiltered(bean)) {
            CLog.info("[crash] report %s is filtered", bean.uuid);
            removeStored(bean);
            return true;
        }
        rememberMergeOrigin(bean);
        saveCrash(bean);
        uploadAttachment(bean);
        return false;
    }

    /**
     * A report already stored (an ANR is saved before it is confirmed) is removed when dropped.
     */
    private void removeStored(CrashDetailBean bean) {
        // A row id of zero or more means the report has a row in the crash store.
        if (bean._id >= 0) {
            removeCrashByDetails(Collections.singletonList(bean));
        }
    }

    /**
     * Checks exceptionType, exceptionMsg and exceptionStack, skipping nulls. For example, a filter
     * of "OutOfMemory" matches the type "java.lang.OutOfMemoryError".
     */
    private boolean isFiltered(CrashDetailBean bean) {
        String[] texts = new String[]{bean.exceptionType, bean.exceptionMsg, bean.exceptionStack};
        String filter = CcStrategy.CRASH_FILTER.getValue();
        if (!Utils.isEmpty(filter)) {
            for (String text : texts) {
                if (text != null && text.contains(filter)) {
                    ELog.info("[crash] matched crash filter: %s", filter);
                    return true;
                }
            }
        }
        String regular = CcStrategy.CRASH_REGULAR_FILTER.getValue();
        if (!Utils.isEmpty(regular)) {
            try {
                // The pattern is compiled on every call. find() matches any part of the text, so
                // an unanchored pattern need not cover the whole string. A pattern that does not
                // compile is logged and ignored, so the report is not filtered by it.
                Pattern pattern = Pattern.compile(regular);
                for (String text : texts) {
                    if (text != null && pattern.matcher(text).find()) {
                        ELog.info("[crash] matched crash regular filter: %s", regular);
                        return true;
                    }
                }
            } catch (Throwable t) {
                ELog.warn("[crash] invalid crash regular filter: %s", regular);
            }
        }
        return false;
    }

    /**
     * Attachments: the crash path for crashes and ANRs (0 to 3), the OOM path for OOM (9), the
     * report's own path for other errors. The upload runs on the background executor.
     */
    private void uploadAttachment(CrashDetailBean bean) {
        if (!CcStrategy.IS_ENABLE_CRASH_UPLOAD_ATTACHMENT.getValue()) {
            return;
        }
        String path;
        // Crash and ANR types need only the general attachment switch; OOM and other errors also
        // need their own switch.
        if (bean.type >= 0 && bean.type <= 3) {
            path = CrashAttachmentManager.getInstance().getAttachmentPath();
        } else if (bean.type == 9) {
            if (!CcStrategy.IS_ENABLE_OOM_UPLOAD_ATTACHMENT.getValue()) {
                return;
            }
            path = CrashAttachmentManager.getInstance().getOomAttachmentPath();
        } else {
            if (!CcStrategy.IS_ENABLE_ERROR_UPLOAD_ATTACHMENT.getValue()) {
                return;
            }
            path = bean.errorAttachmentPath;
        }
        // No path means no attachment upload, with no error logged.
        if (Utils.isEmpty(path)) {
            return;
        }
        ELog.info("[attach] report %s has attachment path %s", bean.uuid, path);
        // The attachment is tied to the report by uuid.
        CrashAttachBean attachBean = new CrashAttachBean(bean.uuid, path);
        UploadManager.getInstance().uploadAttach(attachBean, false);
    }

    /**
     * Stores the report in the crash store (insert, or replace when it has a row id). Nothing is
     * stored while the SDK is disabled by the cloud.
     */
    public void saveCrash(CrashDetailBean bean) {
        if (bean == null || CcStrategy.IS_CRASHKIT_DISABLE.getValue()) {
            return;
        }
        // The bytes are taken before the row id is known, so a first insert stores a copy whose
        // _id is -1; loadCrashDetailList repairs this from the row key.
        byte[] datas = Utils.marshall(bean);
        if (datas == null) {
            ELog.error("[crash] marshall report %s failed", bean.uuid);
            return;
        }
        // A bean with _id -1 is inserted, and the returned id, say 7, is written back, so later
        // saves of it replace row 7 and removal can find it.
        long id = dbManager.saveCrashDetail(bean._id, bean.exceptionTime, datas);
        if (id >= 0) {
            bean._id = id;
            ELog.debug("[crash] report %s saved, id %d", bean.uuid, id);
        } else {
            ELog.error("[crash] save report %s failed", bean.uuid);
        }
    }

    /**
     * Every stored report, ordered by time; reports that do not unmarshall are skipped.
     */
    public List<CrashDetailBean> loadCrashDetailList() {
        // Returns null when the store returns null, and an empty list when it has no rows.
        LinkedHashMap<Long, byte[]> rows = dbManager.loadCrashDetails();
        if (rows == null) {
            return null;
        }
        List<CrashDetailBean> list = new ArrayList<>(rows.size());
        for (Map.Entry<Long, byte[]> row : rows.entrySet()) {
            CrashDetailBean bean = Utils.unmarshall(row.getValue(), CrashDetailBean.CREATOR);
            if (bean == null) {
                ELog.warn("[crash] stored report %d can not be read", row.getKey());
                continue;
            }
            // The id comes from the row key because the parcel copy may carry -1 from before the
            // first insert.
            bean._id = row.getKey();
            list.add(bean);
        }
        return list;
    }

    public void removeCrashByDetails(List<CrashDetailBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(beans.size());
        for (CrashDetailBean bean : beans) {
            // Beans that were never stored, such as merged flush reports with _id -1, are skipped.
            if (bean._id >= 0) {
                ids.add(bean._id);
            }
        }
        if (!ids.isEmpty()) {
            int count = dbManager.removeCrashDetails(ids);
            ELog.debug("[crash] removed %d stored reports", count);
        }
    }

    public void uploadCrash(CrashDetailBean bean, long waitMs, boolean isNow) {
        // Sends the bean as a normal, non-merged upload with isUncaught false.
        doUploadCrash(Collections.singletonList(bean), waitMs, isNow, false, false);
    }

    /**
     * Sends the reports as one CMD_CRASH request; stored reports are removed once the server has
     * them; merged flush records were never stored. With isNow and waitMs > 0 the caller waits for
     * the end of the upload at most waitMs (a crashing thread uploads before the process dies).
     */
    public void doUploadCrash(List<CrashDetailBean> list, long waitMs, boolean isNow,
                              final boolean isUncaught, final boolean isMergeFlush) {
        if (CcStrategy.IS_CRASHKIT_DISABLE.getValue()) {
            ELog.warn("[upload] CrashKit is disabled by cloud, no upload");
            return;
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        // A report already on its way (two upload runs close together) is not sent twice.
        final List<CrashDetailBean> beans = new ArrayList<CrashDetailBean>();
        synchronized (uploading) {
            for (CrashDetailBean bean : list) {
                // Merged flush reports bypass the set; each gets a fresh random uuid in
                // packMergedReport.
                if (isMergeFlush || uploading.add(bean.uuid)) {
                    beans.add(bean);
                }
            }
        }
        if (beans.isEmpty()) {
            return;
        }
        byte[] bytes = getCrashUploadBytes(beans, false);
        // The uuids are released on encoding failure so a later call can try these reports again.
        if (bytes == null) {
            ELog.error("[upload] encode %d reports failed", beans.size());
            endUpload(beans);
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        UploadListener listener = new UploadListener() {
            @Override
            public void onUploadStart(int cmd) {
                ELog.info("[upload] crash upload start, %d reports", beans.size());
            }

            @Override
            public void onUploadEnd(int cmd, Object response, long sendedByteCount, long receivedByteCount,
                                    boolean isSucceed, String errorMsg) {
                try {
                    if (isSucceed) {
                        CLog.info("[upload] %d reports uploaded (uncaught %b, merged %b)", beans.size(), isUncaught, isMergeFlush);
                        // Merged flush records were never stored.
                        if (!isMergeFlush) {
                            removeCrashByDetails(beans);
                        }
                    } else {
                        CLog.error("[upload] crash upload failed: %s", errorMsg);
                    }
                } finally {
                    // This runs in finally so that uuids are released and a waiting caller wakes
                    // even if the row removal throws.
                    endUpload(beans);
                    latch.countDown();
                }
            }
        };
        UploadManager.getInstance().upload(UploadManager.CMD_CRASH, bytes, listener, isNow);
        if (isNow && waitMs > 0) {
            try {
                // A timeout only logs; the upload goes on, and its listener still removes rows and
                // releases uuids when it ends.
                if (!latch.await(waitMs, TimeUnit.MILLISECONDS)) {
                    ELog.warn("[upload] crash upload not finished in %d ms", waitMs);
                }
            } catch (InterruptedException e) {
                ELog.warn(e);
            }
        }
    }

    /**
     * Releases the uuids so later calls may send these reports again.
     */
    private void endUpload(List<CrashDetailBean> beans) {
        synchronized (uploading) {
            for (CrashDetailBean bean : beans) {
                uploading.remove(bean.uuid);
            }
        }
    }

    /**
     * Encodes the reports as a CrashDetailList; null for an empty list. With markUploaded each
     * report is flagged uploaded and stored again.
     */
    public byte[] getCrashUploadBytes(List<CrashDetailBean> beans, boolean markUploaded) {
        if (beans == null || beans.isEmpty()) {
            return null;
        }
        try {
            SightPkg.CrashDetailList.Builder listBuilder = SightPkg.CrashDetailList.newBuilder();
            for (CrashDetailBean bean : beans) {
                listBuilder.addList(toCrashDetail(bean));
            }
            // Marking follows the build, so an encoding failure leaves every stored isUploaded
            // flag as it was.
            byte[] bytes = listBuilder.build().toByteArray();
            if (markUploaded) {
                for (CrashDetailBean bean : beans) {
                    bean.isUploaded = true;
                    saveCrash(bean);
                }
            }
            return bytes;
        } catch (Throwable t) {
            ELog.error(t);
            return null;
        }
    }

    private SightPkg.CrashDetail toCrashDetail(CrashDetailBean bean) {
        // Strings pass through str because protobuf setters throw on null.
        SightPkg.CrashDetail.Builder builder = SightPkg.CrashDetail.newBuilder()
                .setUuid(str(bean.uuid))
                .setType(bean.type)
                .setExceptionTime(bean.exceptionTime)
                .setExceptionType(str(bean.exceptionType))
                .setExceptionMsg(str(bean.exceptionMsg))
                .setExceptionAddr(str(bean.exceptionAddr))
                .setExceptionStack(str(bean.exceptionStack))
                .setStackHash(str(bean.stackHash))
                .setProcessName(str(bean.processName))
                .setThreadName(str(bean.threadName))
                .setDeviceId(str(bean.deviceId))
                .setUserId(str(bean.userId))
                .setProductVersion(str(bean.crashProductVersion))
                .setCountry(str(bean.crashCountry))
                .setRomId(str(bean.romId))
                .setLaunchTime(bean.launchTime)
                .setIsFrontProcess(bean.isFrontProcess)
                .setIsRetry(bean.isRetry)
                .setAvailRam(bean.availRam)
                .setAvailRom(bean.availRom)
                .setAvailSdcard(bean.availSdcard)
                .setTotalRam(bean.totalRam)
                .setTotalRom(bean.totalRom)
                .setTotalSdcard(bean.totalSdcard)
                .setCrashInfos(crashInfosOf(bean))
                .setAnrMechanism(str(bean.anrMechanism))
                .setPthreadKeyCount(bean.pthreadKeyCount)
                .setUserSceneTag(str(bean.userSceneTagStr))
                .setServerSceneTag(bean.serverSceneTag)
                .setSysLog(str(bean.sysLog))
                .setMergedCount(bean.mergedCount)
                .setMergedTimes(str(bean.mergedTimes));
        if (bean.userLog != null) {
            builder.setUserLog(ByteString.copyFrom(bean.userLog));
        }
        builder.putAllUserKeyValue(clean(bean.userKeyValue));
        builder.putAllServerKeyValue(clean(bean.serverKeyValue));
        builder.putAllUserDatas(clean(bean.userDatas));
        builder.putAllAnrMessages(clean(bean.anrMessages));
        builder.putAllAllThreadStacks(clean(bean.allThreadStacks));
        // Each readable file is attached whole under its file name, so two paths with the same
        // name keep only the later file. A file that fails to read is logged and left out.
        String[] paths = new String[]{bean.nativeStackTracePath, bean.nativeMinidumpPath, bean.nativeTombPath, bean.screenShotPath};
        for (String path : paths) {
            if (Utils.isEmpty(path)) {
                continue;
            }
            File file = new File(path);
            if (!file.isFile() || !file.canRead()) {
                continue;
            }
            try {
                builder.putFiles(file.getName(), ByteString.copyFrom(readFile(file)));
            } catch (Throwable t) {
                ELog.warn("[crash] read %s failed: %s", path, t.toString());
            }
        }
        return builder.build();
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
            // 0 does not occur.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * crashInfos when set, else the register, maps and fd parts that are set.
     */
    private static String crashInfosOf(CrashDetailBean bean) {
        // For example, an empty crashInfos with register part "R", empty maps and fd part "F"
        // gives "R\nF". With all parts empty the result is "".
        if (!Utils.isEmpty(bean.crashInfos)) {
            return bean.crashInfos;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{bean.crashInfosReg, bean.crashInfosMaps, bean.crashInfosFd}) {
            if (!Utils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static String str(String value) {
        return value == null ? "" : value;
    }

    /**
     * Protobuf maps take no nulls: null keys are dropped and null values sent as "".
     */
    private static Map<String, String> clean(Map<String, String> map) {
        Map<String, String> out = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    out.put(entry.getKey(), str(entry.getValue()));
                }
            }
        }
        return out;
    }

    /**
     * Leaves the record CrashManager reads at the next launch: type 1 for a crash, 4 for an ANR,
     * with the report's uuid.
     */
    public void onCrashHandleEnd(CrashDetailBean bean) {
        try {
            LocalRecordBean record = new LocalRecordBean();
            record.type = bean.type == 3 ? LocalRecordBean.TYPE_ANR_CRASH : LocalRecordBean.TYPE_CRASHED;
            record.recordTime = System.currentTimeMillis();
            // getBytes uses the platform default charset.
            record.datas = bean.uuid.getBytes();
            record.recordProcess = ComInfoManager.getInstance().processName;
            record.recordThread = Thread.currentThread().getName();
            dbManager.insertLocalRecord(record);
        } catch (Throwable t) {
            ELog.error(t);
        }
        // The OOM flag is set even when writing the record fails, since it sits outside the try.
        OomInfoManager oomInfoManager = OomInfoManager.getInstance();
        if (oomInfoManager != null) {
            oomInfoManager.setCrashCaught(true);
        }
    }

    public static void printCrashLog(String type, String time, String processName, String threadName, String stack,
                                     CrashDetailBean bean) {
        CLog.error("#++++++++++ %s ++++++++++#", type);
        // A null bean prints an empty uuid. User data is logged through ELog, while the rest goes
        // through CLog.
        CLog.error("# uuid: %s, time: %s", bean != null ? bean.uuid : "", time);
        CLog.error("# process: %s, thread: %s", processName, threadName);
        CLog.error("# stack:\n%s", stack);
        if (bean != null && bean.userDatas != null && !bean.userDatas.isEmpty()) {
            ELog.info("# user datas: %s", bean.userDatas.toString());
        }
        CLog.error("#++++++++++++++++++++++++++++++#");
    }

    /**
     * Returns false the first time a stack is seen (the caller sends it) and true for a repeat
     * within MAX_MERGE_PERIOD, which is only counted here and sent later by the flush thread.
     */
    public boolean updateMergedError(String stack) {
        // A null stack hashes as the empty string.
        if (stack == null) {
            stack = "";
        }
        String hash = Utils.getUniqueIdForContent(stack.getBytes());
        long now = System.currentTimeMillis();
        synchronized (mergeMap) {
            CrashBean crashBean = mergeMap.get(hash);
            // The period runs from the last report that went out, not from the last repeat. If
            // MAX_MERGE_PERIOD were 60 s and a report went out at 0 s, repeats at 10 s and 50 s
            // are counted, and one at 70 s returns false and starts a new period.
            if (crashBean != null && now - crashBean.exceptionTime < CrashManager.MAX_MERGE_PERIOD) {
                crashBean.mergedCount++;
                crashBean.mergedTimes = crashBean.mergedTimes.isEmpty() ? String.valueOf(now)
                        : crashBean.mergedTimes + "," + now;
                crashBean.needFlush = true;
                crashBean.isMerged = true;
                ELog.info("[merge] error %s merged, count %d", hash, crashBean.mergedCount);
                return true;
            }
            if (crashBean == null) {
                // The oldest record makes room once the map is full.
                if (mergeMap.size() >= CcStrategy.UPLOAD_ERROR_STACK_HASH_MAP_SIZE.getValue() && !mergeMap.isEmpty()) {
                    String eldest = mergeMap.keySet().iterator().next();
                    mergeMap.remove(eldest);
                    mergeOrigins.remove(eldest);
                }
                crashBean = new CrashBean();
                crashBean.stackHash = hash;
                crashBean.stack = stack;
                mergeMap.put(hash, crashBean);
            }
            // A new period starts with this report; counts not yet flushed are kept.
            crashBean.exceptionTime = now;
            return false;
        }
    }

    /**
     * Keeps the name and type of a report whose stack has a merge record, for the flush.
     */
    private void rememberMergeOrigin(CrashDetailBean bean) {
        if (bean.stackHash == null) {
            return;
        }
        synchronized (mergeMap) {
            // Matches only when bean.stackHash was computed the same way as the mergeMap key. Each
            // report that passes the filters replaces the earlier origin for its hash. Only four
            // fields are copied, so the full report is not kept here.
            if (mergeMap.containsKey(bean.stackHash)) {
                CrashDetailBean origin = new CrashDetailBean();
                origin.type = bean.type;
                origin.exceptionType = bean.exceptionType;
                origin.exceptionMsg = bean.exceptionMsg;
                origin.exceptionAddr = bean.exceptionAddr;
                mergeOrigins.put(bean.stackHash, origin);
            }
        }
    }

    /**
     * Every intervalSec seconds, sends the counts of merged errors as small merged reports.
     */
    public void startFlushThread(final long intervalSec) {
        // For example, 30 gives 30000 ms.
        final long intervalMs = intervalSec * 1000L;
        ELog.info("[merge] flush merged errors every %d s", intervalSec);
        AsyncTaskHandler.getInstance().postANormalTaskDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    flushMergedErrors();
                } catch (Throwable t) {
                    ELog.error(t);
                }
                // The task posts itself again after each run, so the interval counts from the end
                // of a flush. Errors are caught first so that the schedule keeps going.
                AsyncTaskHandler.getInstance().postANormalTaskDelay(this, intervalMs);
            }
        }, intervalMs);
    }

    private void flushMergedErrors() {
        List<CrashDetailBean> flushList = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (mergeMap) {
            // Reports are built under the lock, but the upload happens after it is released, so
            // updateMergedError does not wait on the network.
            Iterator<CrashBean> iterator = mergeMap.values().iterator();
            while (iterator.hasNext()) {
                CrashBean crashBean = iterator.next();
                if (!crashBean.needFlush) {
                    continue;
                }
                CrashDetailBean origin = mergeOrigins.get(crashBean.stackHash);
                if (origin != null) {
                    flushList.add(packMergedReport(crashBean, origin, now));
                } else {
                    // Without an origin the counts are discarded; the reset below still clears
                    // them.
                    ELog.warn("[merge] error %s has no sent report, %d repeats dropped", crashBean.stackHash, crashBean.mergedCount);
                }
                crashBean.mergedCount = 0;
                crashBean.mergedTimes = "";
                crashBean.needFlush = false;
                crashBean.lastFlushTime = now;
            }
        }
        if (!flushList.isEmpty()) {
            ELog.info("[merge] flush %d merged errors", flushList.size());
            // With isMergeFlush true the reports skip the dedup set and row removal, and no wait
            // is done.
            doUploadCrash(flushList, 0L, false, false, true);
        }
    }

    private CrashDetailBean packMergedReport(CrashBean crashBean, CrashDetailBean origin, long now) {
        CrashDetailBean bean = new CrashDetailBean();
        // A fresh uuid keeps each flush distinct. exceptionTime is the flush time, not the time of
        // any repeat.
        bean.uuid = UUID.randomUUID().toString();
        bean.type = origin.type;
        bean.exceptionTime = now;
        bean.exceptionType = origin.exceptionType;
        bean.exceptionMsg = origin.exceptionMsg;
        bean.exceptionAddr = origin.exceptionAddr;
        bean.exceptionStack = crashBean.stack;
        bean.stackHash = crashBean.stackHash;
        bean.isMerged = true;
        bean.mergedCount = crashBean.mergedCount;
        bean.mergedTimes = crashBean.mergedTimes;
        ComInfoManager comInfo = ComInfoManager.getInstance();
        // Without ComInfoManager these fields stay null and are sent as "" by str.
        if (comInfo != null) {
            bean.processName = comInfo.processName;
            bean.deviceId = comInfo.getDeviceId();
            bean.userId = comInfo.getUserId();
            bean.crashProductVersion = comInfo.appVersion;
            bean.launchTime = comInfo.launchTime;
        }
        return bean;
    }
}

/*
 * Keeps one shared StrategyBean whose serverUrl is fixed at init and whose update time follows the
 * newest applied strategy. init loads the saved strategy once; a successful queryStrategy reply is
 * applied, saved and timestamped under the instance lock before CrashManager is told. Loading and
 * replies both go through applyStrategy, so CcStrategy, attachment tokens and the single-crash
 * attachment upload see the same map either way. UploadManager.init must run before queryStrategy,
 * and UploadManager.upload reads serverUrl back from this instance, so init here must come first
 * too.
 */
package com.dravovik.crashkit.crashreport.common.strategy;

import android.content.Context;

import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.db.LocalRecordBean;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.upload.UploadListener;
import com.dravovik.crashkit.crashreport.common.upload.UploadManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 云控策略管理：启动时先应用上次保存的策略，再向服务器查询新策略；
 * 服务器返回的 key/value（策略与附件 token）交给 CcStrategy 和 CrashAttachmentManager，
 * 并保存为 TYPE_STRATEGY 本地记录，供下次启动使用。
 */
public class StrategyManager {
    private static StrategyManager instance;

    /**
     * Returned by getStrategy itself rather than a copy, so holders such as CrashManager see
     * update times written here later.
     */
    private final StrategyBean strategyBean;
    /**
     * 本次进程是否已收到服务器策略
     */
    private volatile boolean hasStrategy = false;

    private StrategyManager(String serverUrl) {
        strategyBean = new StrategyBean();
        strategyBean.serverUrl = serverUrl;
    }

    /**
     * Only the first call builds the instance and keeps its serverUrl; later calls return that
     * instance and ignore their arguments.
     */
    public static synchronized StrategyManager init(Context context, String serverUrl) {
        if (instance == null) {
            instance = new StrategyManager(serverUrl);
            // Runs under the class lock before any server reply, so the saved strategy is in
            // effect from the start; nothing loads if DbManager is not yet created.
            instance.loadLocalStrategy();
        }
        return instance;
    }

    public static synchronized StrategyManager getInstance() {
        return instance;
    }

    public StrategyBean getStrategy() {
        return strategyBean;
    }

    /**
     * Volatile so any thread can read it without the lock; it stays false after a saved strategy
     * loads and turns true only on a server reply in this process.
     */
    public boolean hasStrategy() {
        return hasStrategy;
    }

    /**
     * 当前应用中的策略文本（JSON），没有则为 null
     */
    public String getCloudStrategy() {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo == null || Utils.isEmpty(comInfo.strategyStr)) {
            return null;
        }
        return comInfo.strategyStr;
    }

    /**
     * 向服务器查询策略，now 为 true 时在当前线程执行
     */
    public void queryStrategy(boolean now) {
        // The listener runs on whatever thread runs the task, the caller's own when now is true; a
        // failed or unexpected response is only logged and the earlier strategy stays in force.
        UploadManager.getInstance().upload(UploadManager.CMD_STRATEGY, null, new UploadListener() {
            @Override
            public void onUploadStart(int cmd) {
            }

            @Override
            public void onUploadEnd(int cmd, Object response, long sendedByteCount, long receivedByteCount,
                                    boolean isSucceed, String errorMsg) {
                if (!isSucceed || !(response instanceof SightPkg.ResponsePkg)) {
                    ELog.warn("[strategy] query strategy failed: %s", errorMsg);
                    return;
                }
                onStrategyReceived((SightPkg.ResponsePkg) response);
            }
        }, now);
    }

    private void onStrategyReceived(SightPkg.ResponsePkg response) {
        Map<String, String> map = new HashMap<>(response.getReservedMap());
        // Server time wins when positive; zero or a negative value falls back to the device clock,
        // so a reply with serverTime 0 is stamped with local time.
        long updateTime = response.getServerTime() > 0 ? response.getServerTime() : System.currentTimeMillis();
        // Same lock as loadLocalStrategy, so a reply cannot interleave with loading; hasStrategy
        // is written last, so a thread reading it as true also sees the new update time.
        synchronized (this) {
            applyStrategy(map);
            saveStrategy(map, updateTime);
            strategyBean.strategyLastUpdateTime = updateTime;
            hasStrategy = true;
        }
        ELog.info("[strategy] strategy received, %d items", map.size());
        // Notified outside the lock; with no CrashManager yet, the change is only kept in
        // strategyBean.
        CrashManager crashManager = CrashManager.getInstance();
        if (crashManager != null) {
            crashManager.onStrategyChanged(strategyBean);
        }
    }

    /**
     * 应用上次保存的策略，直到服务器返回新策略
     */
    private synchronized void loadLocalStrategy() {
        try {
            DbManager dbm = DbManager.getInstance();
            if (dbm == null) {
                return;
            }
            List<LocalRecordBean> records = dbm.loadLocalRecord(LocalRecordBean.TYPE_STRATEGY);
            if (records == null || records.isEmpty()) {
                ELog.debug("[strategy] no local strategy");
                return;
            }
            LocalRecordBean last = null;
            // Picks the record with data and the largest recordTime; with >= a later record wins a
            // tie, so times 100, 200, 200 pick the third.
            for (LocalRecordBean record : records) {
                if (record.datas != null && (last == null || record.recordTime >= last.recordTime)) {
                    last = record;
                }
            }
            if (last == null) {
                return;
            }
            // Decoded as UTF-8, the charset saveStrategy writes with; a null map means the text
            // did not parse and nothing is applied.
            Map<String, String> map = Utils.jsonToMap(new String(last.datas, StandardCharsets.UTF_8));
            if (map == null) {
                ELog.warn("[strategy] local strategy can not be parsed");
                return;
            }
            applyStrategy(map);
            strategyBean.strategyLastUpdateTime = last.recordTime;
            ELog.info("[strategy] local strategy applied, %d items", map.size());
        } catch (Throwable t) {
            ELog.error(t);
        }
    }

    /**
     * 保存为新的 TYPE_STRATEGY 记录，并删除旧记录
     */
    private void saveStrategy(Map<String, String> map, long updateTime) {
        DbManager dbm = DbManager.getInstance();
        if (dbm == null) {
            return;
        }
        try {
            // Old records are read before the insert so the new one is not among them, and removed
            // only after a non-negative id, so a failed save keeps the previous strategy on disk.
            List<LocalRecordBean> oldRecords = dbm.loadLocalRecord(LocalRecordBean.TYPE_STRATEGY);
            LocalRecordBean record = new LocalRecordBean();
            record.type = LocalRecordBean.TYPE_STRATEGY;
            record.recordTime = updateTime;
            record.datas = new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
            long id = dbm.insertLocalRecord(record);
            if (id < 0) {
                ELog.warn("[strategy] failed to save strategy");
                return;
            }
            if (oldRecords != null && !oldRecords.isEmpty()) {
                dbm.removeLocalRecord(oldRecords);
            }
        } catch (Throwable t) {
            ELog.error(t);
        }
    }

    private void applyStrategy(Map<String, String> map) {
        // CcStrategy goes first because uploadSingleCrashAttachment reads the values this map has
        // just set.
        CcStrategy.getInstance().onHandleStrategyReceived(map);
        CrashAttachmentManager.getInstance().updateToken(map);
        uploadSingleCrashAttachment();
    }

    /**
     * 策略指定了单条异常的附件（expUid + 路径）时上传一次；FORCE 打开时每次都上传
     */
    private void uploadSingleCrashAttachment() {
        String expUid = CcStrategy.SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID.getValue();
        String path = CcStrategy.SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH.getValue();
        if (Utils.isEmpty(expUid) || Utils.isEmpty(path)) {
            return;
        }
        UploadManager uploadManager = UploadManager.getInstance();
        if (uploadManager == null) {
            // 启动时 UploadManager 还没创建，等服务器策略到来时再处理
            ELog.debug("[attach][single] upload manager not ready, skip expUid=[%s]", expUid);
            return;
        }
        CrashAttachmentManager attachmentManager = CrashAttachmentManager.getInstance();
        // Without FORCE an expUid already in the upload records is skipped; with FORCE it is
        // uploaded again each time applyStrategy runs.
        if (!CcStrategy.SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE.getValue()) {
            Set<String> uploaded = attachmentManager.loadSingleAttachUpRecords();
            if (uploaded != null && uploaded.contains(expUid)) {
                ELog.debug("[attach][single] expUid=[%s] has been uploaded", expUid);
                return;
            }
        }
        ComInfoManager comInfo = ComInfoManager.getInstance();
        // App id and version fall back to this app's own values when the strategy leaves them
        // empty.
        String appId = CcStrategy.SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID.getValue();
        if (Utils.isEmpty(appId)) {
            appId = comInfo.getAppId();
        }
        String appVersion = CcStrategy.SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION.getValue();
        if (Utils.isEmpty(appVersion)) {
            appVersion = comInfo.appVersion;
        }
        ELog.info("[attach][single] upload attachment of expUid=[%s] path=[%s]", expUid, path);
        CrashAttachBean bean = new CrashAttachBean(appId, appVersion, expUid, path);
        // The record is saved before the upload is queued, so the expUid counts as uploaded even
        // if the background upload then fails.
        attachmentManager.saveSingleCrashLogUploadRecord(expUid);
        uploadManager.uploadAttach(bean, false);
    }
}

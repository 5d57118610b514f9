/*
 * Keeps process-wide state for uploading crash attachments: cloud-controlled size, block and
 * network limits, the current storage token, attachment paths and the cache directory that holds
 * clipped and zipped files. Upload records and upload-time entries are stored as byte blobs in
 * DbManager prefs under MODULE_ID. The load methods read, filter and prune those blobs. Files in
 * the cache directory that no record references are deleted in small batches. Until
 * initCrashAttachmentManager runs, the cache directory is empty. Every instance method is
 * synchronized on the singleton, so setters and readers see one consistent state.
 */
package com.dravovik.crashkit.crashreport.common.info;

import android.text.format.DateUtils;

import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CrashAttachmentManager {
    public static final String HTTP = "https";
    public static final String UPLOAD_METHOD = "PUT";
    public static final String X_COS_STORAGE_CLASS = "STANDARD_IA";
    public static final String CUSTOMER_ALGORITHM = "AES256";
    /**
     * Module id for every DbManager pref this class reads, writes or removes, so all record kinds
     * share one pref namespace.
     */
    public static final int MODULE_ID = 1004;
    public static final int COS_SIGNATURE_EXPIRES = 900;// 15分钟
    /**
     * 131072-byte buffer that zipCsFile hands to Utils.zipAttachFile.
     */
    public static final int BUFFER_SIZE = 128 * 1024;
    /**
     * Prefix of single-upload record keys; the rest of the key is the expUid, which is also stored
     * as the value.
     */
    public static final String KEY_PREFIX = "attach_single_up_record_";
    private static CrashAttachmentManager sCrashAttachment;

    private boolean cloudControl = false;
    /**
     * Both byte limits start at 20971520 and change only through setCloudControlZipAttachSize;
     * loadAttachUpRecords drops records whose sizes exceed them.
     */
    private int cloudControlZipAttachSize = 20 * 1024 * 1024;       //20M 压缩后文件大小限制，压缩后大于此值则不上传
    private int cloudControlAttachSize = 20 * 1024 * 1024;       //20M 附件大小限制，大于此值则不上传
    private int cloudControlNetworkType = 0;
    /**
     * Held in bytes, while setCloudControlBlockSize takes megabytes.
     */
    private int  cloudControlBlockSize = 1 * 1024 * 1024; // 默认块大小
    private boolean isUploaded = false;
    private String cachedDir = "";
    private String attachmentPath = "";
    private String oomAttachmentPath = "";
    private CosTokenBean tokenBean = null;


    /**
     * Creates the instance lazily but leaves cachedDir empty; only initCrashAttachmentManager sets
     * it.
     */
    public static synchronized CrashAttachmentManager getInstance() {
        if (sCrashAttachment == null) {
            sCrashAttachment = new CrashAttachmentManager();
        }
        return sCrashAttachment;
    }

    /**
     * Creates the singleton if needed and points the cache directory at attachCached under the
     * root base dir. A second call re-points the directory without resetting any other state.
     */
    public static synchronized void initCrashAttachmentManager(ComInfoManager comInfoManager) {
        if (sCrashAttachment == null) {
            sCrashAttachment = new CrashAttachmentManager();
        }
        sCrashAttachment.setCachedDir(comInfoManager.getRootBaseDir() + "/attachCached");
    }

    /**
     * Builds a cache path from "cs_", epoch seconds, the dash-free key, the app id and a short
     * lowercase MD5 prefix of the app version, then the original extension. key and fileName must
     * be non-null.
     */
    public synchronized String createCsFilePath(String key, String fileName) {
        String uuid = Utils.subString(key.replace("-", ""), 32); // 截取前32个字符
        ComInfoManager cm = ComInfoManager.getInstance();
        String versionMd5 = AttachmentUtil.toMd5String(cm.appVersion).substring(0, CrashAttachBean.SHORT_VERSION_LEN).toLowerCase(Locale.ROOT);
        String extension = "";
        int index = fileName.lastIndexOf(".");
        // A dot at index 0 does not count: "trace.log" gives "log", while ".log" or "trace" gives
        // an empty extension, so the path ends in a bare dot.
        if (index > 0) {
            extension = fileName.substring(index + 1);
            ELog.debug("[attach] attachment file extension:[%s]", extension);
        }
        // The time part is in seconds, so names from the same key differ only across seconds. With
        // cachedDir still empty, the path begins with "/cs_".
        return getCachedDir() + "/cs_" + System.currentTimeMillis() / 1000 + "_" + uuid + "_" + cm.getAppId() + "_" + versionMd5 + "." + extension;
    }

    public synchronized String getAttachmentPath() {
        return attachmentPath;
    }

    public synchronized String getCachedDir() {
        return cachedDir;
    }

    public synchronized int getCloudControlAttachSize() {
        return cloudControlAttachSize;
    }

    public synchronized int getCloudControlBlockSize() {
        return cloudControlBlockSize;
    }

    public synchronized int getCloudControlNetworkType() {
        return cloudControlNetworkType;
    }

    public synchronized int getCloudControlZipAttachSize() {
        return cloudControlZipAttachSize;
    }

    public synchronized String getOomAttachmentPath() {
        return oomAttachmentPath;
    }

    public synchronized CosTokenBean getTokenBean() {
        return tokenBean;
    }

    public synchronized boolean isCloudControl() {
        return cloudControl;
    }

    public synchronized boolean isUploaded() {
        return isUploaded;
    }

    /**
     * Returns up to limit pending upload records, newest first, or null if DbManager is missing or
     * any step throws. Along the way it deletes up to five unreferenced cache files, raises and
     * saves retryTimes of every record it keeps, and removes up to five dropped records.
     */
    public synchronized List<CrashAttachUpRecord> loadAttachUpRecords(final int limit) {
        try {
            DbManager dbm = DbManager.getInstance();
            if (dbm == null) {
                return null;
            }
            List<CrashAttachUpRecord> upRecords = new ArrayList<>();
            Set<String> files = new HashSet<String>();
            Map<String, byte[]> prefs = dbm.loadPrefs(MODULE_ID, null, true);
            if (prefs != null) {
                Set<String> keys = prefs.keySet();
                for (String key : keys) {
                    if (key.startsWith("attach_up_record_")) {
                        byte[] recordBytes = prefs.get(key);
                        if (recordBytes != null) {
                            CrashAttachUpRecord record = Utils.unmarshall(recordBytes, CrashAttachUpRecord.CREATOR);
                            if (record != null) {
                                ELog.debug("[attach] loaded attach up record, key=[%s]", key);
                                record.print();
                                upRecords.add(record);
                                // Every file a record still points to is collected here so that
                                // the cleanup below spares it.
                                files.addAll(Arrays.asList(record.csFilePaths));
                                files.add(record.csZipFilePath);
                            }
                        }
                    }
                }
            }

            ELog.debug("[attach] load up records [%d]", upRecords.size());

            // At most five unreferenced files are deleted per call; the rest wait for later calls.
            int fileDeleteCount = 5;
            File[] fs = Utils.listDir(cachedDir);
            if (fs != null) {
                for (File f : fs) {
                    if (f == null || files.contains(f.getAbsolutePath())) {
                        continue;
                    }
                    if (fileDeleteCount <= 0) {
                        break;
                    }
                    boolean succ = f.delete();
                    ELog.debug("[attach] %s delete dirty file [%s]", succ ? "success" : "failed", f.getAbsolutePath());
                    fileDeleteCount--;
                }
            }

            // 没有历史记录，直接返回
            if (upRecords.isEmpty()) {
                return upRecords;
            }

            Collections.sort(upRecords, new Comparator<CrashAttachUpRecord>() {
                @Override
                public int compare(CrashAttachUpRecord lhs, CrashAttachUpRecord rhs) {
                    long left = lhs.timestamp;
                    long right = rhs.timestamp;
                    // Only the sign of the long gap is returned, so no int cast is needed. A newer
                    // rhs gives 1, which leaves the list sorted newest first.
                    long gap = right - left;
                    if (gap > 0) {
                        return 1;
                    } else if (gap < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            List<CrashAttachUpRecord> upRecordList = new ArrayList<>();
            int count = 0;
            List<CrashAttachUpRecord> droppedRecords = new ArrayList<>();
            for (int i = 0; i < upRecords.size(); i++) {
                CrashAttachUpRecord record = upRecords.get(i);
                // 过滤超过重试次数、超过7天或本地附件大小超过限制的上传记录, 不进行上传操作
                if (record.retryTimes >= 5 || (System.currentTimeMillis() - record.timestamp) > DateUtils.WEEK_IN_MILLIS
                        || record.attachSize > getCloudControlAttachSize() || record.zipAttachSize > getCloudControlZipAttachSize()) {
                    // The size limits are read through the getters on each check, so an earlier
                    // setCloudControlZipAttachSize call applies here.
                    droppedRecords.add(record);
                } else {
                    // Each kept record is counted and saved, even one past limit that is not
                    // returned, so every call moves it toward the retry cap of five.
                    record.retryTimes++;
                    record.save();
                    if (upRecordList.size() < limit) {
                        upRecordList.add(record);
                    }
                }
            }
            // Walks droppedRecords from its end, which holds the oldest, and removes at most five.
            // For example, seven dropped records lose indices 6 down to 2, leaving two for later
            // calls.
            int deleteCount = droppedRecords.size() - 1;
            while (deleteCount >= 0 && count < 5) {
                droppedRecords.get(deleteCount).remove();
                count++;
                deleteCount--;
            }

            return upRecordList;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * Collects every stored upload-time entry as a protobuf object and removes each matching key
     * after reading it, so each entry is reported once. Returns an empty list, never null, when
     * prefs are missing or an error occurs.
     */
    public synchronized List<SightPkg.AttachUpTime> loadAttachUpTimes() {
        List<SightPkg.AttachUpTime> list = new ArrayList<>();
        try {
            Map<String, byte[]> prefs = DbManager.getInstance().loadPrefs(MODULE_ID, null, true);
            if (prefs != null) {
                Set<String> keys = prefs.keySet();
                for (String key : keys) {
                    if (key.startsWith("attach_up_time_")) {
                        byte[] upTimeBytes = prefs.get(key);
                        if (upTimeBytes != null) {
                            CrashAttachUpTime upTime = Utils.unmarshall(upTimeBytes, CrashAttachUpTime.CREATOR);
                            if (upTime != null) {
                                list.add(upTime.toPb());
                                ELog.debug("[attach] loaded up time, key=[%s]", key);
                                upTime.print();
                            }
                        }
                        // 无论是否存在都删除
                        DbManager.getInstance().removePrefs(MODULE_ID, key, null, true);
                    }
                }
                return list;
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return list;
    }

    /**
     * Returns at most limit names from the cache directory in reverse name order. For names from
     * createCsFilePath with equal-length second stamps, that order puts the newest first. Returns
     * null when the directory is unset, unreadable or empty, or when listing throws.
     */
    public synchronized String[] loadFailedRecords(final int limit) {
        if (cachedDir == null || cachedDir.isEmpty()) {
            return null;
        }
        try {
            File file = new File(cachedDir);
            if (!file.canRead() || !file.isDirectory()) {
                return null;
            }
            List<String> dataList = new ArrayList<>();
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    dataList.add(f.getName());
                }
            }
            if (dataList.size() > 0) {
                Collections.sort(dataList, new Comparator<String>() {
                    public int compare(String lhs, String rhs) {
                        return rhs.compareTo(lhs);
                    }
                });
                int minLimit = Math.min(dataList.size(), limit);
                String[] result = new String[minLimit];
                for (int i = 0; i < minLimit; i++) {
                    result[i] = dataList.get(i);
                }
                int count = 0;
                // Deletes from the tail beyond limit, at most five per call. With eight files and
                // limit 3, indices 7 down to 3 go, which is all five surplus names.
                for (int i = dataList.size() - 1; i >= minLimit && count < 5; i--, count++) {
                    String fileName = cachedDir + "/" + dataList.get(i);
                    File deleteFile = new File(fileName);
                    if (deleteFile.delete()) {
                        ELog.debug("[attach] delete old record:" + dataList.get(i));
                    }
                }
                return result;
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return null;
    }

    /**
     * 加载单条附件上传记录
     * @return 已记录的expUid集合
     */
    public synchronized Set<String> loadSingleAttachUpRecords() {
        // Returns null when DbManager is missing; otherwise the stored expUids, which may be an
        // empty set.
        DbManager dbm = DbManager.getInstance();
        if (dbm == null) {
            return null;
        }
        Set<String> upRecords = new HashSet<String>();
        Map<String, byte[]> prefs = dbm.loadPrefs(MODULE_ID, null, true);
        if (prefs != null) {
            Set<String> keys = prefs.keySet();
            for (String key : keys) {
                if (key.startsWith(KEY_PREFIX)) {
                    byte[] expUidBytes = prefs.get(key);
                    if (expUidBytes != null) {
                        // Decoded with the platform default charset, matching getBytes in
                        // saveSingleCrashLogUploadRecord.
                        String expUid = new String(expUidBytes);
                        ELog.debug("[attach][single] loaded attach up record, key=[%s] expUid=[%s]", key, expUid);
                        upRecords.add(expUid);
                    }
                }
            }
        }

        ELog.debug("[attach][single] load up records [%d]", upRecords.size());
        // When the module holds more than 20 prefs, up to six single-upload records are removed in
        // iteration order; the module's other records and switches stay.
        if (prefs != null && prefs.size() > 20) {
            int fileDeleteCount = 5;
            Iterator<String> iterator = prefs.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!key.startsWith(KEY_PREFIX)) {
                    continue;
                }
                // Keys removed here were already added to upRecords, so this call still returns
                // their expUids.
                dbm.removePrefs(MODULE_ID, key, null, false);
                ELog.debug("[attach][single] delete old record [%s]", key);
                fileDeleteCount--;
                if (fileDeleteCount < 0) {
                    break;
                }
            }
        }

        return upRecords;
    }

    public synchronized void saveSingleCrashLogUploadRecord(String expUid) {
        DbManager dbm = DbManager.getInstance();
        if (dbm == null) {
            return;
        }
        String key = KEY_PREFIX + expUid;
        // Key and value both come from expUid, so saving the same expUid twice writes one key.
        boolean succ = dbm.savePref(MODULE_ID, key, expUid.getBytes(), null, true);
        if (succ) {
            ELog.debug("[attach][single] save attach up record success, key=[%s]", key);
        } else {
            ELog.warn("[attach][single] save attach up record  failed, key=[%s]", key);
        }
    }

    public synchronized void setAttachmentPath(String attachmentPath) {
        // Logs only when a non-empty path is replaced; the new value is stored either way.
        if (!Utils.isEmpty(this.attachmentPath)) {
            ELog.debug("[attach] attachmentPath has been overwrite with:" + attachmentPath);
        }
        this.attachmentPath = attachmentPath;
    }

    public synchronized void setCachedDir(String cachedDir) {
        this.cachedDir = cachedDir;
    }

    public synchronized void setCloudControl(boolean cloudControl) {
        this.cloudControl = cloudControl;
    }

    public synchronized void setCloudControlBlockSize(int cloudControlBlockSize) {
        // Shifting by 20 multiplies by 1048576, so 2 becomes 2097152 bytes; inputs of 2048 or more
        // exceed int range.
        this.cloudControlBlockSize = cloudControlBlockSize << 20;   // 参数以MB为单位
    }

    public synchronized void setCloudControlNetworkType(int cloudControlNetworkType) {
        this.cloudControlNetworkType = cloudControlNetworkType;
    }

    /**
     * Both arguments are megabytes; for example, (10, 30) sets 10485760 and 31457280 bytes.
     */
    public synchronized void setCloudControlZipAttachSize(int zipAttachSizeMb, int attachSizeMb) {
        cloudControlZipAttachSize = (zipAttachSizeMb << 20);
        cloudControlAttachSize = (attachSizeMb << 20);
    }

    public synchronized void setOomAttachmentPath(String attachmentPath) {
        if (!Utils.isEmpty(this.oomAttachmentPath)) {
            ELog.debug("[attach] oomAttachmentPath has been overwrite with:" + attachmentPath);
        }
        this.oomAttachmentPath = attachmentPath;
    }

    public synchronized void setTokenBean(CosTokenBean data) {
        tokenBean = data;
    }

    public synchronized void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    /**
     * Replaces the token only when all six required fields are non-empty; otherwise the previous
     * token stays. The optional numeric fields are parsed afterwards, and any parse error is
     * caught and logged.
     */
    public synchronized void updateToken(Map<String, String> map) {
        try {
            if (map == null || map.isEmpty()) {
                ELog.debug("[attach] update token failed: map is empty");
                return;
            }

            // 防止token字段丢失
            if (Utils.isEmpty(map.get("bucket")) || Utils.isEmpty(map.get("region")) || Utils.isEmpty(map.get("domain"))
                    || Utils.isEmpty(map.get("tmpSecretId")) || Utils.isEmpty(map.get("tmpSecretKey")) || Utils.isEmpty(map.get("sessionToken"))) {
                ELog.debug("[attach]token field is empty");
                return;
            }

            tokenBean = new CosTokenBean();
            tokenBean.bucket = map.get("bucket");
            tokenBean.region = map.get("region");
            tokenBean.domain = map.get("domain");
            tokenBean.tmpSecretId = map.get("tmpSecretId");
            tokenBean.tmpSecretKey = map.get("tmpSecretKey");
            tokenBean.sessionToken = map.get("sessionToken");
            tokenBean.expiration = map.get("expiration");
            if (!Utils.isEmpty(map.get("vendor"))) {
                tokenBean.vendor = Integer.parseInt(map.get("vendor"));
            }

            if (!Utils.isEmpty(map.get("startTime"))) {
                tokenBean.startTime = Long.parseLong(map.get("startTime"));
            }

            if (!Utils.isEmpty(map.get("expiredTime"))) {
                tokenBean.expiredTime = Long.parseLong(map.get("expiredTime"));
            }

            if (!Utils.isEmpty(map.get("serverTime"))) {
                tokenBean.serverTime = Long.parseLong(map.get("serverTime"));
                // serverTime is in seconds, so it is scaled to ms before local time is subtracted.
                // For example, serverTime 2000 with a local clock of 1999400 ms gives a gap of 600
                // ms, which is positive when the server is ahead.
                tokenBean.serverClientTimeGap = tokenBean.serverTime * 1000 - System.currentTimeMillis();
            }
        } catch (Throwable e) {
            ELog.error("[attach]update token failed");
            ELog.error(e);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public synchronized File zipCsFile(CrashAttachBean attachBean, int maxZipSize) {
        String[] clipFilePaths = attachBean.csFilePaths;
        String zipFilePath = attachBean.csZipFilePath;
        File[] files = new File[clipFilePaths.length];
        for (int i = 0; i < clipFilePaths.length; i++) {
            files[i] = new File(clipFilePaths[i]);
        }
        File out = new File(zipFilePath);
        if (!Utils.zipAttachFile(files, out, BUFFER_SIZE, attachBean, maxZipSize)) {
            return null;
        }

        for (int i = 0; i < clipFilePaths.length; i++) {
            boolean succ = files[i].delete();
            if (!succ) {
                attachBean.upTime.appendLog("failed delete file " + clipFilePaths[i]);
                ELog.warn("[attach][zipCsFile] failed delete file [%s]", clipFilePaths[i]);
            }
        }

        attachBean.upTime.zipAttachSize = out.length();
        attachBean.upRecord.zipAttachSize = out.length();
        return out;
    }
}

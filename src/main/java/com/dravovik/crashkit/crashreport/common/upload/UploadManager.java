/*
 * upload wraps a command and optional body in an UploadTask aimed at the strategy's server URL;
 * uploadAttach first brings an attachment's saved record up to date, then starts an
 * UploadAttachTask at the bean's upload URL; uploadPendingAttachments replays saved records and
 * cached zips at start. Every task passes through run, which executes it on the caller's thread or
 * posts it to AsyncTaskHandler. init must be called before getInstance returns anything, and
 * StrategyManager.init before upload, whose server URL it reads.
 */
package com.dravovik.crashkit.crashreport.common.upload;

import android.content.Context;

import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachUpRecord;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 上传入口：协议上报（UploadTask）与附件上传（UploadAttachTask），当前线程执行或交给后台线程
 */
public class UploadManager {
    public static final int CMD_STRATEGY = 510;
    public static final int CMD_CRASH = 630;

    private static UploadManager instance;

    private final Context mContext;

    private UploadManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static synchronized UploadManager init(Context context) {
        if (instance == null) {
            instance = new UploadManager(Utils.getApplicationContext(context));
        }
        return instance;
    }

    public static synchronized UploadManager getInstance() {
        return instance;
    }

    /**
     * 协议上报，now 为 true 时在当前线程执行
     */
    public void upload(int cmd, byte[] sBuffer, UploadListener listener, boolean now) {
        // StrategyManager must already exist here, since its bean supplies the server URL for
        // every protocol upload.
        UploadTask task = new UploadTask(mContext, cmd, sBuffer,
                StrategyManager.getInstance().getStrategy().serverUrl, listener);
        run(task, now);
    }

    /**
     * 附件上传：
     * 新附件（NEW/CRASH，nextOperation 0）先把用户文件拷进缓存目录，记为待压缩(1)并保存记录；
     * 由缓存文件名构建的附件先按压缩包补全记录并选定上传方式；
     * 由保存的记录构建的附件直接续传。有效（有 token）时启动 UploadAttachTask。
     */
    public void uploadAttach(CrashAttachBean bean, boolean now) {
        CrashAttachUpRecord upRecord = bean.upRecord;
        // Three cases: a fresh NEW or CRASH bean, a CACHED bean rebuilt from a zip name whose
        // record has no zip path yet, or anything else, such as a bean built from a saved record,
        // which only needs to be valid.
        if ((bean.type == CrashAttachBean.NEW || bean.type == CrashAttachBean.CRASH) && upRecord.nextOperation == 0) {
            if (bean.userSetFilePaths == null || bean.csFilePaths == null || Utils.isEmpty(bean.expUid)) {
                ELog.warn("[attach] attachment bean has no files or expUid, skip");
                return;
            }
            // copyAttachFiles rewrites csFilePaths to the copied files only, so an empty array
            // means none survived.
            long attachSize = copyAttachFiles(bean);
            if (bean.csFilePaths.length == 0) {
                ELog.warn("[attach] no attachment file copied, skip expUid=[%s]", bean.expUid);
                return;
            }
            upRecord.attachSize = attachSize;
            bean.upTime.attachSize = attachSize;
            // nextOperation 1 marks the copy as done in both record and timing, so a retry from
            // the saved record skips copying.
            upRecord.nextOperation = 1;
            bean.upTime.nextOperation = 1;
            upRecord.save();
            if (!bean.isValid) {
                // 记录已保存，下次启动有 token 时再上传
                ELog.warn("[attach] attachment bean invalid, keep record for retry, expUid=[%s]", bean.expUid);
                return;
            }
        } else if (bean.type == CrashAttachBean.CACHED && upRecord.nextOperation == 0
                && Utils.isEmpty(upRecord.csZipFilePath)) {
            if (Utils.isEmpty(bean.csZipFilePath) || Utils.isEmpty(bean.uriPath)) {
                ELog.warn("[attach] cached attachment invalid, skip [%s]", bean.csZipFilePath);
                return;
            }
            // The record is filled from the bean with the zip's size read from disk, where
            // File.length gives 0 for a missing zip; the file lists are emptied because only the
            // zip remains.
            upRecord.appId = bean.appId;
            upRecord.shortVersion = bean.shortVersion;
            upRecord.expUid = bean.expUid;
            upRecord.csZipFilePath = bean.csZipFilePath;
            upRecord.zipAttachSize = new File(bean.csZipFilePath).length();
            upRecord.timestamp = bean.upTime.startTime;
            upRecord.csFilePaths = new String[0];
            upRecord.fileNames = new String[0];
            upRecord.saveNextUploadOperation(bean.upTime);
            if (!bean.isValid) {
                ELog.warn("[attach] cached attachment bean invalid, expUid=[%s]", bean.expUid);
                return;
            }
        } else if (!bean.isValid) {
            ELog.warn("[attach] attachment bean invalid, expUid=[%s]", bean.expUid);
            return;
        }
        // Reached only by a valid bean; the task uploads to the bean's own uploadUrl.
        UploadAttachTask task = new UploadAttachTask(mContext, 0, 0, bean, bean.uploadUrl, null, null, false, false);
        run(task, now);
    }

    /**
     * 启动时续传：先续传保存的上传记录，再上传缓存目录中没有记录的压缩包
     */
    public void uploadPendingAttachments() {
        CrashAttachmentManager attachmentManager = CrashAttachmentManager.getInstance();
        int limit = CcStrategy.CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM.getValue();
        // Holds zip file names, not full paths, because cached names are compared by name; a zip
        // that already has a record is not uploaded twice.
        Set<String> recordZipNames = new HashSet<>();
        List<CrashAttachUpRecord> records = attachmentManager.loadAttachUpRecords(limit);
        if (records != null) {
            for (CrashAttachUpRecord record : records) {
                if (!Utils.isEmpty(record.csZipFilePath)) {
                    recordZipNames.add(new File(record.csZipFilePath).getName());
                }
                // Each upload is wrapped on its own, so one broken record does not stop the rest.
                try {
                    uploadAttach(new CrashAttachBean(record), false);
                } catch (Throwable t) {
                    ELog.error(t);
                }
            }
        }
        String[] cachedNames = attachmentManager.loadFailedRecords(limit);
        if (cachedNames != null) {
            for (String name : cachedNames) {
                if (name == null || !name.endsWith(".zip") || recordZipNames.contains(name)) {
                    continue;
                }
                try {
                    uploadAttach(new CrashAttachBean(name), false);
                } catch (Throwable t) {
                    ELog.error(t);
                }
            }
        }
    }

    private void run(Runnable task, boolean now) {
        if (now) {
            task.run();
        } else if (!AsyncTaskHandler.getInstance().postANormalTask(task)) {
            // When posting fails the task is not run; only this warning is left.
            ELog.warn("[Upload] failed to post upload task");
        }
    }

    /**
     * 把用户设置的文件拷到 csFilePaths；打开截断时总大小不超过云控附件大小。
     * 没拷贝的文件从 csFilePaths/fileNames 中去掉（压缩时要求每个文件都存在）。返回拷贝的字节数
     */
    private long copyAttachFiles(CrashAttachBean bean) {
        boolean truncate = CcStrategy.IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE.getValue();
        long limit = CrashAttachmentManager.getInstance().getCloudControlAttachSize();
        long total = 0;
        List<String> csFilePaths = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        // Index i walks userSetFilePaths, csFilePaths and fileNames together, so the three arrays
        // are expected to line up.
        for (int i = 0; i < bean.userSetFilePaths.length; i++) {
            String srcPath = bean.userSetFilePaths[i];
            File src = new File(srcPath);
            if (!src.isFile() || !src.canRead()) {
                bean.upTime.appendLog("file not exists: " + srcPath);
                ELog.warn("[attach] attachment file not exists or can not read: %s", srcPath);
                continue;
            }
            // Long.MAX_VALUE means no cap when truncation is off; the cloud limit read above only
            // matters when it is on.
            long maxLen = Long.MAX_VALUE;
            if (truncate) {
                // The room left shrinks with each copy: with a limit of 1000, a first file of 600
                // bytes is copied whole, the second gets at most 400, and any later file finds 0
                // and is skipped.
                maxLen = limit - total;
                if (maxLen <= 0) {
                    bean.upTime.appendLog("truncated, skip file: " + srcPath);
                    ELog.warn("[attach] attachment size reaches %d, skip file: %s", limit, srcPath);
                    continue;
                }
            }
            long copied = copyFile(src, new File(bean.csFilePaths[i]), maxLen);
            if (copied < 0) {
                bean.upTime.appendLog("copy failed: " + srcPath);
                continue;
            }
            if (copied < src.length()) {
                bean.upTime.appendLog("truncated file: " + srcPath + " to " + copied);
            }
            total += copied;
            csFilePaths.add(bean.csFilePaths[i]);
            fileNames.add(bean.fileNames[i]);
        }
        // Kept paths and names stay in input order, and the record gets these same arrays.
        bean.csFilePaths = csFilePaths.toArray(new String[0]);
        bean.fileNames = fileNames.toArray(new String[0]);
        bean.upRecord.csFilePaths = bean.csFilePaths;
        bean.upRecord.fileNames = bean.fileNames;
        ELog.debug("[attach] copied %d bytes of attachment, expUid=[%s]", total, bean.expUid);
        return total;
    }

    /**
     * 最多拷贝 maxLen 字节，失败返回 -1
     */
    private static long copyFile(File src, File dst, long maxLen) {
        // Missing parent directories are created first so the output stream can open.
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long copied = 0;
        // Both streams close on every path, and FileOutputStream overwrites any existing file.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            while (copied < maxLen) {
                // Each read asks for at most the smaller of 8192 and the bytes left, so the copy
                // never passes maxLen and the int cast cannot overflow; maxLen 10000 reads 8192
                // then 1808.
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, maxLen - copied));
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
                copied += len;
            }
            out.flush();
            return copied;
        } catch (Throwable t) {
            ELog.error(t);
            // Any failure returns -1, which copyAttachFiles treats as a skipped file.
            return -1;
        }
    }
}

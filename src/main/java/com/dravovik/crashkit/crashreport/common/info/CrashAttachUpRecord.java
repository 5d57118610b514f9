/*
 * Holds the resumable state of one crash attachment upload and persists it through DbManager prefs
 * as the bytes `Utils.marshall(this)` produces. Records are keyed only by expUid, so each save
 * replaces the previous snapshot for that crash. saveNextUploadOperation runs after compression:
 * it picks whole-package or multipart upload and copies that choice into the CrashAttachUpTime
 * statistics. The two-argument save stores multipart progress, and remove(bean) drops the record
 * together with the copied and zipped files. The Parcel constructor and writeToParcel must handle
 * the fields in the same order.
 */
package com.dravovik.crashkit.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

import java.io.File;

/**
 * 附件上传进度记录：保存在 prefs 模块 1004 的 "attach_up_record_" + expUid 下，
 * 下次启动时由 UploadAttachTask 从 nextOperation 继续。
 * nextOperation: 0 新建, 1 待压缩, 2 整包上传, 3 分片取 uploadId, 4 分片上传, 5 分片合并。
 */
public class CrashAttachUpRecord implements Parcelable {
    /**
     * With a key of this prefix plus expUid, two records with the same expUid overwrite each
     * other.
     */
    private static final String KEY_PREFIX = "attach_up_record_";

    public String appId = "";
    public String shortVersion = "";
    public String expUid = "";
    /**
     * This can be null; print checks for null before joining it.
     */
    public String[] csFilePaths;
    public String[] fileNames;
    public String csZipFilePath = "";
    /**
     * This stays null until a multipart upload gets its id; saveNextUploadOperation clears it so
     * that a fresh id is requested.
     */
    public String uploadId;
    /**
     * The merge request body is built part by part; saveNextUploadOperation seeds it with the
     * opening tag.
     */
    public String completeMultipartBody;
    public int nextOperation = 0;
    /**
     * This is the number of the next part to send; multipart numbering starts at 1.
     */
    public int partNumber = 0;
    public int retryTimes = 0;
    /**
     * This is the byte offset in the zip where the next part begins.
     */
    public long pos = 0;
    public long timestamp = 0;
    public long attachSize = 0;
    public long zipAttachSize = 0;

    public CrashAttachUpRecord() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, or every later field is read into the wrong
     * member.
     */
    protected CrashAttachUpRecord(Parcel in) {
        appId = in.readString();
        shortVersion = in.readString();
        expUid = in.readString();
        csFilePaths = in.createStringArray();
        fileNames = in.createStringArray();
        csZipFilePath = in.readString();
        uploadId = in.readString();
        completeMultipartBody = in.readString();
        nextOperation = in.readInt();
        partNumber = in.readInt();
        retryTimes = in.readInt();
        pos = in.readLong();
        timestamp = in.readLong();
        attachSize = in.readLong();
        zipAttachSize = in.readLong();
    }

    public static final Creator<CrashAttachUpRecord> CREATOR = new Creator<CrashAttachUpRecord>() {
        @Override
        public CrashAttachUpRecord createFromParcel(Parcel in) {
            return new CrashAttachUpRecord(in);
        }

        @Override
        public CrashAttachUpRecord[] newArray(int size) {
            return new CrashAttachUpRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the stored format; it must stay in step with the Parcel constructor.
        dest.writeString(appId);
        dest.writeString(shortVersion);
        dest.writeString(expUid);
        dest.writeStringArray(csFilePaths);
        dest.writeStringArray(fileNames);
        dest.writeString(csZipFilePath);
        dest.writeString(uploadId);
        dest.writeString(completeMultipartBody);
        dest.writeInt(nextOperation);
        dest.writeInt(partNumber);
        dest.writeInt(retryTimes);
        dest.writeLong(pos);
        dest.writeLong(timestamp);
        dest.writeLong(attachSize);
        dest.writeLong(zipAttachSize);
    }

    private String getKey() {
        return KEY_PREFIX + expUid;
    }

    /**
     * 保存当前记录
     */
    public void save() {
        DbManager dbm = DbManager.getInstance();
        // Without a DbManager instance the call returns and nothing is saved or logged.
        if (dbm == null) {
            return;
        }
        boolean succ = dbm.savePref(CrashAttachmentManager.MODULE_ID, getKey(), Utils.marshall(this), null, true);
        ELog.debug("[attach] save up record %s, key=[%s] nextOperation=[%d]", succ ? "success" : "failed", getKey(),
                nextOperation);
    }

    /**
     * 分片上传进度：保存 uploadId、下一片序号、下一片起点及已拼好的合并报文
     */
    public void save(String uploadId, int partNumber, long pos, String body) {
        // The fields are updated before saving, so the object in memory and the stored record
        // agree.
        this.uploadId = uploadId;
        this.partNumber = partNumber;
        this.pos = pos;
        this.completeMultipartBody = body;
        save();
    }

    /**
     * 删除记录（不删文件）
     */
    public void remove() {
        DbManager dbm = DbManager.getInstance();
        if (dbm == null) {
            return;
        }
        boolean succ = dbm.removePrefs(CrashAttachmentManager.MODULE_ID, getKey(), null, true);
        ELog.debug("[attach] remove up record %s, key=[%s]", succ ? "success" : "failed", getKey());
    }

    /**
     * 删除记录以及它的拷贝文件和压缩文件
     */
    public void remove(CrashAttachBean bean) {
        // The record is removed first; empty paths are skipped, and missing files are ignored.
        remove();
        if (bean.csFilePaths != null) {
            for (String path : bean.csFilePaths) {
                deleteFile(path);
            }
        }
        deleteFile(bean.csZipFilePath);
        // The record's own zip may differ from the bean's; for example, with "a.zip" in the bean
        // and "b.zip" here, both are deleted.
        if (csZipFilePath != null && !csZipFilePath.equals(bean.csZipFilePath)) {
            deleteFile(csZipFilePath);
        }
    }

    private static void deleteFile(String path) {
        if (Utils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        // The existence check keeps an already missing file from being logged as a failed delete.
        if (f.exists() && !f.delete()) {
            ELog.warn("[attach] failed delete file [%s]", path);
        }
    }

    /**
     * 压缩完成后选择上传方式：压缩包不超过一个块时整包上传(2)，否则分片上传(3)
     */
    public void saveNextUploadOperation(CrashAttachUpTime upTime) {
        // For example, with a block size of 1048576, a zip of 1048576 bytes gives 2 and a zip of
        // 1048577 bytes gives 3.
        if (zipAttachSize <= CrashAttachmentManager.getInstance().getCloudControlBlockSize()) {
            nextOperation = 2;
        } else {
            // Multipart progress is reset to its start, so older uploadId, offset or body values
            // are not carried over.
            nextOperation = 3;
            uploadId = null;
            pos = 0;
            partNumber = 1;
            completeMultipartBody = "<CompleteMultipartUpload>\n";
        }
        // upTime only receives the value here; it is not saved by this call.
        upTime.nextOperation = nextOperation;
        save();
    }

    public void print() {
        if (!ELog.isEnable) {
            return;
        }
        ELog.info("[attach] CrashAttachUpRecord\n" +
                        "appId:[%s]\n" +
                        "shortVersion:[%s]\n" +
                        "expUid:[%s]\n" +
                        "csFilePaths:[%s]\n" +
                        "fileNames:[%s]\n" +
                        "csZipFilePath:[%s]\n" +
                        "uploadId:[%s]\n" +
                        "nextOperation:[%d]\n" +
                        "partNumber:[%d]\n" +
                        "retryTimes:[%d]\n" +
                        "pos:[%d]\n" +
                        "timestamp:[%d]\n" +
                        "attachSize:[%d]\n" +
                        "zipAttachSize:[%d]\n",
                appId,
                shortVersion,
                expUid,
                csFilePaths == null ? null : String.join("|", csFilePaths),
                fileNames == null ? null : String.join("|", fileNames),
                csZipFilePath,
                uploadId,
                nextOperation,
                partNumber,
                retryTimes,
                pos,
                timestamp,
                attachSize,
                zipAttachSize);
    }
}

/*
 * Collects the timings, result code, network type and a bounded log of one attachment upload, and
 * persists a snapshot after each step. Every save* method updates its fields and then writes the
 * whole object under a key built from expUid and startTime. Both must be set before the first save
 * and stay fixed, or later snapshots land under other keys. saveZipStartError and saveZipEnd work
 * as a pair: if the process dies between them, the stored snapshot keeps the code 16. toPb copies
 * the fields into a protobuf message, replacing null strings with "".
 */
package com.dravovik.crashkit.crashreport.common.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashkit.crashreport.common.db.DbManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

/**
 * 一次附件上传的耗时与结果统计：由 save* 方法保存在 prefs 模块 1004 的
 * "attach_up_time_" + expUid + "_" + startTime 下，随下一次用户信息上报（toPb）带走。
 */
public class CrashAttachUpTime implements Parcelable {
    /**
     * Because startTime is part of the key, several attempts for one expUid are stored side by
     * side.
     */
    private static final String KEY_PREFIX = "attach_up_time_";
    /**
     * 压缩开始时写入的返回码；压缩中途进程退出时，保存下来的就是这个码
     */
    private static final int CODE_ZIP_START = 16;
    /**
     * log 只保留最后 4KB
     */
    private static final int MAX_LOG_LENGTH = 4 * 1024;

    public String expUid = "";
    /**
     * This can be null; toPb sends "" in its place.
     */
    public String networkType;
    public String retMsg;
    public String log = "";
    public int type = 0;
    public int retCode = 0;
    public int nextOperation = 0;
    public long startTime = 0;
    public long attachSize = 0;
    public long zipAttachSize = 0;
    public long zipStartTime = 0;
    public long zipEndTime = 0;
    public long uploadStartTime = 0;
    public long uploadEndTime = 0;

    public CrashAttachUpTime() {
    }

    /**
     * Reads must follow writeToParcel's order exactly; a mismatch shifts every later field.
     */
    protected CrashAttachUpTime(Parcel in) {
        expUid = in.readString();
        networkType = in.readString();
        retMsg = in.readString();
        log = in.readString();
        type = in.readInt();
        retCode = in.readInt();
        nextOperation = in.readInt();
        startTime = in.readLong();
        attachSize = in.readLong();
        zipAttachSize = in.readLong();
        zipStartTime = in.readLong();
        zipEndTime = in.readLong();
        uploadStartTime = in.readLong();
        uploadEndTime = in.readLong();
    }

    public static final Creator<CrashAttachUpTime> CREATOR = new Creator<CrashAttachUpTime>() {
        @Override
        public CrashAttachUpTime createFromParcel(Parcel in) {
            return new CrashAttachUpTime(in);
        }

        @Override
        public CrashAttachUpTime[] newArray(int size) {
            return new CrashAttachUpTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the stored format and must match the Parcel constructor.
        dest.writeString(expUid);
        dest.writeString(networkType);
        dest.writeString(retMsg);
        dest.writeString(log);
        dest.writeInt(type);
        dest.writeInt(retCode);
        dest.writeInt(nextOperation);
        dest.writeLong(startTime);
        dest.writeLong(attachSize);
        dest.writeLong(zipAttachSize);
        dest.writeLong(zipStartTime);
        dest.writeLong(zipEndTime);
        dest.writeLong(uploadStartTime);
        dest.writeLong(uploadEndTime);
    }

    private void save() {
        DbManager dbm = DbManager.getInstance();
        if (dbm == null) {
            return;
        }
        // For example, expUid "abc" and startTime 1000 give "attach_up_time_abc_1000".
        String key = KEY_PREFIX + expUid + "_" + startTime;
        boolean succ = dbm.savePref(CrashAttachmentManager.MODULE_ID, key, Utils.marshall(this), null, true);
        ELog.debug("[attach] save up time %s, key=[%s]", succ ? "success" : "failed", key);
    }

    /**
     * 追加一行日志，超过上限时丢掉最早的内容
     */
    public void appendLog(String msg) {
        // This only changes memory; the log is stored with the next save* call.
        StringBuilder sb = new StringBuilder();
        if (log != null) {
            sb.append(log);
        }
        sb.append(msg).append('\n');
        // For example, 4090 stored chars plus "hello!\n" make 4097, so the first char is dropped
        // and 4096 remain; the cut may fall mid-line.
        if (sb.length() > MAX_LOG_LENGTH) {
            sb.delete(0, sb.length() - MAX_LOG_LENGTH);
        }
        log = sb.toString();
    }

    public void saveCodeMsg(int code, String msg) {
        // This overwrites any code, including 16 from a compression still in progress.
        retCode = code;
        retMsg = msg;
        save();
    }

    public void saveRetCode(int code) {
        retCode = code;
        save();
    }

    public void saveUploadStart() {
        // Times are wall-clock milliseconds, the same clock as the zip times.
        uploadStartTime = System.currentTimeMillis();
        save();
    }

    public void saveUploadEnd() {
        uploadEndTime = System.currentTimeMillis();
        save();
    }

    /**
     * 压缩开始：先记下"压缩已开始"的返回码，压缩正常结束时由 saveZipEnd 清掉
     */
    public void saveZipStartError() {
        zipStartTime = System.currentTimeMillis();
        // Any earlier code is replaced until saveZipEnd runs.
        retCode = CODE_ZIP_START;
        save();
    }

    public void saveZipEnd() {
        zipEndTime = System.currentTimeMillis();
        // Only 16 is cleared; a different code set during compression is kept.
        if (retCode == CODE_ZIP_START) {
            retCode = 0;
        }
        save();
    }

    public SightPkg.AttachUpTime toPb() {
        return SightPkg.AttachUpTime.newBuilder()
                .setExpUid(expUid == null ? "" : expUid)
                .setType(type)
                .setRetCode(retCode)
                .setRetMsg(retMsg == null ? "" : retMsg)
                .setNetworkType(networkType == null ? "" : networkType)
                .setAttachSize(attachSize)
                .setZipAttachSize(zipAttachSize)
                .setNextOperation(nextOperation)
                .setStartTime(startTime)
                .setZipStartTime(zipStartTime)
                .setZipEndTime(zipEndTime)
                .setUploadStartTime(uploadStartTime)
                .setUploadEndTime(uploadEndTime)
                .setLog(log == null ? "" : log)
                .build();
    }

    public void print() {
        // When logging is off, the long format string is not built.
        if (!ELog.isEnable) {
            return;
        }
        ELog.info("[attach] CrashAttachUpTime\n" +
                        "expUid:[%s]\n" +
                        "type:[%d]\n" +
                        "retCode:[%d]\n" +
                        "retMsg:[%s]\n" +
                        "networkType:[%s]\n" +
                        "attachSize:[%d]\n" +
                        "zipAttachSize:[%d]\n" +
                        "nextOperation:[%d]\n" +
                        "startTime:[%d]\n" +
                        "zipStartTime:[%d]\n" +
                        "zipEndTime:[%d]\n" +
                        "uploadStartTime:[%d]\n" +
                        "uploadEndTime:[%d]\n" +
                        "log:\n%s",
                expUid,
                type,
                retCode,
                retMsg,
                networkType,
                attachSize,
                zipAttachSize,
                nextOperation,
                startTime,
                zipStartTime,
                zipEndTime,
                uploadStartTime,
                uploadEndTime,
                log);
    }
}

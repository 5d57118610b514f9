/*
 * Uploads one crash attachment as a resumable sequence of steps, chosen in run() by the saved
 * nextOperation of the attachment's upload record: 1 zips the data, 2 sends the zip in one
 * request, 3 asks for a multipart upload id, 4 sends the zip in parts and 5 completes the
 * multipart upload. Steps 3 and 4 save the record as they go, so a later run with the same record
 * continues from the stored upload id, part number and offset. Each network call goes through a
 * private helper that retries it. The task passes itself to the requester, and onSend/onReceived
 * add to the request and byte counters reported at the end. Every outcome is logged into the
 * bean's upTime and reported through onUploadEnd to the optional listener.
 */
package com.dravovik.crashkit.crashreport.common.upload;

import android.content.Context;
import android.os.Process;

import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachUpRecord;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

import java.io.File;
import java.util.Map;

/**
 * 实现 Upload Task 上传的具体逻辑
 */
public class UploadAttachTask implements Runnable {
    /**
     * Used only to read the current network type at the start of run().
     */
    private final Context mContext;
    private final ComInfoManager comInfoManager;// 通用数据接口
    private final StrategyManager strategyManager;
    private final RequestImp requester;

    private final UploadManager upManager;

    /**
     * Every step reads and updates this bean: its upRecord holds the resumable state, and its
     * upTime collects log text, return codes and timings.
     */
    private final CrashAttachBean attachBean;

    /** 数据上传url */
    private String url;// 默认上传url
    /** 备用数据上传url */
    private final String backupUrl;// 备用url
    /** 数据上传监听器 */
    private final UploadListener listener;
    /** 数据上传requestCmd */
    private final int reqCmd;

    /** 数据上传接口最大尝试次数 */
    protected static final int UPLOAD_MAX_TRY_TIMES = 2;
    /** 数据上传失败后再次尝试的等待时间 */
    protected static final int WAIT_NEXT_UPLOAD_MAX_TIME = 10000;

    /** 上传流程的阶段 */
    public static final int STEP_BEFORE_REQUEST = 0;
    public static final int STEP_AFTER_REQUEST = 1;
    public static final int STEP_PROCESS_RESPONSE = 2;

    /**
     * Public and mutable; the constructor replaces it only with a positive value, and all four
     * retry helpers read it as the total number of attempts.
     */
    public int maxTryTimes = UPLOAD_MAX_TRY_TIMES;
    /**
     * Milliseconds slept before each retry, never before the first attempt.
     */
    public int maxTryPeriod = WAIT_NEXT_UPLOAD_MAX_TIME;

    /** 数据上传接口尝试的次数 */
    protected int requestCount = 0;
    /** 数据上传请求发出的字节数 */
    protected long sendedSize = 0L;
    /** 数据上传响应收到的字节数 */
    protected long receivedSize = 0L;
	
    /**
     * Sends the complete-multipart request with the built XML body. With maxTryTimes 2, attempt 1
     * runs at once and attempt 2 runs after a 10000 ms sleep; true on the first success, false
     * after both fail.
     */
    private boolean completeUploadPart(String uploadId, byte[] requestData) {
        int tryTimes = 0;
        while (tryTimes++ < maxTryTimes) {
            if (tryTimes > 1) {
                ELog
                        .warn(
                                "[Upload][completeUploadPart] Failed to upload last time, wait and try(%d) again.",
                                tryTimes);
                Utils.sleep(maxTryPeriod);
            }
            ELog.debug("[CompleteUpload] Upload to %s with cmd %d (pid=%d | tid=%d).",
			attachBean.uploadUrl, reqCmd, Process.myPid(), Process.myTid());
            // The requester gets this task so it can report bytes through onSend and onReceived.
            if (requester.requestCompleteMultipartUpload(this, attachBean, uploadId, requestData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the requester for a multipart upload id with the same retry pattern; a null or empty
     * reply counts as a failure and leads to another attempt.
     */
    private String getUploadId(){
        int tryTimes = 0;
        while (tryTimes++ < maxTryTimes) {
            if (tryTimes > 1) {
                ELog
                        .warn(
                                "[Upload] Failed to upload last time, wait and try(%d) again.",
                                tryTimes);
                Utils.sleep(maxTryPeriod);
            }ELog.debug("[UploadId] Upload to %s with cmd %d (pid=%d | tid=%d).", attachBean.uploadUrl,
                    reqCmd, Process.myPid(), Process.myTid());

            String uploadId = requester.requestAttachUploadId(this, attachBean);
            if (!Utils.isEmpty(uploadId)) {
                return uploadId;
            }
        }
        // Null tells run() that no attempt produced an id.
        return null;
    }

    /**
     * Sends len bytes of the file starting at offset in a single request, retrying up to
     * maxTryTimes attempts; used by step 2 with offset 0 and the whole checked size.
     */
    private boolean uploadOnce(File file, long offset, long len) {
        int tryTimes = 0;
        while (tryTimes++ < maxTryTimes) {
            if (tryTimes > 1) {
                ELog.warn("[attach][uploadOnce] Failed to upload last time, wait and try(%d) again.",
                        tryTimes);
                Utils.sleep(maxTryPeriod);
            }
            ELog.debug("[UploadOnce] Upload to %s with cmd %d (pid=%d | tid=%d).",
			attachBean.uploadUrl, reqCmd, Process.myPid(), Process.myTid());
            if (requester.requestAttachUpload(file, offset, len, this, attachBean)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ETag the requester gives back for this part. run() writes it into the
     * ETag element of the completion body. Null means every attempt failed.
     */
    private String uploadPart(String uploadId, String partNumber, File file, long offset, long len) {
        // Same retry pattern as the other helpers: an empty ETag counts as a failed attempt.
        int tryTimes = 0;
        while (tryTimes++ < maxTryTimes) {
            if (tryTimes > 1) {
                ELog
                        .warn(
                                "[Upload] Failed to upload last time, wait and try(%d) again.",
                                tryTimes);
                Utils.sleep(maxTryPeriod);
            }
            ELog.debug("[UploadPart] Upload to %s with cmd %d (pid=%d | tid=%d).",
			attachBean.uploadUrl, reqCmd, Process.myPid(), Process.myTid());
            String eTag = requester.requestAttachMultipartUpload(
							this, attachBean, uploadId,partNumber,file,offset,len);
            if (!Utils.isEmpty(eTag)) {
                return eTag;
            }
        }
        return null;
    }

    /**
     * Uses the default retry count and wait.
     */
    public UploadAttachTask(Context context, int businessId, int reqCmd, CrashAttachBean bean, String url,
                            String backupUrl, UploadListener listener, boolean needConfirm, boolean isNativeRequiredAsync) {
        this(context, businessId, reqCmd, bean, url,
                backupUrl, listener, needConfirm, UPLOAD_MAX_TRY_TIMES,
                WAIT_NEXT_UPLOAD_MAX_TIME, isNativeRequiredAsync, null);
    }

    /**
     * tryTimes and tryPeriod replace the retry count and the wait between retries only when they are
     * positive. Zero or negative values keep the defaults (2 tries, 10000 ms).
     */
    public UploadAttachTask(Context context, int businessId, int reqCmd, CrashAttachBean bean, String url,
                            String backupUrl, UploadListener listener, boolean needConfirm, int tryTimes,
                            int tryPeriod, boolean isNativeRequiredAsync, Map<String, String> filePath) {

        this.mContext = context;
        this.comInfoManager = ComInfoManager.getCommonInfo(context);

        this.attachBean = bean;
        this.strategyManager = StrategyManager.getInstance();
        this.requester = RequestImp.getInstance(context);

        this.upManager = UploadManager.getInstance();
        this.url = url;
        this.backupUrl = backupUrl;
        this.listener = listener;
        this.reqCmd = reqCmd;

        // A value of 0 or less would make the retry loops run no attempt at all, so it is ignored
        // here.
        if (tryTimes > 0) {
            this.maxTryTimes = tryTimes;
        }
        if (tryPeriod > 0) {
            this.maxTryPeriod = tryPeriod;
        }
    }

    /**
     * Adds to the total reported as the received byte count in onUploadEnd.
     */
    public void onReceived(long receivedLength) {
        this.receivedSize += receivedLength;
    }
    /**
     * Each call counts one request and adds its bytes to the sent total; hostUrl and netType are
     * not used.
     */
    public void onSend(String hostUrl, long sendedLength, String netType) {
        this.requestCount++;
        this.sendedSize += sendedLength;
    }

    /**
     * Records the start time before notifying the listener, so the start timestamp is set even
     * without a listener.
     */
    protected void onUploadStart() {
        attachBean.upTime.saveUploadStart();
        if (this.listener != null) {
         this.listener.onUploadStart(this.reqCmd);
        }
    }


    /**
     * Maps vendor to a label used only in log lines: 0 gives cosUpload, 1 gives s3Upload, anything
     * else an empty string. Records the end time, logs success or failure with the step, and
     * forwards the sent and received totals to the listener.
     */
    protected void onUploadEnd(Object response, boolean isSucceed,int curStep, String errorMsg,int vendor) {
        final String uploadPlatform;
        if (vendor == 0){
            uploadPlatform = "cosUpload";
        } else if (vendor == 1){
            uploadPlatform = "s3Upload";
        } else {
            uploadPlatform = "";
        }

        attachBean.upTime.saveUploadEnd();

        if (isSucceed) {
            ELog.info("[attach][Upload] Success: %s", uploadPlatform);
            attachBean.upTime.appendLog("success");
        } else {
            ELog.warn("[attach][Upload] Failed to upload(%d) %s: %s", curStep, uploadPlatform,errorMsg);// 上传错误
            attachBean.upTime.appendLog("fail");
        }
        if (listener != null) {
            listener.onUploadEnd(reqCmd, response, sendedSize, receivedSize,
                    isSucceed, errorMsg);
        }
    }

    @Override
    public void run() {
        try {
            // 第一步：检测该构架数据是可以上传
            attachBean.upTime.appendLog("upload task start");
            if (this.attachBean == null) {
                return;
            }
            attachBean.print();
            // Resets the counters, so a task that runs again reports only the bytes of its latest
            // run.
            requestCount = 0;
            sendedSize = 0;
            receivedSize = 0;

            // 检查网络状态，无网络时终止上传任务
            String networkType = DeviceInfo.getNetWorkType(mContext);
            attachBean.upTime.networkType = networkType;
			// A null type is the no-network case: return code 9 and a failure before any request.
			if(networkType == null) {
				attachBean.upTime.appendLog("network is not available");
				attachBean.upTime.saveRetCode(9);
				onUploadEnd(null, false, STEP_BEFORE_REQUEST, "[attach] network is not available", attachBean.vendor);
				return;
			}
            // cloudControlNetWorkType==1，则表示只有在WIFI环境下才进行日志上传，其它手机网络和网络情况下皆不进行日志上传
			// cloudControlNetWorkType==2，则表示在WIFI环境下不进行日志上传，其它手机网络和网络情况下进行日志上传
			int cloudControlNetWorkType = CrashAttachmentManager.getInstance().getCloudControlNetworkType();
			// Value 1 allows only WIFI and value 2 allows everything but WIFI, compared
			// case-insensitively; any other value sets no network limit. A mismatch ends with code
			// 10.
			if (cloudControlNetWorkType == 1) {
				if(!networkType.equalsIgnoreCase("WIFI")){
					attachBean.upTime.saveCodeMsg(10, "[attach] cloudControlNetWorkType is 1, but not using WIFI");
					ELog.warn(attachBean.upTime.retMsg);
					onUploadEnd(null,false,STEP_BEFORE_REQUEST,"network mismatch",attachBean.vendor);
					return;
				}
			}else if (cloudControlNetWorkType == 2){
				if(networkType.equalsIgnoreCase("WIFI")){
					attachBean.upTime.saveCodeMsg(10, "[attach] cloudControlNetWorkType is 2, but using WIFI");
					ELog.warn(attachBean.upTime.retMsg);
					onUploadEnd(null,false,STEP_BEFORE_REQUEST,"network mismatch",attachBean.vendor);
					return;
				}
			}

			// wifi 和手机网络环境
			// 请求流程
			// 1.流数据切割并进行zip
            // 2.文件上传
			onUploadStart();

			// 流数据切割并开始拷贝数据
			CrashAttachUpRecord upRecord = attachBean.upRecord;
			// Step 1: the zip size limit is read from cloud control on each run. A null file ends
			// the run with the message the zip left in upTime; on success the record stores its
			// next operation, and that value decides which of the checks below run in this same
			// pass.
			if (upRecord.nextOperation == 1) {
                attachBean.upTime.appendLog("zip failed last time");
                CrashAttachmentManager crashAttachmentManager = CrashAttachmentManager.getInstance();

                attachBean.upTime.appendLog("zip start");
                attachBean.upTime.saveZipStartError();
                // 每次上传前，先读取云控策略中的压缩大小
                int maxUploadSize = CrashAttachmentManager.getInstance().getCloudControlZipAttachSize();
                File tempFile = crashAttachmentManager.zipCsFile(attachBean, maxUploadSize);
                if (tempFile == null){
                    onUploadEnd(null, false, STEP_BEFORE_REQUEST, attachBean.upTime.retMsg, attachBean.vendor);
                    return;
                }else {
                    attachBean.upTime.appendLog("zip end");
                    attachBean.upTime.saveZipEnd();
                    upRecord.saveNextUploadOperation(attachBean.upTime);
                }
                
            }
			if (upRecord.nextOperation == 2) {
                attachBean.upTime.appendLog("readFileData2 start");
                // Checks the whole zip from offset 0 up to zipAttachSize; a negative result is a
                // failure, otherwise the returned size is the length to send.
                long readSize = Utils.checkFileData(new File(upRecord.csZipFilePath), 0, upRecord.zipAttachSize, attachBean.upTime);
                if (readSize < 0){
                    attachBean.upTime.appendLog("readFileData2 failed");
                    onUploadEnd(null, false, STEP_BEFORE_REQUEST, attachBean.upTime.retMsg, attachBean.vendor);
                    return;
                }
                attachBean.upTime.appendLog("uploadOnce start");
                // On failure the record is kept, so a later run can try step 2 again; code 12 is
                // set.
                if(!uploadOnce(new File(upRecord.csZipFilePath), 0, readSize)) {
                    attachBean.upTime.retCode = 12;
                    attachBean.upTime.appendLog("uploadOnce failed");
                    onUploadEnd(null, false, STEP_PROCESS_RESPONSE, attachBean.upTime.retMsg, attachBean.vendor);
                    return;
                }
                attachBean.upTime.appendLog("uploadOnce success");
                // The record is removed only after a successful send, which ends this upload.
                upRecord.remove(attachBean);
                onUploadEnd(null, true, STEP_AFTER_REQUEST, "", attachBean.vendor);
                return;
            }
			// Step 3: an empty id gives code 13. On success the id and nextOperation 4 are saved,
			// so a later run goes straight to the parts and does not ask for a new id.
			if (upRecord.nextOperation == 3) {
                attachBean.upTime.appendLog("getUploadId start");
                String uploadId = getUploadId();
                upRecord.uploadId = uploadId;
                if (Utils.isEmpty(uploadId)) {
                    attachBean.upTime.appendLog("getUploadId failed");
                    attachBean.upTime.retCode = 13;
                    onUploadEnd(null, false, STEP_AFTER_REQUEST, attachBean.upTime.retMsg, attachBean.vendor);
                    return;
                }
                attachBean.upTime.appendLog("getUploadId success, UploadId:" + upRecord.uploadId);
				attachBean.upTime.saveUploadEnd();
                upRecord.nextOperation = 4;
                attachBean.upTime.nextOperation = 4;
                upRecord.save();
            }
            // Step 4 resumes from the saved offset, part number and partial XML body, so parts
            // sent in an earlier run are not sent again.
            if(upRecord.nextOperation == 4){
                StringBuilder completeMultipartBody = new StringBuilder();
                completeMultipartBody.append(upRecord.completeMultipartBody);

				long readSize;
				long startPos = upRecord.pos;
				int partNumber = upRecord.partNumber;

				// For vendor 1 the part size is raised to at least 5242880 bytes, which is 5 ×
				// 1024 × 1024, the S3 minimum for non-final parts.
				long lenUnit = CrashAttachmentManager.getInstance().getCloudControlBlockSize();
                // S3 分片不能小于 5MB
                if(lenUnit < 5242880L &&
                        attachBean.vendor == 1){
                    lenUnit = 5242880L;
                }
				// Example with a 12 MiB zip and 5 MiB parts, if each check returns the bytes it
				// covers: part 1 at offset 0, part 2 at 5 MiB and part 3 at 10 MiB with the last 2
				// MiB, after which startPos equals the size.
				while (startPos < upRecord.zipAttachSize) {

                    attachBean.upTime.appendLog("part " + partNumber);
                    // Checks the next block from startPos; a negative result ends the run and
                    // leaves the saved offset at the last finished part.
                    readSize = Utils.checkFileData(new File(upRecord.csZipFilePath), startPos, lenUnit, attachBean.upTime);
                    if (readSize < 0){
                        attachBean.upTime.appendLog("readFileData2 failed");
                        onUploadEnd(null, false, STEP_AFTER_REQUEST, attachBean.upTime.retMsg,attachBean.vendor);
                        return;
                    }
                    attachBean.upTime.appendLog("uploadPart");
                    String eTag = uploadPart(upRecord.uploadId, "" + partNumber,
                                             new File(upRecord.csZipFilePath), startPos, readSize);
                    // After all attempts fail the run ends with code 14, and the next run restarts
                    // at this same part.
                    if (Utils.isEmpty(eTag)) {
                        attachBean.upTime.retCode = 14;
                        attachBean.upTime.appendLog("uploadPart failed");
                        onUploadEnd(null, false, STEP_AFTER_REQUEST, attachBean.upTime.retMsg,attachBean.vendor);
                        return;
                    }
                    attachBean.upTime.appendLog("uploadPart success");
					attachBean.upTime.saveUploadEnd();
                    //设置数据部分
                    completeMultipartBody.append("<Part>\n");
                    completeMultipartBody.append("<PartNumber>").append(partNumber).append("</PartNumber>\n");
                    completeMultipartBody.append("<ETag>").append(eTag).append("</ETag>\n");
                    completeMultipartBody.append("</Part>\n");

                    startPos += readSize;

                    ELog.debug("[attach] readLen=[%d] zipAttachSize=[%d]", startPos, upRecord.zipAttachSize);

                    //uploadPart已经完全请求完毕，更新当前块为Complete步骤
                    if (startPos == upRecord.zipAttachSize){
						upRecord.completeMultipartBody = completeMultipartBody.append("</CompleteMultipartUpload>").toString();
					    upRecord.nextOperation = 5;
					    attachBean.upTime.nextOperation = 5;
						upRecord.save();
						break;
					}
					partNumber +=1;
                    // Saves the next part number, offset and body after every part, which is what
                    // makes a later run resume here.
                    upRecord.save(upRecord.uploadId, partNumber, startPos, completeMultipartBody.toString());
             	}
             }
                //upload complete;
            if(upRecord.nextOperation == 5){
                attachBean.upTime.appendLog("completeUploadPart start");
                if(completeUploadPart(upRecord.uploadId, AttachmentUtil.getUtf8Byte(upRecord.completeMultipartBody))){
                    attachBean.upTime.appendLog("completeUploadPart success");
                    upRecord.remove(attachBean);
                    onUploadEnd(null, true, STEP_PROCESS_RESPONSE, "", attachBean.vendor);
                }else {
                    attachBean.upTime.retCode = 15;
                    attachBean.upTime.appendLog("completeUploadPart failed");
                    onUploadEnd(null, false, STEP_AFTER_REQUEST, attachBean.upTime.retMsg,attachBean.vendor);
                }
            }
        } catch (Throwable e) { // 捕捉全部异常
            // Any throwable from the steps above, including from the listener, ends the run with
            // code 11 and the exception text as the message.
            ELog.error(e);
            attachBean.upTime.retCode = 11;
            attachBean.upTime.retMsg = e.toString();
            onUploadEnd(null, false, STEP_AFTER_REQUEST, attachBean.upTime.retMsg,attachBean.vendor);
        }
    }
}

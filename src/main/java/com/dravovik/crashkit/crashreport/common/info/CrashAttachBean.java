/*
 * Describes one crash-attachment upload: where the zip goes (bucket, region, domain, uriPath,
 * uploadUrl), the temporary credentials copied from CrashAttachmentManager's CosTokenBean, and
 * customer keys derived from expUid. Four constructors build it from a cached zip file name, a
 * persisted CrashAttachUpRecord, or a record uid plus '|'-separated file paths, typed NEW or
 * CRASH. The path-based constructors name the zip and per-file copies in the cached dir through
 * setCsFilePath, and fill upRecord with the same values. That file name encodes expUid, appId and
 * shortVersion, which the cached-name constructor parses back. Any failed check sets isValid to
 * false and returns early, leaving later fields at their defaults.
 */
package com.dravovik.crashkit.crashreport.common.info;

import com.dravovik.crashkit.crashreport.common.utils.AttachmentUtil;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

import java.io.File;
import java.util.Locale;

public class CrashAttachBean {
    /**
     * Starts true and is only ever cleared. It is false once a token, file or name check fails or
     * an exception is caught in a path-based constructor.
     */
    public boolean isValid = true;
    /**
     * Values for type and upTime.type. The cached-name and record constructors set CACHED, the
     * four-argument one CRASH, and the recordUid/path constructor keeps NEW.
     */
    public static final int NEW = 0;
    public static final int CACHED = 1;
    public static final int CRASH = 2;

    public int type = NEW;

    public String bucket = null;
    public String region = null;
    public String domain = null;
    public String tmpSecretId = null;
    public String tmpSecretKey = null;
    public String sessionToken = null;
    /**
     * Both stay -1 until a valid token has been copied, so -1 means the constructor returned
     * before the copy.
     */
    public long tokenStartTime = -1;
    public long tokenExpiredTime = -1;
    public long serverClientTimeGap = 0;

    public String appId = "";
    public String shortVersion = "";
    public String csZipFilePath = "";
    public String recordUid = "";
    public String expUid = "";
    public String uriPath = "";
    public String customerKey = null;
    public String customerKeyMd5 = null;
    public String uploadUrl = "";

    /**
     * Target copies of the user files inside the cached dir, index-aligned with fileNames and
     * userSetFilePaths. Only setCsFilePath or the record constructor fills them.
     */
    public String[] csFilePaths;
    public String[] fileNames;
    /**
     * The raw input split on '|', before setCsFilePath maps each entry to a copy path and a bare
     * file name.
     */
    public String[] userSetFilePaths;
    public int vendor = 0;

    /**
     * Each bean gets its own upTime, and its own upRecord unless the record constructor swaps in
     * the given one. The path-based constructors write into upRecord before any token check, so it
     * holds data even when the bean ends up invalid.
     */
    public CrashAttachUpTime upTime = new CrashAttachUpTime();
    public CrashAttachUpRecord upRecord = new CrashAttachUpRecord();
    //debug
    public int id = 0;
    /**
     * Shared across all beans. Each constructor that reaches its increment takes the current value
     * as id and bumps it, so ids are unique only in the order they are handed out.
     */
    public static int initId = 1;
    /**
     * Lengths used to cut expUid to the uriPath folder name and the hash of the version to
     * shortVersion.
     */
    public static final int SHORT_EXP_UID_LEN = 16;
    public static final int SHORT_VERSION_LEN = 8;

    /**
     * Rebuilds a bean for a zip already in the cached dir, checking in order the token, then that
     * the file exists and is readable, then the name layout. The id is taken only after the token
     * check passes.
     */
    public CrashAttachBean(String cachedFilename) {
        if (Utils.isEmpty(cachedFilename)) {
            ELog.info("[attach] cachedFilename is empty");
            return;
        }
        // The token is read from the manager at construction time, so every credential field below
        // is a snapshot and does not follow later token refreshes.
        CrashAttachmentManager crashAttachmentManager = CrashAttachmentManager.getInstance();
        CosTokenBean tokenBean = crashAttachmentManager.getTokenBean();
        if (null == tokenBean) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token is null");
            return;
        } else if (!tokenBean.isValid()) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token invalid");
            return;
        }
        if (Utils.isEmpty(cachedFilename)) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: cachedFilename is empty");
            return;
        }
        ELog.debug("[attach] upload cached attach file:" + cachedFilename);
        id = initId++;
        type = CACHED;
        upTime.type = CACHED;
        upTime.startTime = System.currentTimeMillis();
        bucket = tokenBean.bucket;
        region = tokenBean.region;
        domain = tokenBean.domain;
        tmpSecretId = tokenBean.tmpSecretId;
        tmpSecretKey = tokenBean.tmpSecretKey;
        sessionToken = tokenBean.sessionToken;
        tokenStartTime = tokenBean.startTime;
        tokenExpiredTime = tokenBean.expiredTime;
        vendor = tokenBean.vendor;
        serverClientTimeGap = tokenBean.serverClientTimeGap;

        // The file name is resolved against the manager's cached dir. A name carrying its own
        // directory parts would be joined onto it as is.
        String cachedPath = crashAttachmentManager.getCachedDir() + "/" + cachedFilename;
        File cachedFile = new File(cachedPath);
        if (!cachedFile.exists() || !cachedFile.canRead()) {
            ELog.warn("[attach]cached path not exists,or can not read:" + cachedPath);
            isValid = false;
            return;
        }
        csZipFilePath = cachedPath;
        upTime.zipAttachSize = cachedFile.length();

        // Cached names are expected as five '_'-separated fields, built by setCsFilePath as
        // <prefix>cs_<seconds>_<expUid>_<appId>_<shortVersion>.zip. nameFields[2] is expUid,
        // nameFields[3] appId, nameFields[4] "<shortVersion>.zip". An appId containing '_' changes
        // the count and is rejected here.
        String[] nameFields = cachedFilename.split("_");
        // A wrong field count marks the bean invalid: uriPath, uploadUrl and the keys stay "" or
        // null.
        if (nameFields.length != 5) {
            ELog.warn("[attach]cachedFilename invalid:" + cachedFilename);
            isValid = false;
            return;
        }

        expUid = nameFields[2];
        // Caps expUid through Utils.subString at 32, the same length create32ExpUid yields for new
        // beans, before it becomes the customer key.
        expUid = Utils.subString(expUid, 32);
        appId = nameFields[3];
        // Strips everything from the first dot, e.g. "ab12cd34.zip" gives shortVersion "ab12cd34".
        // uriPath below still uses the full field with ".zip".
        shortVersion = nameFields[4].split("\\.")[0];

        // The name field is lowercased here, unlike createShortExpUid, which relies on
        // create32ExpUid having lowercased already. With expUid "ABCDEF0123456789FFFF…" the folder
        // is "abcdef0123456789".
        String shortExpUid = expUid.substring(0, SHORT_EXP_UID_LEN).toLowerCase(Locale.ROOT);
        uriPath = "/" + shortExpUid + "/" + appId + "/" + nameFields[4];
        upTime.appendLog("uriPath: " + uriPath);

        uploadUrl = "https://" + domain + uriPath;
        // Both keys derive from the capped expUid only, so every bean with the same expUid carries
        // the same customer key.
        customerKey = AttachmentUtil.toBase64String(expUid);
        customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);

        upTime.expUid = shortExpUid;
    }

    /**
     * Resumes an upload from a stored record. Bad file data deletes the record via remove(), while
     * a missing or invalid token leaves it in place for a later retry.
     */
    public CrashAttachBean(CrashAttachUpRecord attachUpRecord) {
        id = initId++;
        type = CACHED;
        if (Utils.isEmpty(attachUpRecord.csZipFilePath)) {
            isValid = false;
            ELog.warn("[attach] upRecord.csZipFilePath is empty");
            attachUpRecord.remove();
            return;
        }
        File zipFile = new File(attachUpRecord.csZipFilePath);
        // When nextOperation is 1 the zip's presence is not required. Every other value needs a
        // readable zip or the record is dropped.
        if (attachUpRecord.nextOperation != 1) {
            if (!zipFile.exists() || !zipFile.canRead()) {
                isValid = false;
                ELog.warn("[attach] nextOperation[%d] !zipFile.exists() || !zipFile.canRead()",attachUpRecord.nextOperation);
                attachUpRecord.remove();
                return;
            }
        }
        CrashAttachmentManager crashAttachmentManager = CrashAttachmentManager.getInstance();
        CosTokenBean tokenBean = crashAttachmentManager.getTokenBean();
        if (null == tokenBean) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token is null");
            return;
        } else if (!tokenBean.isValid()) {
            isValid = false;
            ELog.warn("[attach] CrashAttachBean failed: token invalid");
            return;
        }
        ELog.debug("[attach] init attach bean with up record");
        attachUpRecord.print();
        bucket = tokenBean.bucket;
        region = tokenBean.region;
        domain = tokenBean.domain;
        tmpSecretId = tokenBean.tmpSecretId;
        tmpSecretKey = tokenBean.tmpSecretKey;
        sessionToken = tokenBean.sessionToken;
        tokenStartTime = tokenBean.startTime;
        tokenExpiredTime = tokenBean.expiredTime;
        vendor = tokenBean.vendor;
        serverClientTimeGap = tokenBean.serverClientTimeGap;

        // Adopts the caller's record object, so later writes through upRecord change that same
        // instance.
        upRecord = attachUpRecord;

        appId = upRecord.appId;
        shortVersion = upRecord.shortVersion;
        expUid = upRecord.expUid;
        csFilePaths = upRecord.csFilePaths;
        fileNames = upRecord.fileNames;
        csZipFilePath = upRecord.csZipFilePath;
        //1 init upload info
        upTime.type = type;
        upTime.startTime = System.currentTimeMillis();
        upTime.attachSize = upRecord.attachSize;
        upTime.zipAttachSize = upRecord.zipAttachSize;
        upTime.expUid = upRecord.expUid;
        upTime.nextOperation = upRecord.nextOperation;

        // expUid here comes straight from the record and is cut to 16 characters without
        // lowercasing.
        uriPath = "/"+ createShortExpUid(expUid) + "/" + appId + "/" + shortVersion +".zip";
        upTime.appendLog("uriPath: " + uriPath);

        uploadUrl = "https://"+ domain + uriPath;
        customerKey = AttachmentUtil.toBase64String(expUid);
        customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
    }

    /**
     * Builds a NEW bean from the app's own id and version held by ComInfoManager, plus the user's
     * file list. appVersion is hashed by createShortVersion, so the uploaded name never contains
     * the raw version.
     */
    public CrashAttachBean(String recordUid, String csFilePathStr) {
        try {
            id = initId++;
            ComInfoManager comInfo = ComInfoManager.getInstance();
            appId = comInfo.getAppId();
            shortVersion = createShortVersion(comInfo.appVersion);
            this.recordUid = recordUid;
            expUid = create32ExpUid(recordUid);
            // Splits on a literal '|', e.g. "/a/x.log|/a/y" gives two entries. An empty string
            // yields one empty entry.
            userSetFilePaths = csFilePathStr.split("\\|");
            setCsFilePath(userSetFilePaths);
            upTime.expUid = expUid;
            for (String p : userSetFilePaths)
                upTime.appendLog("userSetFilePath contains " + p);
            upTime.type = this.type;
            upTime.startTime = System.currentTimeMillis();

            // Filled before the token and recordUid checks, so an invalid bean still has a
            // populated record describing the planned zip.
            upRecord.appId = appId;
            upRecord.shortVersion = shortVersion;
            upRecord.expUid = expUid;
            upRecord.nextOperation = 0;
            upTime.nextOperation = 0;
            upRecord.timestamp = upTime.startTime;
            upRecord.csFilePaths = csFilePaths;
            upRecord.fileNames = fileNames;
            upRecord.csZipFilePath = csZipFilePath;

            // 检查token信息并设置token信息，以及设置上传目标地址和用户自己的key
            CosTokenBean tokenBean = CrashAttachmentManager.getInstance().getTokenBean();
            if (null == tokenBean) {
                isValid = false;
                upTime.appendLog("token is null");
                ELog.warn("[attach] CrashAttachBean failed: token is null");
                return;
            } else if (!tokenBean.isValid()) {
                isValid = false;
                upTime.appendLog("token invalid");
                ELog.warn("[attach] CrashAttachBean failed: token invalid");
                return;
            }

            // An empty recordUid is rejected only after expUid and the file paths were derived
            // from it. A null recordUid already threw in create32ExpUid and landed in the catch.
            if (Utils.isEmpty(recordUid)) {
                isValid = false;
                upTime.appendLog("recordUid is empty");
                ELog.warn("[attach] CrashAttachBean failed: recordUid is empty");
                return;
            }
            bucket = tokenBean.bucket;
            region = tokenBean.region;
            domain = tokenBean.domain;
            tmpSecretId = tokenBean.tmpSecretId;
            tmpSecretKey = tokenBean.tmpSecretKey;
            sessionToken = tokenBean.sessionToken;
            tokenStartTime = tokenBean.startTime;
            tokenExpiredTime = tokenBean.expiredTime;
            vendor = tokenBean.vendor;
            serverClientTimeGap = tokenBean.serverClientTimeGap;

            uriPath = "/"+ createShortExpUid(expUid) + "/" + appId + "/" + shortVersion +".zip";
            upTime.appendLog("uriPath: " + uriPath);

            uploadUrl = "https://"+ domain + uriPath;
            customerKey = AttachmentUtil.toBase64String(expUid);
            customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
        } catch (Throwable t) {
            ELog.error(t);
            upTime.appendLog(t.getMessage());
            isValid = false;
        }
    }


    /**
     * Same flow as the NEW constructor but typed CRASH, with appId and the version supplied by the
     * caller instead of ComInfoManager. Unlike that constructor it writes no token failures into
     * upTime's log.
     */
    public CrashAttachBean(String appId, String shortVersion, String recordUid, String csFilePathStr) {
        try {
            id = initId++;
            type = CRASH;

            this.appId = appId;
            // The version argument is hashed, so shortVersion here is the 8-character short form,
            // not the given string.
            this.shortVersion = createShortVersion(shortVersion);
            this.recordUid = recordUid;
            expUid = create32ExpUid(recordUid);

            userSetFilePaths = csFilePathStr.split("\\|");
            setCsFilePath(userSetFilePaths);
            upTime.expUid = expUid;
            upTime.type = type;
            upTime.startTime = System.currentTimeMillis();


            // The parameter is stored directly. It equals this.appId, which was assigned from the
            // same argument above.
            upRecord.appId = appId;
            upRecord.shortVersion = this.shortVersion;
            upRecord.expUid = expUid;
            upRecord.nextOperation = 0;
            upTime.nextOperation = 0;
            upRecord.timestamp = upTime.startTime;
            upRecord.csFilePaths = csFilePaths;
            upRecord.fileNames = fileNames;
            upRecord.csZipFilePath = csZipFilePath;

            // 检查token信息并设置token信息，以及设置上传目标地址和用户自己的key
            CosTokenBean tokenBean = CrashAttachmentManager.getInstance().getTokenBean();
            if (null == tokenBean) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: token is null");
                return;
            } else if (!tokenBean.isValid()) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: token invalid");
                return;
            }

            if (Utils.isEmpty(recordUid)) {
                isValid = false;
                ELog.warn("[attach] CrashAttachBean failed: recordUid is empty");
                return;
            }
            bucket = tokenBean.bucket;
            region = tokenBean.region;
            domain = tokenBean.domain;
            tmpSecretId = tokenBean.tmpSecretId;
            tmpSecretKey = tokenBean.tmpSecretKey;
            sessionToken = tokenBean.sessionToken;
            tokenStartTime = tokenBean.startTime;
            tokenExpiredTime = tokenBean.expiredTime;
            vendor = tokenBean.vendor;
            serverClientTimeGap = tokenBean.serverClientTimeGap;

            uriPath = "/"+ createShortExpUid(expUid) + "/" + this.appId + "/" + this.shortVersion +".zip";
            upTime.appendLog("uriPath: " + uriPath);

            uploadUrl = "https://"+ domain + uriPath;
            customerKey = AttachmentUtil.toBase64String(expUid);
            customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(expUid);
        } catch (Throwable t) {
            ELog.error(t);
            isValid = false;
        }
    }

    /**
     * Removes '-' before capping at 32 and lowercasing, e.g. "AB-CD-ef" becomes "abcdef". That
     * keeps the uuid-like uid free of '_' so the cached-name split stays at five fields.
     */
    private String create32ExpUid(String originalExpUid) {
        return Utils.subString(originalExpUid.replace("-", ""), 32).toLowerCase(Locale.ROOT);
    }

    /**
     * Takes the first SHORT_EXP_UID_LEN characters and assumes the caller already lowercased them.
     */
    private String createShortExpUid(String expUid32) {
        return expUid32.substring(0, SHORT_EXP_UID_LEN);
    }

    /**
     * Keeps the first SHORT_VERSION_LEN characters of AttachmentUtil.toMd5String's result,
     * lowercased, giving a fixed 8-character tag regardless of the version string's length.
     */
    private String createShortVersion(String version) {
        version = AttachmentUtil.toMd5String(version);
        return version.substring(0, SHORT_VERSION_LEN).toLowerCase(Locale.ROOT);
    }

    /**
     * Reads expUid, appId and shortVersion, so it must run after they are set. The seconds
     * timestamp keeps zip names from the same expUid distinct across seconds.
     */
    private void setCsFilePath(String[] srcFilePaths) {
        String zipFilePathWithoutSuffix = CrashAttachmentManager.getInstance().getCachedDir() + "/" + com.dravovik.crashkit.CrashKitSettings.getNamePrefix() + "cs_" + System.currentTimeMillis() / 1000 + "_" + expUid + "_" + appId + "_" + shortVersion;
        csZipFilePath = zipFilePathWithoutSuffix + ".zip";
        csFilePaths = new String[srcFilePaths.length];
        fileNames = new String[srcFilePaths.length];

        // Entry i becomes "<base>_i" plus the source extension, e.g. "/sdcard/log/a.txt" at index
        // 0 gives "<base>_0.txt" and fileNames "a.txt".
        for (int i = 0; i < srcFilePaths.length; ++i) {
            int index = srcFilePaths[i].lastIndexOf(".");
            // A dot at index 0, as in ".hidden", counts as no extension, and no dot gives
            // "<base>_i".
            if (index > 0) {
                //keep the files original extension
                String ext = srcFilePaths[i].substring(index + 1);
                ELog.debug("[attach] attachment file extension:[%s]", ext);
                csFilePaths[i] = zipFilePathWithoutSuffix + "_" + i + "." + ext;
            } else {
                csFilePaths[i] = zipFilePathWithoutSuffix + "_" + i;
            }

            int lastSlash = srcFilePaths[i].lastIndexOf("/");
            // A slash at index 0 also counts as none, so "/a.txt" keeps its slash in fileNames,
            // and a name without any slash is used whole.
            if (lastSlash > 0) {
                fileNames[i] = srcFilePaths[i].substring(lastSlash + 1);
            } else {
                fileNames[i] = srcFilePaths[i];
            }
        }

    }

    /**
     * Returns before building the argument list when ELog is disabled. The "appVersion" line
     * prints shortVersion, not the raw version.
     */
    public void print() {
        if (!ELog.isEnable)
            return;
        // secret values are masked so they never reach the log
        ELog.info("[attach] CosTokenBean\n" +
                        "id:[%d]\n" +
                        "type:[%d]\n" +
                        "bucket:[%s]\n" +
                        "region:[%s]\n" +
                        "domain:[%s]\n" +
                        "tmpSecretId:[%s]\n" +
                        "tmpSecretKey:[%s]\n" +
                        "sessionToken:[%s]\n" +
                        "appId:[%s]\n" +
                        "appVersion:[%s]\n" +
                        "csCachedAttachmentPath:[%s]\n" +
                        "expUid:[%s]\n" +
                        "uriPath:[%s]\n" +
                        "customerKey:[%s]\n" +
                        "customerKeyMd5:[%s]\n" +
                        "expUid:[%s]\n",
                id,
                type,
                bucket,
                region,
                domain,
                tmpSecretId,
                tmpSecretKey == null ? null : "***",
                sessionToken == null ? null : "***",
                appId,
                shortVersion,
                csZipFilePath,
                expUid,
                uriPath,
                customerKey == null ? null : "***",
                customerKeyMd5,
                expUid);

    }

}

/*
 * Holds one crash or error report as public fields and moves it through an Android Parcel, the
 * byte form in which CrashHandlerHelper stores reports and reads them back through CREATOR. The
 * constructor and writeToParcel must handle the same fields in the same order. Maps are written by
 * size-prefixed helpers, so null and empty maps stay distinct. Plugin maps keep only their names.
 * compareTo sorts reports by time, and two static helpers test and convert custom error type
 * codes.
 */
package com.dravovik.crashkit.crashreport.crash;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashkit.crashreport.common.info.PlugInBean;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One crash or error report. Types: 0 Java crash, 1 Java caught exception, 2 native crash, 3 ANR,
 * 4 Unity, 5 JS, 6 Lua, 9 OOM, 10 log statics, 11 dump, 12 fd report, 13 jank, 14 stuck, 1000
 * EnterSubMap, 100 + n custom errors. The natural order is by exceptionTime, oldest first.
 */
public class CrashDetailBean implements Parcelable, Comparable<CrashDetailBean> {
    /**
     * Row id in the crash store, -1 while not stored.
     */
    public long _id = -1L;
    /**
     * Starts empty. CrashHandlerHelper.setCrashUuid gives it a random UUID, and that value keys
     * the upload dedup set and the attachment upload.
     */
    public String uuid = "";
    public int type;
    public long exceptionTime;
    public String exceptionType;
    public String exceptionMsg;
    public String exceptionAddr;
    public String exceptionStack;
    public String stackHash;
    public String processName;
    public String threadName;
    public String deviceId;
    public String userId;
    public String crashProductVersion;
    public String crashCountry;
    public String romId;
    public String sysLog;
    public String userSceneTagStr;
    public String crashInfos;
    public String crashInfosReg;
    public String crashInfosMaps;
    public String crashInfosFd;
    /**
     * Starts as "" rather than null, and its write is paired with a read like every other string
     * field.
     */
    public String anrMechanism = "";
    public String nativeRqdVersion;
    public String nativeTombPath;
    public String nativeMinidumpPath;
    public String nativeStackTracePath;
    public String screenShotPath;
    public String errorAttachmentPath;
    public long launchTime;
    public long availRam;
    public long availRom;
    public long availSdcard;
    public long totalRam;
    public long totalRom;
    public long totalSdcard;
    public boolean isFrontProcess;
    public boolean isRetry;
    /**
     * Set by CrashHandlerHelper.getCrashUploadBytes when markUploaded is true, followed by a store
     * of the bean.
     */
    public boolean isUploaded;
    public boolean isMerged;
    /**
     * The merge fields are filled on flush reports built by packMergedReport; mergedTimes is a
     * comma-separated list of millisecond times.
     */
    public int serverSceneTag;
    public int pthreadKeyCount;
    public int mergedCount;
    public String mergedTimes;
    public byte[] userLog;
    public Map<String, String> userKeyValue;
    public Map<String, String> serverKeyValue;
    public Map<String, String> userDatas;
    public Map<String, String> allThreadStacks;
    /**
     * Non-null on a new bean as well as on one read from a parcel.
     */
    public Map<String, String> anrMessages = new HashMap<>();
    /**
     * After a parcel round trip these maps hold the same keys, each mapped to a new PlugInBean.
     */
    public Map<String, PlugInBean> pluginList;
    public Map<String, PlugInBean> soList;

    /**
     * CrashHandlerHelper.loadCrashDetailList passes this to Utils.unmarshall to rebuild stored
     * reports.
     */
    public static final Creator<CrashDetailBean> CREATOR = new Creator<CrashDetailBean>() {
        @Override
        public CrashDetailBean createFromParcel(Parcel in) {
            return new CrashDetailBean(in);
        }

        @Override
        public CrashDetailBean[] newArray(int size) {
            return new CrashDetailBean[size];
        }
    };

    public CrashDetailBean() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CrashDetailBean(Parcel in) {
        // Any change to this order must be made in writeToParcel at the same position; otherwise
        // every later field is read from the wrong bytes.
        _id = in.readLong();
        uuid = in.readString();
        type = in.readInt();
        exceptionTime = in.readLong();
        exceptionType = in.readString();
        exceptionMsg = in.readString();
        exceptionAddr = in.readString();
        exceptionStack = in.readString();
        stackHash = in.readString();
        processName = in.readString();
        threadName = in.readString();
        deviceId = in.readString();
        userId = in.readString();
        crashProductVersion = in.readString();
        crashCountry = in.readString();
        romId = in.readString();
        sysLog = in.readString();
        userSceneTagStr = in.readString();
        crashInfos = in.readString();
        crashInfosReg = in.readString();
        crashInfosMaps = in.readString();
        crashInfosFd = in.readString();
        anrMechanism = in.readString();
        nativeRqdVersion = in.readString();
        nativeTombPath = in.readString();
        nativeMinidumpPath = in.readString();
        nativeStackTracePath = in.readString();
        screenShotPath = in.readString();
        errorAttachmentPath = in.readString();
        launchTime = in.readLong();
        availRam = in.readLong();
        availRom = in.readLong();
        availSdcard = in.readLong();
        totalRam = in.readLong();
        totalRom = in.readLong();
        totalSdcard = in.readLong();
        // Booleans travel as ints, 1 or 0, so any non-zero value reads as true.
        isFrontProcess = in.readInt() != 0;
        isRetry = in.readInt() != 0;
        isUploaded = in.readInt() != 0;
        isMerged = in.readInt() != 0;
        serverSceneTag = in.readInt();
        pthreadKeyCount = in.readInt();
        mergedCount = in.readInt();
        mergedTimes = in.readString();
        // Parcel.createByteArray returns null when a null array was written, so a missing userLog
        // stays null.
        userLog = in.createByteArray();
        userKeyValue = readStringMap(in);
        serverKeyValue = readStringMap(in);
        userDatas = readStringMap(in);
        allThreadStacks = readStringMap(in);
        Map<String, String> anr = readStringMap(in);
        // anrMessages is never null: CrashManager.uploadCrashes reads it directly.
        anrMessages = anr != null ? anr : new HashMap<String, String>();
        pluginList = readPluginMap(in);
        soList = readPluginMap(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same sequence the Parcel constructor reads.
        dest.writeLong(_id);
        dest.writeString(uuid);
        dest.writeInt(type);
        dest.writeLong(exceptionTime);
        dest.writeString(exceptionType);
        dest.writeString(exceptionMsg);
        dest.writeString(exceptionAddr);
        dest.writeString(exceptionStack);
        dest.writeString(stackHash);
        dest.writeString(processName);
        dest.writeString(threadName);
        dest.writeString(deviceId);
        dest.writeString(userId);
        dest.writeString(crashProductVersion);
        dest.writeString(crashCountry);
        dest.writeString(romId);
        dest.writeString(sysLog);
        dest.writeString(userSceneTagStr);
        dest.writeString(crashInfos);
        dest.writeString(crashInfosReg);
        dest.writeString(crashInfosMaps);
        dest.writeString(crashInfosFd);
        dest.writeString(anrMechanism);
        dest.writeString(nativeRqdVersion);
        dest.writeString(nativeTombPath);
        dest.writeString(nativeMinidumpPath);
        dest.writeString(nativeStackTracePath);
        dest.writeString(screenShotPath);
        dest.writeString(errorAttachmentPath);
        dest.writeLong(launchTime);
        dest.writeLong(availRam);
        dest.writeLong(availRom);
        dest.writeLong(availSdcard);
        dest.writeLong(totalRam);
        dest.writeLong(totalRom);
        dest.writeLong(totalSdcard);
        dest.writeInt(isFrontProcess ? 1 : 0);
        dest.writeInt(isRetry ? 1 : 0);
        dest.writeInt(isUploaded ? 1 : 0);
        dest.writeInt(isMerged ? 1 : 0);
        dest.writeInt(serverSceneTag);
        dest.writeInt(pthreadKeyCount);
        dest.writeInt(mergedCount);
        dest.writeString(mergedTimes);
        // Parcel.writeByteArray accepts null and records it so that createByteArray can return
        // null.
        dest.writeByteArray(userLog);
        writeStringMap(dest, userKeyValue);
        writeStringMap(dest, serverKeyValue);
        writeStringMap(dest, userDatas);
        writeStringMap(dest, allThreadStacks);
        writeStringMap(dest, anrMessages);
        writePluginMap(dest, pluginList);
        writePluginMap(dest, soList);
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public int compareTo(CrashDetailBean other) {
        // Any report ranks after a null one.
        if (other == null) {
            return 1;
        }
        // Long.compare avoids overflow: subtracting times of 0 and 3000000000 and casting to int
        // would give the wrong sign.
        return Long.compare(this.exceptionTime, other.exceptionTime);
    }

    /**
     * Custom error types are 100 + n, with n from 1 to MAX_CUSTOM_ERROR_TYPES.
     */
    public static boolean isCustomErrorType(int type) {
        // The lower bound is exclusive, so 100 itself is not custom. If the limit were 5, types
        // 101 to 105 would pass and 106 would not.
        return type > 100 && type <= 100 + CcStrategy.MAX_CUSTOM_ERROR_TYPES.getValue();
    }

    /**
     * For example, type 103 is custom error 3.
     */
    public static int customErrorType2Num(int type) {
        // Does plain arithmetic with no range check, so the result names a custom error only for a
        // type that isCustomErrorType accepts.
        return type - 100;
    }

    /**
     * A map is written as its size (-1 for null) followed by key/value string pairs.
     */
    private static void writeStringMap(Parcel dest, Map<String, String> map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        // An empty map writes 0 and reads back as an empty map, not as null.
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    private static Map<String, String> readStringMap(Parcel in) {
        // A negative size marks a null map.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        // LinkedHashMap keeps the entries in the order they were written.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < size; ++i) {
            // The key is read into its own variable first, so the key read happens before the
            // value read, matching the write order.
            String key = in.readString();
            map.put(key, in.readString());
        }
        return map;
    }

    /**
     * PlugInBean carries no fields, so only the names are kept.
     */
    private static void writePluginMap(Parcel dest, Map<String, PlugInBean> map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        // Only the count and the keys are written; the values are not.
        dest.writeInt(map.size());
        for (String key : map.keySet()) {
            dest.writeString(key);
        }
    }

    private static Map<String, PlugInBean> readPluginMap(Parcel in) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, PlugInBean> map = new LinkedHashMap<>();
        for (int i = 0; i < size; ++i) {
            // Each name gets a new, empty PlugInBean.
            map.put(in.readString(), new PlugInBean());
        }
        return map;
    }
}

/*
 * Gathers the app, device, user and session facts that crash reports carry, and keeps them in one
 * process-wide instance that getCommonInfo builds lazily. The constructor reads package info
 * first, then manifest meta-data, then install and storage state. Device facts are read on first
 * request and cached in fields. User, server and upload key-value maps each have their own lock,
 * and user pairs are mirrored to a native interface when one is attached. Device and version
 * UUIDs, the last user id and buffered memory maps are persisted in SharedPreferences whose names
 * carry the CrashKitSettings prefix.
 */
package com.dravovik.crashkit.crashreport.common.info;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.dravovik.crashkit.crashreport.NativeInterface;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.jni.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class ComInfoManager
{
    /**
     * The order matters: parsePackageInfo sets appVersion before parseManifestMetaDatas, so a
     * CS_APP_VERSION meta-data entry overrides it, and mPackageName must be set before
     * initRootBaseDir uses it in its fallback path.
     */
    private ComInfoManager(Context context)
    {
        isFirstInstallation = false;
        lastApplicationExitInfo = null;
        // Captured once at construction, so getAppLaunchTime reports when this manager was built,
        // not when the process started.
        launchTime = System.currentTimeMillis();
        this.context = Utils.getApplicationContext(context);
        platformId = PLATFORM_ANDROID;
        parsePackageInfo(context);
        mPackageName = AppInfo.getPackageName(context);
        processName = AppInfo.getProcessName(context, android.os.Process.myPid());
        brand = DeviceInfo.getBrand();
        appName = AppInfo.getAppName(context);
        // For example, a release of "13" at API level 33 gives "Android 13,level 33".
        osVersion = "Android " + DeviceInfo.getVersion() + ",level " + DeviceInfo.getApiLevelInt();
        parseManifestMetaDatas(context);
        try
        {
            // A missing database file is taken to mean nothing has run here before, so
            // isFirstInstallation stays false whenever the file exists or the check throws.
            File db = context.getDatabasePath(com.dravovik.crashkit.CrashKitSettings.getNamePrefix() + "crashKit_db");
            if(!db.exists())
            {
                isFirstInstallation = true;
                ELog.debug("App is first time to be installed on the device.");
            }
        }
        catch(Throwable throwable)
        {
            ELog.error(throwable);
        }
        prefs = Utils.getSharedPreferences(com.dravovik.crashkit.CrashKitSettings.getNamePrefix() + "CS_COMMON_VALUES", context);
        mRootBaseDir = initRootBaseDir();
        ELog.debug("com info create end");
    }

    /**
     * Synchronized lazy singleton: the first caller's context builds the instance and later
     * contexts are ignored. If prepareUuid throws, the error is only logged and the instance is
     * still kept and returned, with the UUID fields left at their empty defaults.
     */
    public static synchronized ComInfoManager getCommonInfo(Context context)
    {
        if (sComInfo == null)
        {
            sComInfo = new ComInfoManager(context);
            try
            {
                sComInfo.prepareUuid();
            }
            catch (Exception e)
            {
                CLog.error("prepare uuid exception: " + e);
            }
        }
        return sComInfo;
    }

    /**
     * From API 28 the platform call is used. Below that it reflects into
     * ActivityThread.currentProcessName, and it returns null if reflection fails or gives a
     * non-String. isMainProcess then compares the package name with null and reports false.
     */
    private String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName(
                    "android.app.ActivityThread",
                    false,
                    Application.class.getClassLoader());
            @SuppressLint("DiscouragedPrivateApi")
            Method method = activityThread.getDeclaredMethod(
                    "currentProcessName",
                    (Class<?>[]) null);
            method.setAccessible(true);
            Object result = method.invoke(null, (Object[])null);
            if (result instanceof String) {
                return (String) result;
            }
        } catch (Throwable e) {
            ELog.warn(e.getMessage());
        }
        return null;
    }

    /**
     * Returns null until getCommonInfo has run once; callers must handle that.
     */
    public static synchronized ComInfoManager getInstance()
    {
        return sComInfo;
    }

    /**
     * Reads the static lastUserId, which stays "" until loadLastUserId fills it. A missing
     * instance is only logged, not treated as an error.
     */
    public static String getLastSessionUserId()
    {
        if (sComInfo == null)
        {
            CLog.error("Please init CrashKit first!");
        }
        return lastUserId;
    }

    /**
     * The fallback rebuilds the app_-prefixed path that getDir normally
     * returns.
     */
    private String initRootBaseDir()
    {
        String rootDir;
        try
        {
            rootDir = context.getDir("crashKit", Context.MODE_PRIVATE).getAbsolutePath();
        }
        catch (Throwable e)
        {
            rootDir = "/data/data/" + mPackageName + "/app_crashKit";
        }
        return rootDir;
    }

    /**
     * One try block covers all keys, so a failure stops parsing at that key. For example, a
     * non-numeric CS_APP_BUILD_NO makes parseInt throw, and CS_AREA is then never read.
     * CS_ENABLE_DEBUG accepts "true" in any case, and CS_APPID is also copied into the server
     * key-values as APP_ID.
     */
    private void parseManifestMetaDatas(Context context)
    {
        Map<String, String> metaData = AppInfo.getManifestMetaDatas(context);
        if (metaData == null)
        {
            return;
        }
        try
        {
            disableCrashKitChannels = AppInfo.getDisableCrashKitChannels(metaData);
            String value = metaData.get("CS_APPID");
            if (value != null)
            {
                appId = value;
                putServerKeyValue("APP_ID", appId);
            }
            value = metaData.get("CS_APP_VERSION");
            if (value != null)
            {
                appVersion = value;
            }
            value = metaData.get("CS_APP_CHANNEL");
            if (value != null)
            {
                appChannel = value;
            }
            value = metaData.get("CS_ENABLE_DEBUG");
            if (value != null)
            {
                isDebug = value.equalsIgnoreCase("true");
            }
            value = metaData.get("CS_APP_BUILD_NO");
            if (!TextUtils.isEmpty(value))
            {
                buildNo = Integer.parseInt(value);
            }
            value = metaData.get("CS_AREA");
            if (value != null)
            {
                crashKitArea = value;
            }
        }
        catch (Throwable throwable)
        {
            ELog.error(throwable);
        }
    }

    /**
     * With no package info, appVersion becomes "unknown" and the manifest version fields stay
     * null. Otherwise appVersion joins name and code, so versionName "2.1" with versionCode 30
     * gives "2.1.30".
     */
    private void parsePackageInfo(Context context)
    {
        PackageInfo packageInfo = AppInfo.getPackageInfo(context);
        if (packageInfo == null)
        {
            appVersion = "unknown";
            return;
        }
        try
        {
            manifestVersionName = packageInfo.versionName;
            manifestVersionCode = Integer.toString(packageInfo.versionCode);
            appVersion = manifestVersionName + "." + manifestVersionCode;
        }
        catch (Throwable throwable)
        {
            ELog.error(throwable);
        }
    }

    /**
     * Static, so it works before the instance exists; a null id becomes "10000". The value is only
     * persisted once an instance exists, and the save runs outside USER_ID_LOCK.
     */
    public static void setUserId(String id)
    {
        synchronized (USER_ID_LOCK)
        {
            if (id == null)
            {
                id = "10000";
            }
            userId = "" + id;
        }
        if (sComInfo != null)
        {
            sComInfo.saveUserId();
        }
    }

    /**
     * Each key is sent to the native side with a null value before the Java map is cleared, so
     * both copies end up empty.
     */
    public void clearUserKeyValue()
    {
        synchronized (userKeyValueLock)
        {
            if (nativeInterface != null)
            {
                for (String key : userKeyValue.keySet())
                {
                    nativeInterface.putNativeUserKeyValue(key, null);
                }
            }
            userKeyValue.clear();
        }
    }

    public Set<String> getAllUserKey()
    {
        Set<String> set = null;
        synchronized (userKeyValueLock)
        {
            set = userKeyValue.keySet();
        }
        return set;
    }

    public int getApiLevelInt()
    {
        return DeviceInfo.getApiLevelInt();
    }

    public String getAppId()
    {
        return appId;
    }

    public long getAppLaunchTime()
    {
        return launchTime;
    }

    /**
     * Prefers an id from setDeviceId. While that is still empty it falls back to the UUID chosen
     * in prepareUuid.
     */
    public String getBackendDeviceId()
    {
        if (deviceId != null && deviceId.length() > 0)
        {
            return deviceId;
        }
        else
        {
            return redisKeyUuid;
        }
    }

    /**
     * Returns the plain model string from getDeviceModel, not an encoded form, and only while
     * firstUpload is true. After setFirstUpload(false) it returns "unknown".
     */
    public String getBase64DeviceModel()
    {
        ELog.debug("getBase64DeviceModel " + isFirstUpload());
        if (isFirstUpload())
        {
            return getDeviceModel();
        }
        else
        {
            return "unknown";
        }
    }

    public String getCachedUuid()
    {
        return cachedUuid;
    }

    /**
     * Read from a system property once and cached. The literal "fail" is stored as "", so the
     * failure is not retried.
     */
    public String getCloudDeviceId() {
        if (cloudDeviceId == null) {
            String value = Utils.getSystemProperty("debug.gamematrix.deviceid");
            if ("fail".equals(value)) {
                ELog.error("debug.gamematrix.deviceid get failed");
                cloudDeviceId = "";
            } else {
                cloudDeviceId = value;
            }
        }
        return cloudDeviceId;
    }

    public Map<String, String> getCloudGameInfo() {
        if (cloudGameInfo == null) {
            cloudGameInfo = DeviceInfo.getCloudGameInfo();
        }
        return cloudGameInfo;
    }

    public String getCloudInstance() {
        if (cloudInstance == null) {
            String value = Utils.getSystemProperty("persist.gamematrix.instance");
            if ("fail".equals(value)) {
                ELog.error("persist.gamematrix.instance get failed");
                cloudInstance = "";
            } else {
                cloudInstance = value;
            }
        }
        return cloudInstance;
    }

    /**
     * Returns a copy taken under the lock so callers can iterate without holding it, or null when
     * the map is empty rather than an empty map. The two methods after this follow the same rule.
     */
    public Map<String, String> getCopyOfExtraRequestKeyValue()
    {
        Map<String, String> map;
        synchronized (uploadKeyValueLock)
        {
            if (extraRequestData.size() > 0)
            {
                map = new HashMap<>(extraRequestData);
            }
            else
            {
                map = null;
            }
        }
        return map;
    }

    public Map<String, String> getCopyOfServerKeyValue()
    {
        Map<String, String> map;
        synchronized (serverKeyValueLock)
        {
            if (serverKeyValue.size() > 0)
            {
                map = new HashMap<>(serverKeyValue);
            }
            else
            {
                map = null;
            }
        }
        return map;
    }

    public Map<String, String> getCopyOfUserKeyValue()
    {
        Map<String, String> map;
        synchronized (userKeyValueLock)
        {
            if (userKeyValue.size() > 0)
            {
                map = new HashMap<>(userKeyValue);
            }
            else
            {
                map = null;
            }
        }
        return map;
    }

    public String getCountryName()
    {
        if (countryName == null)
        {
            countryName = DeviceInfo.getCountry();
        }
        return countryName;
    }

    /**
     * The cache is set to "" before reading, so a failed read caches an empty or partial result
     * and is not retried. Every line starting with "Features" is kept with its own newline, which
     * matters on devices that list one such line per core.
     */
    public String getCpuInfoFeatures()
    {
        if (cpuInfoFeatures == null)
        {
            cpuInfoFeatures = "";
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String line;
                while((line = reader.readLine()) != null)
                {
                    if(line.startsWith("Features"))
                    {
                        cpuInfoFeatures += (line + "\n");
                    }
                }
            }
            catch(Throwable e)
            {
                ELog.error(e);
            }
            finally
            {
                try
                {
                    if(reader != null)
                    {
                        reader.close();
                    }
                }
                catch(Throwable e)
                {
                    ELog.error(e);
                }
            }
        }
        return cpuInfoFeatures;
    }

    public String getCpuName()
    {
        if (cpuName == null)
        {
            cpuName = DeviceInfo.getCpuName();
        }
        return cpuName;
    }

    public String getCpuType()
    {
        if (cpuType == null)
        {
            cpuType = DeviceInfo.getCpuAbiNew(context, true);
        }
        return cpuType;
    }

    public String getCurrentVersionUuid()
    {
        return currentVersionUuid;
    }

    /**
     * Returns a copy, or null until setCustomUploadSystemProperties has stored a result.
     */
    public Map<String, String> getCustomUploadSystemProperties()
    {
        synchronized (customUploadSystemPropertiesLock)
        {
            if (customUploadSystemProperties != null)
            {
                return new HashMap<>(customUploadSystemProperties);
            }
        }
        return null;
    }

    /**
     * Returns "" rather than null when no customized id has been set.
     */
    public String getCustomizedSessionId()
    {
        synchronized (sessionIdLock)
        {
            if (customizedSessionId != null)
            {
                return customizedSessionId;
            }
        }
        return "";
    }

    public String getDebugInfo()
    {
        if (debugInfo == null)
        {
            debugInfo = DeviceInfo.getDebugInfo();
        }
        return debugInfo;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getDeviceModel()
    {
        if (deviceModel == null)
        {
            deviceModel = DeviceInfo.getDeviceModel();
        }
        return deviceModel;
    }

    public String getHardwareInfo() {
        if (mHardwareInfo == null) {
            mHardwareInfo = DeviceInfo.getHardwareInfo();
        }
        return mHardwareInfo;
    }

    /**
     * The check runs once and its result is cached, so a file that appears later is not noticed.
     */
    public boolean getHardwareInfoExsist() {
        if (vmHardwareInfoExsist == null) {
            File file = new File("/data/share1/hardware_info.txt");
            if (file.exists() && file.canRead()) {
                vmHardwareInfoExsist = true;
            } else {
                vmHardwareInfoExsist = false;
            }
            ELog.info("vmHardwareInfoExsist: " + vmHardwareInfoExsist);
        }
        return vmHardwareInfoExsist;
    }

    public Boolean getIsRooted()
    {
        if (isRooted == null)
        {
            isRooted = DeviceInfo.isDeviceRooted();
        }
        return isRooted;
    }

    /**
     * Built once and cached; later calls return the same object. On API 30 and up it asks the
     * system for up to 10 exit records of this package and uses the first one whose process name
     * matches this process. If anything throws, the method returns null, but the field already
     * holds the new object, so a later call returns whatever was filled before the failure.
     */
    public synchronized JSONObject getLastApplicationExitInfo()
    {
        JSONObject jsonObject;
        if (lastApplicationExitInfo != null)
        {
            jsonObject = lastApplicationExitInfo;
        }
        else
        {
            try
            {
                lastApplicationExitInfo = new JSONObject();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    ActivityManager activityManager =
                            (ActivityManager) context.getSystemService(
                                    Context.ACTIVITY_SERVICE);
                    ELog.debug("[OOM] packageName:" + mPackageName);
                    List<ApplicationExitInfo> infos =
                            activityManager.getHistoricalProcessExitReasons(mPackageName, 0, 10);
                    if (infos != null && infos.size() > 0)
                    {
                        for (ApplicationExitInfo info : infos)
                        {
                            if (info != null && info.getProcessName().equals(processName))
                            {
                                lastApplicationExitInfo.put("M20", info.getReason());
                                lastApplicationExitInfo.put("M18", info.getStatus());
                                // The platform reports PSS and RSS in kilobytes; shifting left by
                                // 10 multiplies by 1024, so 2048 KB is stored as 2,097,152 bytes.
                                lastApplicationExitInfo.put("M21", info.getPss() << 10);
                                lastApplicationExitInfo.put("M22", info.getRss() << 10);
                                lastApplicationExitInfo.put("M23", info.getTimestamp());
                                lastApplicationExitInfo.put("M37", info.getPid());
                                lastApplicationExitInfo.put("M38", info.getProcessName());
                                lastApplicationExitInfo.put("M39", info.getDescription());
                                lastApplicationExitInfo.put("M40", info.getImportance());
                                lastApplicationExitInfo.put("M41",
                                        "" + Utils.toBase64String(info.getProcessStateSummary()));

                                // readLine drops line breaks and nothing re-adds them, so the
                                // stored trace text is all the lines run together.
                                InputStream traceInputStream = info.getTraceInputStream();
                                if (traceInputStream != null)
                                {
                                    try
                                    {
                                        BufferedReader bufferedReader =
                                                new BufferedReader(new InputStreamReader(traceInputStream));
                                        StringBuilder sb = new StringBuilder();
                                        String line;
                                        while ((line = bufferedReader.readLine()) != null)
                                        {
                                            sb.append(line);
                                        }
                                        lastApplicationExitInfo.put("M32", sb.toString());
                                    }
                                    catch (Throwable e)
                                    {
                                        ELog.error(e);
                                    }
                                    finally
                                    {
                                        try
                                        {
                                            traceInputStream.close();
                                        }
                                        catch (Throwable e)
                                        {
                                            ELog.error(e);
                                        }
                                    }
                                }

                                CrashManager crashManager = CrashManager.getInstance();
                                // The id of the last exit is added only when the previous process
                                // is known to have crashed or hit an ANR.
                                if (crashManager.isLastProcessCrashed() || crashManager.isLastProcessAnr())
                                {
                                    lastApplicationExitInfo.put("M33", crashManager.getLastExitExpuid());
                                }
                                // Only one matching record is recorded; the loop stops at the
                                // first match.
                                break;
                            }

                        }
                    }
                }
                // This runs on every API level, so below API 30 the object can still hold the adb
                // flag read from the native app state JSON.
                if(nativeInterface != null)
                {
                    String appState = nativeInterface.readAppState();
                    if(appState != null && appState.length() > 0)
                    {
                        JSONObject appStateJson = new JSONObject(appState);
                        lastApplicationExitInfo.put("M31", appStateJson.getBoolean("isAdbConnected"));
                    }
                }
                jsonObject = lastApplicationExitInfo;
            }
            catch (Throwable throwable)
            {
                ELog.error(throwable);
                jsonObject = null;
            }
        }

        return jsonObject;
    }

    /**
     * Parses the native "key=value" lines. A line with no "=" or with more than one is dropped:
     * "a=b" is kept, while "a=b=c" splits into three parts and "a=" into one part, because split
     * drops trailing empty strings.
     */
    public Map<String, String> getLastUserKeyValue()
    {
        String kv = nativeInterface.readUserKv();
        if(Utils.isEmpty(kv))
        {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String[] lines = kv.split("\n");
        for(String line : lines)
        {
            String[] split = line.split("=");
            if(split.length == 2)
            {
                map.put(split[0], split[1]);
            }
        }
        return map;
    }

    /**
     * Maps an empty native log to null so callers only check one case.
     */
    public String getLastUserLog()
    {
        String log = nativeInterface.readUserLog();
        if(Utils.isEmpty(log))
        {
            return null;
        }
        return log;
    }

    /**
     * The extras are merged into the nativeSoFiles map itself, and that same map is returned, not
     * a copy.
     */
    public synchronized Map<String, PlugInBean> getNativeSoFiles()
    {
        Map<String, PlugInBean> map = nativeSoFiles;
        if(extraNativeSoFiles != null)
        {
            map.putAll(extraNativeSoFiles);
        }
        return map;
    }

    /**
     * The copy is sized to the source, and null is returned when there are no plugins.
     */
    public synchronized Map<String, PlugInBean> getPluginsCopy()
    {
        Map<String, PlugInBean> map;
        if(plugins != null && plugins.size() > 0)
        {
            map = new HashMap<>(plugins.size());
            map.putAll(plugins);
            return map;
        }
        else
        {
            map = null;
        }
        return map;
    }

    /**
     * The "" + prefix turns a null result into the string "null", which is then cached like any
     * other value. The same holds for getPsRomFingerPrint and getRomId.
     */
    public String getPsRom()
    {
        if (psRom == null)
        {
            psRom = "" + DeviceInfo.getRomLikePerfSight();
        }
        return psRom;
    }

    public String getPsRomFingerPrint()
    {
        if (psRomFingerPrint == null)
        {
            psRomFingerPrint = "" + DeviceInfo.getRomFingerPrintLikePerfSight();
        }
        return psRomFingerPrint;
    }

    public long getPss()
    {
        return pss;
    }

    public String getRedisKeyUuid()
    {
        return redisKeyUuid;
    }

    public String getRomId()
    {
        if (romId == null)
        {
            romId = "" + DeviceInfo.getRomFingerPrint();
            ELog.info("ROM ID: %s", romId);
        }
        return romId;
    }

    public String getRootBaseDir()
    {
        return mRootBaseDir;
    }

    public String getSdkVersion()
    {
        return sdkVersion;
    }

    /**
     * Fills csSdkInfos in two steps: first every name-to-version entry that SDKs saved in the
     * prefixed "CrashKitSdkInfos" preferences, converting each value with toString, then one more
     * version that getnnnSdkVersionByReflect looks up by reflection. A bad entry is logged and
     * skipped without stopping the loop. processSdkVersions must run afterwards to publish the
     * result.
     */
    public void getSdkVersions()
    {
        //first: get all sdks that registered themselves to CrashKit.
        try
        {
            SharedPreferences sp = context.getSharedPreferences(com.dravovik.crashkit.CrashKitSettings.getNamePrefix() + "CrashKitSdkInfos", Context.MODE_PRIVATE);
            Map<String, ?> sdkInfos = sp.getAll();
            if(!sdkInfos.isEmpty())
            {
                for(Map.Entry<String, ?> entry : sdkInfos.entrySet())
                {
                    try
                    {
                        setCsSdkInfo(entry.getKey(), entry.getValue().toString());
                    }
                    catch (Throwable e)
                    {
                        ELog.warn(e);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            ELog.warn(e);
        }
        //second: get another sdk version by reflection
		getnnnSdkVersionByReflect(DeviceInfo.toStringHex("636F6D2E696E746C67616D652E6170692E746F6F6C2E494E544C546F6F6C73"),"getSDKVersion","INTLSDK");
    }

    public int getServerSceneTag()
    {
        return serverSceneTag;
    }

    /**
     * Creates a random UUID the first time it is asked for and returns the same one until
     * recreateSessionId or setSessionUuid replaces it.
     */
    public String getSessionId()
    {
        String id = null;
        synchronized (sessionIdLock)
        {
            if (sessionId == null) {
                recreateSessionId();
            }
            id = sessionId;
        }
        return id;
    }

    /**
     * A value of zero or less counts as not yet read, so a device that reports 0 is asked again on
     * every call. The storage size getters after this use the same rule.
     */
    public long getTotalRam()
    {
        if (totalRam <= 0L)
        {
            totalRam = DeviceInfo.getRamTotalSize();
        }
        return totalRam;
    }

    public long getTotalRom()
    {
        if (totalRom <= 0L)
        {
            totalRom = DeviceInfo.getRomTotalSize();
        }
        return totalRom;
    }

    public long getTotalSdcard()
    {
        if (totalSdcard <= 0L)
        {
            totalSdcard = DeviceInfo.getTotalSdCard();
        }
        return totalSdcard;
    }

    /**
     * An empty key is logged and gives null; otherwise the stored value, or null if absent.
     */
    public String getUserDataValue(String key)
    {
        String value = null;
        if (!Utils.isEmpty(key))
        {
            synchronized (userKeyValueLock)
            {
                value = userKeyValue.get(key);
                return value;
            }
        }
        ELog.warn("key should not be empty %s", "" + key);
        return value;
    }

    public String getUserId()
    {
        synchronized (USER_ID_LOCK)
        {
            return userId;
        }
    }

    public int getUserKeyValueSize()
    {
        synchronized (userKeyValueLock)
        {
            return userKeyValue.size();
        }
    }

    public String getUserSceneTagStr()
    {
        synchronized (userTagLock)
        {
            return userSceneTagStr;
        }
    }

    public String getVmBrand() {
        if (vmBrand == null) {
            vmBrand = DeviceInfo.getVmBrand();
            ELog.info("vmBrand: " + vmBrand);
        }
        return vmBrand;
    }

    public Map<String, String> getVmInfo() {
        if (vmInfo == null) {
            vmInfo = DeviceInfo.getVmInfo();
        }
        return vmInfo;
    }

    public long getVss()
    {
        return vss;
    }

    /**
     * Any null argument makes it return at once. The class needs a constructor with no parameters
     * because newInstance is used. The result is cast to String, so any failure, including a wrong
     * return type, is only logged. A null result is dropped by setCsSdkInfo.
     */
    public void getnnnSdkVersionByReflect(String className, String methodName, String sdkName)
    {
        if(className == null || methodName == null || sdkName == null)
        {
            return;
        }
        try
        {
            Class<?> clazz = Class.forName(className);
            Object object = clazz.newInstance();
            Method method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            Object result = method.invoke(object);
            setCsSdkInfo(sdkName,(String) result);
        }
        catch (Throwable e)
        {
            ELog.warn(e.getMessage());
        }
    }


    /**
     * Detected once per instance and cached in the Boolean field, so the check is not repeated.
     */
    public boolean hasHookFrame() {
        if (hasHookFrame == null) {
            hasHookFrame = DeviceInfo.hasHookFrame(context);
            ELog.info("Does it has hook frame? " + hasHookFrame);
        }
        return this.hasHookFrame;
    }

    public boolean isAppForeground()
    {
        return isAppForeground;
    }

    public synchronized boolean isFirstUpload()
    {
        return firstUpload;
    }

    public boolean isLowMemory()
    {
        return AppInfo.isLowMemory(context);
    }

    public boolean isMainProcess()
    {
        return TextUtils.equals(context.getPackageName(), getCurrentProcessName());
    }

    public boolean isNetworkUploadExtInfo()
    {
        return isNetworkUploadExtInfo;
    }

    /**
     * Not cached: the VPN state is queried again on every call.
     */
    public Boolean isUsingVpn()
    {
        Boolean usingVpn = DeviceInfo.isUsingVpn(context);
        if(usingVpn.booleanValue())
        {
            ELog.info("VPN");
        }
        else
        {
            ELog.info("not VPN");
        }
        return usingVpn;
    }

    public boolean isVmDevice() {
        if (isVmDevice == null) {
            isVmDevice = DeviceInfo.isVmDevice(context);
            ELog.info("Is it a virtual machine? " + isVmDevice);
        }
        return isVmDevice.booleanValue();
    }

    /**
     * Reads the id saved under appId. If saving is enabled and no id has been set yet ("unknown"),
     * the saved one is adopted; setUserId then saves it again. Otherwise the current id overwrites
     * the stored one. A first run with nothing stored adopts "", which from then on no longer
     * counts as "unknown".
     */
    public void loadLastUserId()
    {
        lastUserId = context.getSharedPreferences(com.dravovik.crashkit.CrashKitSettings.getNamePrefix() + "lastUserId", Context.MODE_PRIVATE).getString(appId, "");
        if (useSavedUserId && getUserId().equals("unknown")) {
            setUserId(lastUserId);
        } else {
            saveUserId();
        }
    }

    /**
     * Loads the device id, falling back to the copy cached in preferences. With none, a new UUID
     * is saved and also becomes currentVersionUuid, and cachedUuid stays "". With one, cachedUuid
     * takes it, and currentVersionUuid gets a fresh UUID only when the stored version code differs
     * from the manifest one. For example, stored "41" and manifest "42" triggers the fresh UUID,
     * and an equal code leaves it "". redisKeyUuid always ends up as the device id.
     */
    public void prepareUuid() {
        String uuid = Utils.loadDeviceId();
        if (uuid == null) {
            uuid = Utils.getString(CS_CACHED_UUID, null);
            if (uuid != null) {
                Utils.saveDeviceId(uuid);
            }
        }
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Utils.saveDeviceId(uuid);
            Utils.putString(CS_LAST_APP_VERSION_CODE, manifestVersionCode);
            currentVersionUuid = uuid;
            CLog.info("sdk uuid first install lastAppVersionCode: , currentAppVersionCode: " + manifestVersionCode);
        } else {
            cachedUuid = uuid;
            String lastAppVersionCodeStr = Utils.getString(CS_LAST_APP_VERSION_CODE, "-1");
            if (lastAppVersionCodeStr == null || !lastAppVersionCodeStr.equalsIgnoreCase(manifestVersionCode)) {
                ELog.info("sdk uuid upgrade version lastAppVersionCode: " + lastAppVersionCodeStr + ", currentAppVersionCode: " + manifestVersionCode);
                Utils.putString(CS_LAST_APP_VERSION_CODE, manifestVersionCode);
                currentVersionUuid = UUID.randomUUID().toString();
            } else {
                ELog.info("sdk uuid same version lastAppVersionCode: " + lastAppVersionCodeStr + ", currentAppVersionCode: " + manifestVersionCode);
            }
        }
        redisKeyUuid = uuid;
        CLog.info("sdk uuid deviceId: " + deviceId + "\n" +
                "cachedUuid: " + cachedUuid + "\n" +
                "currentVersionUuid: " + currentVersionUuid + "\n" +
                "redisKeyUuid: " + redisKeyUuid);
    }



    /**
     * Joins every entry as "[name,version] ", so {A=1.0} gives "[A,1.0] ", and publishes it as the
     * CS_SDK_INFO server value. With no entries nothing is published.
     */
    public void processSdkVersions()
    {
        if(!csSdkInfos.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, String> entry : csSdkInfos.entrySet())
            {
                sb.append("[").append(entry.getKey()).append(",").append(entry.getValue()).append("] ");
            }
            ELog.debug("CS_SDK_INFO = %s", sb.toString());
            putServerKeyValue("CS_SDK_INFO", sb.toString());
            return;
        }
        ELog.debug("CS_SDK_INFO is empty");
    }

    /**
     * Empty or null keys and values are rejected with a warning instead of being stored, so the
     * map never holds empty strings. The two put methods after this follow the same rule.
     */
    public void putExtraRequestData(String key, String value)
    {
        if (!Utils.isEmpty(key) && !Utils.isEmpty(value))
        {
            synchronized (uploadKeyValueLock)
            {
                extraRequestData.put(key, value);
            }
        }
        else
        {
            ELog.warn("key&value should not be empty %s %s", "" + key, "" + value);
        }
    }

    public void putServerKeyValue(String key, String value)
    {
        if (!Utils.isEmpty(key) && !Utils.isEmpty(value))
        {
            synchronized (serverKeyValueLock)
            {
                serverKeyValue.put(key, value);
            }
        }
        else
        {
            ELog.warn("server key&value should not be empty %s %s", "" + key, "" + value);
        }
    }

    public void putUserKeyValue(String key, String value)
    {
        if (!Utils.isEmpty(key) && !Utils.isEmpty(value))
        {
            synchronized (userKeyValueLock)
            {
                // Both writes happen under the same lock, so the Java map and the native copy get
                // pairs in the same order.
                userKeyValue.put(key, value);
                if (nativeInterface != null)
                {
                    nativeInterface.putNativeUserKeyValue(key, value);
                }
            }
        }
        else
        {
            ELog.warn("key&value should not be empty %s %s", "" + key, "" + value);
        }
    }

    public void recreateSessionId()
    {
        synchronized (sessionIdLock)
        {
            sessionId = UUID.randomUUID().toString();
        }
    }

    /**
     * Returns the removed value, or null if absent. The native side is told to drop the key even
     * when Java had no entry for it.
     */
    public String removeUserKey(String key)
    {
        String value = null;
        if (Utils.isEmpty(key))
        {
            ELog.warn("key should not be empty %s", "" + key);
            return value;
        }
        synchronized (userKeyValueLock)
        {
            value = userKeyValue.remove(key);
            if (nativeInterface != null)
            {
                nativeInterface.putNativeUserKeyValue(key, null);
            }
            return value;
        }
    }

    /**
     * "unknown" is never persisted. The id is stored under the appId key, and apply writes it
     * asynchronously.
     */
    public void saveUserId()
    {
        if (!userId.equals("unknown"))
        {
            android.content.SharedPreferences.Editor editor =
                    context.getSharedPreferences(com.dravovik.crashkit.CrashKitSettings.getNamePrefix() + "lastUserId", Context.MODE_PRIVATE).edit();
            editor.putString(appId, userId);
            editor.apply();
        }
    }

    /**
     * The flag is also pushed to native code and to OomInfoManager, when each is available, so all
     * three views stay in step.
     */
    public void setAppForeground(boolean isForeground)
    {
        isAppForeground = isForeground;
        if(nativeInterface != null)
        {
            nativeInterface.setNativeIsAppForeground(isForeground);
        }
        OomInfoManager oomInfoManager =  OomInfoManager.getInstance();
        if(oomInfoManager != null)
        {
            oomInfoManager.setAppForegroundLast(isAppForeground);
        }
    }

    /**
     * putServerKeyValue rejects empty values, so a null or empty appId is only logged there and
     * leaves any earlier APP_ID server value in place.
     */
    public void setAppId(String appId)
    {
        this.appId = appId;
        putServerKeyValue("APP_ID", appId);
    }

    /**
     * Runs once per process while the static bufferedMaps is non-empty. Early returns leave it "",
     * so a later call can try again. Only executable mappings whose line contains one of the given
     * names are kept, each prefixed by two spaces. The text after the last space, the mapped path,
     * goes to the native bridge.
     */
    public void setBufferedMaps(String[] elfFileNames)
    {
        if (!bufferedMaps.isEmpty())
        {
            return;
        }
        if (elfFileNames == null || elfFileNames.length == 0)
        {
            bufferedMaps = "";
            return;
        }
        StringBuilder buffer = new StringBuilder();
        File mapsFile = new File("/proc/self/maps");
        if(!mapsFile.exists() || !mapsFile.canRead())
        {
            bufferedMaps = "";
            return;
        }
        final int LINE_LIMIT = 5000;
        int lineCount = 0;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(mapsFile));
            String line;
            while((line = reader.readLine()) != null)
            {
                //skip lines containing '('; they are not counted
                if(line.contains("("))
                {
                    continue;
                }
                //filter executable regions
                if(line.contains("rwx") || line.contains("r-x") || line.contains("--x"))
                {
                    //filter buffered so
                    for(String elfFileName : elfFileNames)
                    {
                        if(line.contains(elfFileName))
                        {
                            buffer.append("  ").append(line).append("\n");
                            //buffer elf info of the mapped file path
                            NativeBridge bridge = NativeBridge.getInstance();
                            if(bridge != null)
                            {
                                // For a line ending in " /data/app/lib/libfoo.so", the substring
                                // after the last space is "/data/app/lib/libfoo.so".
                                bridge.bufferElfInfo(line.substring(line.lastIndexOf(" ")+1));
                            }
                        }
                    }
                }
                lineCount++;
                // Lines skipped for '(' are not counted. Parsing stops after line 5001.
                if(lineCount > LINE_LIMIT)
                {
                    ELog.error("[setBufferedMaps]More than " + LINE_LIMIT + " lines, stop parsing!");
                    break;
                }
            }
        }
        catch(Throwable e)
        {
            ELog.error(e.getMessage());
        }
        finally
        {
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
            }
            catch (Throwable e)
            {
                ELog.error(e.getMessage());
            }
        }
        bufferedMaps = buffer.toString();

        // The result is stored under the appId key so a later launch can read what this process
        // had mapped.
        SharedPreferences.Editor prefsEditor = context
                .getSharedPreferences(com.dravovik.crashkit.CrashKitSettings.getNamePrefix()+"lastBufferedMaps", Context.MODE_PRIVATE)
                .edit();
        prefsEditor.putString(appId, bufferedMaps);
        prefsEditor.apply();
    }

    public void setCountryName(String countryName)
    {
        this.countryName = "" + countryName;
    }

    /**
     * Null names or versions are ignored; a repeated name overwrites the earlier version.
     */
    public void setCsSdkInfo(String name, String version)
    {
        if (name == null || version == null)
        {
            return;
        }
        else
        {
            synchronized (csSdkInfoLock)
            {
                csSdkInfos.put(name, version);
            }
            return;
        }
    }

    /**
     * Takes effect once: after a map has been stored, later calls return at once. Names arrive
     * base64-encoded and are decoded, read through the native bridge, and stored under "base64_"
     * plus the re-encoded name with a base64 value. Names whose value is null are skipped. A
     * missing bridge stores nothing, so a later call can try again.
     */
    public void setCustomUploadSystemProperties(String[] systemPropertyNames)
    {
        if (customUploadSystemProperties != null)
        {
            return;
        }
        if (systemPropertyNames == null || systemPropertyNames.length == 0)
        {
            return;
        }
        NativeBridge nativeBridge = NativeBridge.getInstance();
        if (nativeBridge == null) {
            return;
        }
        Map<String, String> infos = new HashMap<>();
        for (String nameBase64 : systemPropertyNames)
        {
            try
            {
                String name = Utils.fromBase64String(nameBase64);
                if (name != null)
                {
                    String val = nativeBridge.getSystemProperty(name);
                    if (val != null)
                    {
                        infos.put("base64_" + Utils.toBase64String(name), Utils.toBase64String(val));
                    }
                }
            }
            catch (Exception e)
            {
                ELog.error(e);
            }
        }
        synchronized (customUploadSystemPropertiesLock)
        {
            customUploadSystemProperties = infos;
        }
    }

    public void setCustomizedSessionId(String customizedSessionId)
    {
        this.customizedSessionId = customizedSessionId;
    }

    /**
     * Also placed under the "E8" key of the extra request data, bypassing the empty-value check
     * that putExtraRequestData applies.
     */
    public void setDeviceId(String uuid)
    {
        deviceId = uuid;
        synchronized (uploadKeyValueLock)
        {
            extraRequestData.put("E8", uuid);
        }
        CLog.info("sdk uuid setDeviceId: " + uuid + ", cachedUuid: " + cachedUuid + ", currentVersionUuid: " + currentVersionUuid + ", redisKeyUuid: " + redisKeyUuid);
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    /**
     * Synchronized with isFirstUpload, so both sides of the flag share the instance monitor.
     */
    public synchronized void  setFirstUpload(boolean firstUpload)
    {
        this.firstUpload = firstUpload;
    }

    public void setIsRooted(Boolean isRooted)
    {
        this.isRooted = isRooted;
    }

    public void setMatchUuid(String matchUuid)
    {
        this.matchUuid = matchUuid;
    }

    public void setNetworkUploadExtInfo(boolean isNetworkUploadExtInfo)
    {
        this.isNetworkUploadExtInfo = isNetworkUploadExtInfo;
    }

    public void setPss(long pss)
    {
        this.pss = pss;
    }


    /**
     * Logs only when the tag really changes; setting the same value again is silent.
     */
    public void setServerSceneTag(int tag) {
        if (serverSceneTag != tag) {
            int lastTag = serverSceneTag;
            serverSceneTag = tag;
            ELog.info("server scene tag %d changed to tag %d", lastTag, serverSceneTag);
        }
    }

    /**
     * Replaces the id that getSessionId hands out.
     */
    public void setSessionUuid(String id)
    {
        sessionId = id;
    }


    public void setTraceUuid(String traceUuid)
    {
        this.traceUuid = traceUuid;
    }

    /**
     * A null current tag counts as a change, so the first assignment is always logged.
     */
    public void setUserSceneTagStr(String tag)
    {
        synchronized (userTagLock)
        {
            if ((userSceneTagStr == null) || (!userSceneTagStr.equals(tag))) {
                String lastTag = userSceneTagStr;
                userSceneTagStr = tag;
                ELog.info("user scene tag %s changed to tag %s", lastTag, userSceneTagStr);
            }
            return;
        }
    }

    public void setVss(long vss)
    {
        this.vss = vss;
    }

    // PLATFORM_ANDROID = 1;
    public final byte platformId;

    // com.dravovik.crashkit
    public final String sdkId = "com.dravovik.crashkit";

    // 4.3.8.90 version name
    public String sdkVersion = "4.3.8.90";

    // build number from manifest meta-data
    public int buildNo;

    //package name
    public String mPackageName;

    // current process name
    public final String processName;

    /**
     * Left null until first read or setDeviceModel, so getDeviceModel can tell "not read" from a
     * value.
     */
    public String deviceModel = null;

    public final String brand;

    //app name
    public String appName;
    public String osVersion;

    /**
     * An empty string means no backend id has been set, and getBackendDeviceId then uses
     * redisKeyUuid.
     */
    private String deviceId = "";
    public String cloudInstance = null;
    public String cloudDeviceId = null;
    /**
     * Filled only when prepareUuid found an existing device id; stays "" on a first install.
     */
    private String cachedUuid = "";
    /**
     * A fresh UUID for a first install or a changed version code; "" when the version is
     * unchanged.
     */
    private String currentVersionUuid = "";
    /**
     * Always the device id chosen in prepareUuid, whether it was loaded or newly made.
     */
    private String redisKeyUuid = "";

    public long serverTimeGap = 0L;
    public long localTimeGap = 0L;

    /**
     * -1 marks "not read yet"; the getters re-read any value of zero or less.
     */
    private long totalRom = -1L;
    private long totalRam = -1L;
    /**
     * Set only through setPss and setVss; -1 means no one has supplied a value.
     */
    private long pss = -1L;
    private long vss = -1L;
    private long totalSdcard = -1L;
    private String cpuType = null;
    private String cpuName = null;

    // sdk plugins
    private Map<String, PlugInBean> plugins = null;
    private String countryName = null;
    // APP_VERSION
    public String appVersion = null;
    // APP_ID
    private String appId = null;
    // APP_CHANNEL
    public String appChannel = null;

    private Boolean isRooted = null;
    private String romId = null;
    private String psRom = null;
    private String psRomFingerPrint = null;
    public String nativeSoVersion = null;
    public String applicationBits = null;

    // map<name, so bean>
    private Map<String, PlugInBean> nativeSoFiles = null;
    /**
     * Merged into nativeSoFiles by getNativeSoFiles when not null.
     */
    private Map<String, PlugInBean> extraNativeSoFiles = null;

    //channels that disable CrashKit
    public List<String> disableCrashKitChannels = null;

    /**
     * Starts as "" rather than null; only setUserSceneTagStr changes it, under userTagLock.
     */
    private String userSceneTagStr = "";
    /**
     * -1 is the starting value before any server tag is applied.
     */
    private int serverSceneTag = -1;

    // map<key, value>
    private final Map<String, String> userKeyValue = new HashMap<>();
    /**
     * Guarded by uploadKeyValueLock, not by a lock named after this map.
     */
    private final Map<String, String> extraRequestData = new HashMap<>();
    /**
     * Read through getCopyOfServerKeyValue; APP_ID and CS_SDK_INFO are written into it by this
     * class.
     */
    private final Map<String, String> serverKeyValue = new HashMap<>();

    /**
     * Starts true, so the app counts as foreground until setAppForeground says otherwise.
     */
    private boolean isAppForeground = true;
    public String currentPageName = "unknown";
    public long resumeTime = 0L;
    public long pauseTime = 0L;
    public long lastSessionTime = 0L;
    public long intervalOfColdLaunch = 0L;
    public boolean isDebug = false;
    public String manifestVersionName = null;
    public String manifestVersionCode = null;
    public String crashKitArea = "";
    public boolean isDevelopmentDevice = false;
    private String debugInfo = null;

    /**
     * Null until getSessionId creates one.
     */
    private String sessionId;
    private String customizedSessionId;

    /**
     * True when the constructor found no SDK database file.
     */
    public boolean isFirstInstallation;
    public Boolean isVmDevice = null;

    public Boolean hasHookFrame = null;

    public String vmBrand = null;

    public Boolean vmHardwareInfoExsist = null;

    public HashMap<String, String> csSdkInfos = new HashMap<>();

    public List<String> pageTracingList = new ArrayList<>();

    public boolean isRqd = false;

    public NativeInterface nativeInterface = null;

    public String sessionUuid = "";

    public String traceUuid = "";

    public String matchUuid = "";

    public Map<String, String> vmInfo = null;

    /**
     * While true, getBase64DeviceModel returns the real model; it is cleared through
     * setFirstUpload.
     */
    private boolean firstUpload = true;

    private boolean isNetworkUploadExtInfo = false;

    public String mRootBaseDir = "";

    public String strategyStr = "";

    public String mHardwareInfo = null;

    public Map<String, String> cloudGameInfo = null;

    private Map<String, String> customUploadSystemProperties = null;

    private String cpuInfoFeatures = null;

    /**
     * Cache for getLastApplicationExitInfo; null means not built yet.
     */
    private JSONObject lastApplicationExitInfo = null;

    /**
     * Each map, tag or id has its own lock object, so these sections never block one another or
     * the synchronized methods, which lock the instance itself.
     */
    private final Object sessionIdLock = new Object();
    private final Object csSdkInfoLock = new Object();
    private final Object userKeyValueLock = new Object();
    private final Object serverKeyValueLock = new Object();
    private final Object userTagLock = new Object();
    private final Object uploadKeyValueLock = new Object();
    private final Object customUploadSystemPropertiesLock = new Object();

    public final long launchTime;

    private final Context context;

	public boolean isUploadProcess = true;
    /**
     * "unknown" is the marker for "no id set"; loadLastUserId and saveUserId both test for it.
     */
    public static String userId = "unknown";
    /**
     * When true, loadLastUserId may adopt the id saved by an earlier run.
     */
    public static boolean useSavedUserId = true;
    private final static Object USER_ID_LOCK = new Object();
    /**
     * Written only inside the synchronized getCommonInfo.
     */
    private static ComInfoManager sComInfo;
    public static final int DB_PREF_APP_INFO_ID = 556;
    public static final String DB_PREF_APP_CHANNEL = "app_channel";

    public static String gpuRenderer = "";
    public static String gpuVendor = "";
    public static String gpuVersion = "";
    /**
     * Static, so the maps are collected at most once per process; "" means not collected or
     * nothing matched.
     */
    public static String bufferedMaps = "";
    /**
     * Filled by loadLastUserId from the prefixed "lastUserId" preferences.
     */
    public static String lastUserId = "";
    public static String engineLanguage = "";
    public static String engineLocale = "";
    public static String engineBuildConfig = "";
    public static String engineVersion = "";
    public static boolean enableGetPackageInfo = true;

    public static String serverEnv = "";

    /**
     * Opened by the constructor with the name prefix in front of the CS_COMMON_VALUES name.
     */
    public SharedPreferences prefs;
    public static final String CS_SHARED_PREFERENCES = "CS_COMMON_VALUES";
    /**
     * Preference key for the version code seen on the last launch; prepareUuid compares it with
     * the manifest code.
     */
    public static final String CS_LAST_APP_VERSION_CODE = "cs_last_app_version_code";
    /**
     * Preference key of the cached UUID that prepareUuid falls back to when no device id is
     * stored.
     */
    public static final String CS_CACHED_UUID = "cs_cached_uuid_key";

    /**
     * Copied into platformId by the constructor.
     */
    private static final byte PLATFORM_ANDROID = 0x1;
}

/*
 * Builds and parses the protobuf messages the crash reporter exchanges with its upload server.
 * encode2RequestPkg assembles a request from the ComInfoManager and StrategyManager singletons.
 * encode2SendDatas wraps that request in a UniPacket envelope and serializes it, and
 * decode2ResponsePkg pulls the response back out of received bytes. encodeUserInfoPackage and
 * encodeUserInfoLiteList turn lists of UserInfoBean launch records into summary messages, with
 * encodeSummaryInfo handling one bean at a time. encodeCrashAttach turns an attachment file into
 * gzipped bytes. Several methods report invalid input or failure by returning null instead of
 * throwing, so callers must check results for null.
 */
package com.dravovik.crashkit.crashreport.common.upload;

import android.content.Context;

import com.dravovik.crashkit.SdkVersionInfo;
import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.biz.UserInfoBean;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashkit.crashreport.common.info.CsRuntimeInterfaceForGpm;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.info.SightPkg;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyBean;
import com.dravovik.crashkit.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;
import com.dravovik.crashkit.crashreport.crash.CrashManager;
import com.dravovik.crashkit.crashreport.crash.ExtraCrashManager;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;
import com.dravovik.crashkit.protobuf.ByteString;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds no state; every helper is static and reads shared data from the singletons it calls.
 */
public class ProtocolHelper {

    public ProtocolHelper() {
    }

    /**
     * Wraps a request in a UniPacket with fixed encoding, request id, servant and function names,
     * then serializes it. The argument is typed Object but is cast to RequestPkg inside the try,
     * so a wrong type or any build failure is logged and yields null.
     */
    public static byte[] encode2SendDatas(Object sendDatas) {
        try {
            SightPkg.UniPacket uniPacket = SightPkg.UniPacket.newBuilder().setEncodeName("utf-8").setIRequestId(1).setSServantName("RqdServer").setSFuncName("sync").setRequest((SightPkg.RequestPkg) sendDatas).build();
            ELog.info("encode2SendDatas successful");
            return uniPacket.toByteArray();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * Null input skips parsing and returns null; bytes that fail to parse as a UniPacket are
     * logged and also give null, so a null result does not tell these cases apart.
     */
    public static SightPkg.ResponsePkg decode2ResponsePkg(byte[] response, StrategyBean strategyBean, boolean isOnly) {
        if (response != null) {
            try {
                SightPkg.UniPacket uniPacket = SightPkg.UniPacket.parseFrom(response);
                SightPkg.ResponsePkg responsePkg = uniPacket.getResponse();
                if (responsePkg != null) {
                    ELog.info(responsePkg.toString());
                }
                return responsePkg;
            } catch (Throwable e) {
                ELog.error(e);
            }
        }
        return null;
    }

    /**
     * Copies app, device, session, strategy and time-zone data into a new RequestPkg, and copies
     * cmd and the body bytes in as given. Returns null when either singleton is missing, or when
     * any step inside the outer try throws, because requestPkg is only assigned by the final build
     * call.
     */
    public static SightPkg.RequestPkg encode2RequestPkg(Context context, int cmd, byte[] sBuffer) {
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        StrategyBean strategyBean = StrategyManager.getInstance().getStrategy();
        if (comInfoManager != null && strategyBean != null) {
            SightPkg.RequestPkg requestPkg = null;
            try {
                SightPkg.RequestPkg.Builder databuilder = SightPkg.RequestPkg.newBuilder();
                databuilder.setPlatformId(comInfoManager.platformId);
                // Appending "" turns a null value into the text "null", so these string setters
                // never receive null; a missing session id, for example, is sent as "null".
                databuilder.setProdId(comInfoManager.getAppId() + "");
                databuilder.setBundleId(comInfoManager.mPackageName + "");
                databuilder.setVersion(comInfoManager.appVersion + "");
                databuilder.setChannel(comInfoManager.appChannel + "");
                databuilder.setSdkVer(comInfoManager.sdkVersion + "");
                databuilder.setCmd(cmd);
                // A null body becomes an empty array, so copyFrom always gets an array and the
                // request carries an empty buffer rather than failing.
                if (sBuffer == null) {
                    sBuffer = "".getBytes();
                }

                databuilder.setSBuffer(ByteString.copyFrom(sBuffer));
                databuilder.setModel(comInfoManager.getBase64DeviceModel() + "");
                databuilder.setOsVer(comInfoManager.osVersion + "");
                databuilder.clearReserved();
                databuilder.setSessionId(comInfoManager.getSessionId() + "");
                databuilder.setStrategylastUpdateTime(strategyBean.strategyLastUpdateTime);
                databuilder.setDeviceId(comInfoManager.getDeviceId() + "");
                databuilder.setUserSetDeviceId(comInfoManager.getDeviceId());
                databuilder.setCachedUuid(comInfoManager.getCachedUuid());
                databuilder.setCurrentVersionUuid(comInfoManager.getCurrentVersionUuid());
                databuilder.setApn(DeviceInfo.getNetWorkType(context) + "");
                databuilder.setUploadTime(System.currentTimeMillis());
                databuilder.setAndroidId(comInfoManager.getDeviceId() + "");
                databuilder.setNetworkType(DeviceInfo.getNetWorkType(context) + "");
                databuilder.setSdkId("com.dravovik.crashkit");
                databuilder.setServerEnv(ComInfoManager.serverEnv + "");
                // The abbreviation is taken without daylight saving, and the ID falls back to ""
                // if null, so both string fields are always set.
                databuilder.setTimeZoneAbbreviation(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                String timeZoneName = TimeZone.getDefault().getID();
                if (timeZoneName == null) {
                    timeZoneName = "";
                }

                databuilder.setTimeZoneName(timeZoneName);
                // Raw offset excludes daylight saving and is converted from milliseconds to
                // seconds, e.g. 3600000 for UTC+1 becomes 3600.
                databuilder.setTimeZoneSeconds(TimeZone.getDefault().getRawOffset() / 1000);
                databuilder.putReserved("A26", comInfoManager.getRomId() + "");
                databuilder.putReserved("A57", comInfoManager.getPsRom() + "");
                databuilder.putReserved("A58", comInfoManager.getPsRomFingerPrint() + "");
                databuilder.putReserved("F09", comInfoManager.manifestVersionCode + "");
                databuilder.putReserved("A62", comInfoManager.isVmDevice() + "");
                databuilder.putReserved("A66", comInfoManager.getVmBrand() + "");
                // Entries from this map are copied under their own keys. A later putReserved with
                // the same key replaces the earlier value, so maps written further down win on any
                // clash. This map is used without a null check, so a null map throws, and the
                // outer catch then returns null.
                Map<String, String> info = comInfoManager.getVmInfo();
                Iterator<Map.Entry<String, String>> infoIterator = info.entrySet().iterator();

                Map.Entry<String, String> entry;
                while (infoIterator.hasNext()) {
                    entry = infoIterator.next();
                    databuilder.putReserved(entry.getKey(), entry.getValue());
                }

                databuilder.putReserved("A67", comInfoManager.getHardwareInfoExsist() + "");
                // Cloud game entries are merged the same way, also without a null check.
                info = comInfoManager.getCloudGameInfo();
                infoIterator = info.entrySet().iterator();

                while (infoIterator.hasNext()) {
                    entry = infoIterator.next();
                    databuilder.putReserved(entry.getKey(), entry.getValue());
                }

                databuilder.putReserved("A63", comInfoManager.hasHookFrame() + "");
                databuilder.putReserved("F11", comInfoManager.isFirstInstallation + "");
                databuilder.putReserved("F12", comInfoManager.isDevelopmentDevice + "");
                databuilder.putReserved("D3", comInfoManager.appName + "");
                // Each registered SDK version becomes one reserved entry keyed by its versionKey.
                // Entries with a null key or null version are skipped rather than sent as "null".
                List<SdkVersionInfo> versionInfos = CrashKitSettings.versionInfos;
                if (versionInfos != null) {
                    Iterator<SdkVersionInfo> versionIterator = versionInfos.iterator();

                    while (versionIterator.hasNext()) {
                        SdkVersionInfo versionInfo = versionIterator.next();
                        if (versionInfo.versionKey != null && versionInfo.version != null) {
                            databuilder.putReserved(versionInfo.versionKey + "", versionInfo.version + "");
                        }
                    }
                }

                databuilder.putReserved("E9", comInfoManager.getCloudInstance() + "");
                databuilder.putReserved("E10", comInfoManager.getCloudDeviceId() + "");
                databuilder.putReserved("G15", Utils.getString("G15", "") + "");
                databuilder.putReserved("sessionUUID", CsRuntimeInterfaceForGpm.getInstance().getSessionUuid() + "");
                databuilder.putReserved("traceUUID", CsRuntimeInterfaceForGpm.getInstance().getTraceUuid() + "");
                databuilder.putReserved("matchUUID", CsRuntimeInterfaceForGpm.getInstance().getMatchUuid() + "");
                databuilder.putReserved("hardware", comInfoManager.getHardwareInfo() + "");
                // Custom system properties are copied only when the map is non-null, and their
                // keys and values are passed through without string conversion.
                Map<String, String> customs = comInfoManager.getCustomUploadSystemProperties();
                Iterator<Map.Entry<String, String>> entryIterator;
                Map.Entry<String, String> entry2;
                if (customs != null) {
                    entryIterator = customs.entrySet().iterator();

                    while (entryIterator.hasNext()) {
                        entry2 = entryIterator.next();
                        databuilder.putReserved(entry2.getKey(), entry2.getValue());
                    }
                }

                // The flag is sent as the string form of its current value.
                databuilder.putReserved("ENABLE_STACKTRACE_LOCAL_PARSE", String.valueOf(CcStrategy.ENABLE_STACKTRACE_LOCAL_PARSE.getValue()));

                // This inner try means a failure while reading the cloud strategy, the Harmony
                // version or the network class only loses the entries not yet written in this
                // block. The rest of the request is still built.
                try {
                    String cloudStrategy = "";
                    // getCloudStrategy is read twice. When it returns null, the entry is sent as
                    // an empty string rather than "null".
                    if (null != StrategyManager.getInstance().getCloudStrategy()) {
                        cloudStrategy = StrategyManager.getInstance().getCloudStrategy();
                        ELog.debug("cloudStrategy is %s", cloudStrategy);
                    }

                    databuilder.putReserved("STRATEGY_INFOS", cloudStrategy + "");
                    databuilder.putReserved("HarmonyVersion", DeviceInfo.getHarmonyOsVersion() + "");
                    databuilder.putReserved("NetworkClass", DeviceInfo.getNetWorkClass(context) + "");
                } catch (Throwable e) {
                    ELog.error(e);
                }

                // D4 comes from stored settings and defaults to "0" when nothing is stored.
                databuilder.putReserved("D4", Utils.getString("D4", "0"));
                // Extra request keys are added near the end, so they replace any same-named entry
                // written above. Both key and value are stringified, so nulls become "null".
                Map<String, String> requestExtraKeyMap = comInfoManager.getCopyOfExtraRequestKeyValue();
                if (requestExtraKeyMap != null) {
                    entryIterator = requestExtraKeyMap.entrySet().iterator();

                    while (entryIterator.hasNext()) {
                        entry2 = entryIterator.next();
                        databuilder.putReserved(entry2.getKey() + "", entry2.getValue() + "");
                    }
                }

                databuilder.putReserved("A65", comInfoManager.applicationBits + "");
                // The il2cpp UUID is included only while this strategy flag is on; otherwise the
                // key is absent, not empty.
                if (CcStrategy.UPLOAD_IL2CPP_UUID.getValue()) {
                    databuilder.putReserved("il2cppUUID", ExtraCrashManager.getil2cppUuid() + "");
                }

                // Nothing is returned from a partly filled builder: if anything above throws, this
                // line is skipped and null is returned.
                requestPkg = databuilder.build();
            } catch (Throwable e) {
                ELog.error(e);
            }

            return requestPkg;
        } else {
            ELog.error("Can not create request pkg for parameters is invalid.");
            return null;
        }
    }

    /**
     * Returns bytes only when the path is non-empty and the file exists and is readable; every
     * other case gives null. A null bean throws, because its field is read before any check.
     */
    public static byte[] encodeCrashAttach(CrashAttachBean bean) {
        if (bean.csZipFilePath != null && !bean.csZipFilePath.isEmpty()) {
            File zipFile = new File(bean.csZipFilePath);
            return zipFile.exists() && zipFile.canRead() ? Utils.gzipFileAndCacheToBytes(zipFile, bean) : null;
        } else {
            return null;
        }
    }

    /**
     * Converts one launch record into a SummaryInfo. A null bean gives null, which
     * encodeUserInfoPackage skips.
     */
    public static SightPkg.SummaryInfo encodeSummaryInfo(UserInfoBean bean, ComInfoManager comInfo) {
        if (bean == null) {
            return null;
        } else {
            SightPkg.SummaryInfo.Builder build = SightPkg.SummaryInfo.newBuilder().setStartTime(bean.recordTime);
            String lastSessionId = bean.lastSessionId;
            // Null strings for session id, process name and user name are replaced with "", so
            // these fields are always set.
            if (lastSessionId == null) {
                lastSessionId = "";
            }

            build = build.setSessionId(lastSessionId);
            String processName = bean.processName;
            if (processName == null) {
                processName = "";
            }

            build = build.setProceName(processName);
            String userName = bean.userName;
            if (userName == null) {
                userName = "";
            }

            // coldStart is an int flag: only 1 maps to true, and 0 or any other value maps to
            // false.
            build = build.setUserId(userName).setColdStart(bean.coldStart == 1);
            build.setStartType(bean.type);
            build.clearValueMap();
            // userSceneTagStr must be non-null here, since isEmpty is called on it directly; an
            // empty tag leaves C06 out.
            if (!bean.userSceneTagStr.isEmpty()) {
                build.putValueMap("C06", bean.userSceneTagStr + "");
            }

            // A negative server scene tag means none, e.g. -1 adds no C02 entry, while 0 is still
            // sent.
            if (bean.serverSceneTag >= 0L) {
                build.putValueMap("C02", bean.serverSceneTag + "");
            }

            // User key-values are namespaced with a C03_ prefix, e.g. key "level" becomes
            // "C03_level"; server key-values below use C04_ the same way. Empty or null maps add
            // nothing.
            if (bean.userKeyValue != null && bean.userKeyValue.size() > 0) {
                Iterator<Map.Entry<String, String>> userIterator = bean.userKeyValue.entrySet().iterator();

                while (userIterator.hasNext()) {
                    Map.Entry<String, String> entry = userIterator.next();
                    build.putValueMap("C03_" + entry.getKey(), entry.getValue() + "");
                }
            }

            if (bean.serverKeyValue != null && bean.serverKeyValue.size() > 0) {
                Iterator<Map.Entry<String, String>> serverIterator = bean.serverKeyValue.entrySet().iterator();

                while (serverIterator.hasNext()) {
                    Map.Entry<String, String> entry = serverIterator.next();
                    build.putValueMap("C04_" + entry.getKey(), entry.getValue() + "");
                }
            }

            // The value is inverted: a front process sends "false" and a background process sends
            // "true".
            build.putValueMap("A36", !bean.isFrontProcess + "");
            build.putValueMap("F02", bean.resumeTime + "");
            build.putValueMap("F03", bean.pauseTime + "");
            // F04 uses the raw field, so a null last session id appears here as "null", while the
            // session id field above got "".
            build.putValueMap("F04", bean.lastSessionId + "");
            build.putValueMap("F05", bean.lastSessionTime + "");
            build.putValueMap("F06", bean.currentActivityName + "");
            build.putValueMap("F10", bean.intervalOfColdLaunch + "");
            build.putValueMap("F12", bean.launchTime + "");
            SightPkg.SummaryInfo info = build.build();
            ELog.debug("summary type %d vm:%d", info.getStartType(), info.getValueMapCount());
            return info;
        }
    }

    /**
     * Builds one lite package per bean. Device, CPU, OS and ROM fields come from ComInfoManager
     * and are identical across entries, while type, times, session, user, scene, version, launch
     * time and server environment come from each bean. A missing ComInfoManager gives null, a null
     * list throws, and an empty list gives an empty message.
     */
    public static SightPkg.UserInfoLiteList encodeUserInfoLiteList(List<UserInfoBean> liteBeans) {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo == null) {
            return null;
        } else {
            SightPkg.UserInfoLiteList.Builder liteListBuilder = SightPkg.UserInfoLiteList.newBuilder();
            Iterator<UserInfoBean> beanIterator = liteBeans.iterator();

            while (beanIterator.hasNext()) {
                UserInfoBean bean = beanIterator.next();
                SightPkg.UserInfoPackageLite.Builder liteBuilder = SightPkg.UserInfoPackageLite.newBuilder();
                liteBuilder.setType(bean.type);
                liteBuilder.setStartTime(bean.recordTime);
                liteBuilder.setAppId(comInfo.getAppId() + "");
                liteBuilder.setSessionId(bean.lastSessionId + "");
                // Device id is chosen in fallback order: the device id if non-empty, else the
                // cached UUID, else the current-version UUID. For example, "" and "abc" give
                // "abc". The first two getters must not return null, since isEmpty is called on
                // them.
                if (!comInfo.getDeviceId().isEmpty()) {
                    liteBuilder.setDeviceId(comInfo.getDeviceId() + "");
                } else if (!comInfo.getCachedUuid().isEmpty()) {
                    liteBuilder.setDeviceId(comInfo.getCachedUuid() + "");
                } else {
                    liteBuilder.setDeviceId(comInfo.getCurrentVersionUuid() + "");
                }

                liteBuilder.setUserId(bean.userName + "");
                liteBuilder.setSceneId(bean.userSceneTagStr + "");
                liteBuilder.setAppVersion(bean.verName + "");
                liteBuilder.setCpuType(comInfo.getCpuType() + "");
                liteBuilder.setOsVersion(comInfo.osVersion + "");
                liteBuilder.setRom(comInfo.getRomId() + "");
                liteBuilder.setModel(comInfo.deviceModel + "");
                liteBuilder.setPlatformId(comInfo.platformId);
                liteBuilder.setLaunchTime(bean.launchTime);
                liteBuilder.setServerEnv(bean.serverEnv);
                liteBuilder.setCpuName(comInfo.getCpuName());
                liteBuilder.setSdkVersion(comInfo.getSdkVersion());
                ELog.error(liteBuilder + "");
                liteListBuilder.addList(liteBuilder);
            }

            return liteListBuilder.build();
        }
    }

    /**
     * Returns null for a null or empty list, a missing ComInfoManager, or a type other than 1 or
     * 2. Otherwise it returns one package holding a SummaryInfo per non-null bean plus device-wide
     * values shared by all of them.
     */
    public static SightPkg.UserInfoPackage encodeUserInfoPackage(List<UserInfoBean> beanList, int type) {
        if (beanList != null && beanList.size() != 0) {
            ComInfoManager comInfo = ComInfoManager.getInstance();
            if (comInfo == null) {
                return null;
            } else {
                // Called before any field is read from comInfo.
                comInfo.processSdkVersions();
                SightPkg.UserInfoPackage.Builder build = SightPkg.UserInfoPackage.newBuilder();
                build.setProceName(comInfo.processName);
                build.setDeviceId(comInfo.getDeviceId());
                ArrayList<SightPkg.SummaryInfo> infos = new ArrayList<>();
                Iterator<UserInfoBean> beanIterator = beanList.iterator();

                while (beanIterator.hasNext()) {
                    UserInfoBean bean = beanIterator.next();
                    // Only null beans yield a null summary, so they are dropped instead of
                    // stopping the loop.
                    SightPkg.SummaryInfo info = encodeSummaryInfo(bean, comInfo);
                    if (info != null) {
                        infos.add(info);
                    }
                }

                build.addAllList(infos);
                // Stored attachment upload times travel with every package. The returned list must
                // be non-null, because its size is logged.
                List<SightPkg.AttachUpTime> attachUpTimes = CrashAttachmentManager.getInstance().loadAttachUpTimes();
                build.addAllUpTimeList(attachUpTimes);
                ELog.debug("[attach] upload [%d] upTimes", attachUpTimes.size());
                build.putValueMap("A7", comInfo.brand + "");
                build.putValueMap("A6", comInfo.getCpuName() + "");
                build.putValueMap("A5", comInfo.getCpuType() + "");
                build.putValueMap("A2", comInfo.getTotalRom() + "");
                build.putValueMap("A1", comInfo.getTotalRam() + "");
                build.putValueMap("A24", comInfo.osVersion + "");
                build.putValueMap("A17", comInfo.getTotalSdcard() + "");
                build.putValueMap("A15", comInfo.getCountryName() + "");
                build.putValueMap("A13", comInfo.getIsRooted() + "");
                build.putValueMap("pss", comInfo.getPss() + "");
                build.putValueMap("vss", comInfo.getVss() + "");
                build.putValueMap("F08", comInfo.manifestVersionName + "");
                build.putValueMap("F09", comInfo.manifestVersionCode + "");
                // The last exit info must be non-null here, since toString is called on it
                // directly; a null value throws out of this method.
                build.putValueMap("F11", ComInfoManager.getInstance().getLastApplicationExitInfo().toString() + "");
                build.putValueMap("G08", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                String timeZoneName = TimeZone.getDefault().getID();
                if (timeZoneName == null) {
                    timeZoneName = "";
                }

                build.putValueMap("G09", timeZoneName + "");
                // Offset is in seconds and excludes daylight saving, e.g. -18000000 ms becomes
                // "-18000".
                build.putValueMap("G10", TimeZone.getDefault().getRawOffset() / 1000 + "");
                build.putValueMap("G11", ComInfoManager.serverEnv + "");
                // The debug flag is sent as "1" or "0" rather than "true" or "false".
                build.putValueMap("G12", (ComInfoManager.getInstance().isDebug ? 1 : 0) + "");
                build.putValueMap("G13", CrashManager.MAX_CRASH_LOG_LENGTH + "");
                build.putValueMap("G14", CrashAttachmentManager.getInstance().getCloudControlAttachSize() + "");
                build.putValueMap("G15", CrashAttachmentManager.getInstance().getCloudControlZipAttachSize() + "");
                build.putValueMap("engine_version", ComInfoManager.engineVersion + "");
                build.putValueMap("engine_build_config", ComInfoManager.engineBuildConfig + "");
                build.putValueMap("engine_language", ComInfoManager.engineLanguage + "");
                build.putValueMap("engine_locale", ComInfoManager.engineLocale + "");
                build.putValueMap("gpu_version", ComInfoManager.gpuVersion + "");
                build.putValueMap("gpu_vendor", ComInfoManager.gpuVendor + "");
                build.putValueMap("gpu_renderer", ComInfoManager.gpuRenderer + "");
                build.putValueMap("vpn", comInfo.isUsingVpn() + "");
                // Process-wide server key-values use the same C04_ prefix as the per-launch ones
                // in encodeSummaryInfo, but they are stored in the package's own value map.
                Map<String, String> data = comInfo.getCopyOfServerKeyValue();
                if (data != null && data.size() > 0) {
                    Iterator<Map.Entry<String, String>> dataIterator = data.entrySet().iterator();

                    while (dataIterator.hasNext()) {
                        Map.Entry<String, String> entry = dataIterator.next();
                        build.putValueMap("C04_" + entry.getKey(), entry.getValue() + "");
                    }
                }

                // The type is checked only after the builder is filled, so an unknown type
                // discards all that work and returns null. Valid types are copied unchanged.
                switch (type) {
                    case 1:
                        build.setType(1);
                        break;
                    case 2:
                        build.setType(2);
                        break;
                    default:
                        ELog.error("unknown up type %d ", type);
                        return null;
                }

                return build.build();
            }
        } else {
            return null;
        }
    }

    public static byte[] encodeJceStruct(Object object) {
        return null;
    }

    public static <T> T decode2JceStruct(byte[] response, Class<T> clsJceType) {
        return null;
    }
}

/*
 * Keeps a ring of process memory snapshots and turns it into a JSON array. Native readings of RSS,
 * VSS, available RAM and available swap go into the shared S_MEM_STAT through
 * getInstantMemStatInByte, and setOsTrimLevel writes the trim level there too. addMemStat copies
 * those cached values, along with device and user info, into one slot of a caller-owned list.
 * toJson writes the whole list into the static stringBuilder. setNativeInterface must be called
 * before any native read, and stringBuilder must be assigned before toJson.
 */
package com.dravovik.crashkit.crashreport.common.utils;

import com.dravovik.crashkit.crashreport.NativeInterface;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.CsRuntimeInterfaceForGpm;

import java.util.List;

public class MemStatMgr {

    /**
     * Holds only the latest readings, which addMemStat copies into list entries; it is never
     * itself part of a list.
     */
    private static final MemStat S_MEM_STAT = new MemStat();
    private static NativeInterface sNativeInterface;

    /**
     * Each instance is one timed sample, and every field starts at -1 or "" until it is written.
     */
    public static class MemStat {
        /**
         * Static, so a single value is shared by all samples and is written only once, into the
         * first JSON entry.
         */
        static int mForegroundAppMinFreeMem = -1;
        static long mTotalRamInBytes = -1;
        static long mTotalSwapInBytes = -1;

        String deviceId = "";
        String model = "";
        String osVersion = "";
        String cpuType = "";
        String cpuName = "";
        String userId = "";
        String userSceneTag = "";

        long launchTime = -1;

        long currentTimestamp = -1;
        long sCachedVssInBytes = -1;
        long sCachedRssInBytes = -1;
        long sCachedTotalAvailableRamInBytes = -1;
        long sCachedTotalAvailableSwapInBytes = -1;
        int sOsTrimLevel = -1;
    }

    public static void setNativeInterface(NativeInterface nativeInterface) {
        sNativeInterface = nativeInterface;
    }

    public static void setForegroundAppMinFreeMem(int foregroundAppMinFreeMem) {
        MemStat.mForegroundAppMinFreeMem = foregroundAppMinFreeMem;
    }

    public static void initTotalMemAndSwap() {
        // Queries native only while either total is still -1. A failed or malformed read leaves
        // both at -1, so the next call tries again.
        if (MemStat.mTotalRamInBytes == -1 || MemStat.mTotalSwapInBytes == -1) {
            try {
                long[] totalRamAndSwap = sNativeInterface.getTotalMemAndSwapFromNative();
                if (totalRamAndSwap != null && totalRamAndSwap.length == 2) {
                    // Shifting left by 10 multiplies by 1024, so a reading of 4 becomes 4096.
                    MemStat.mTotalRamInBytes = totalRamAndSwap[0] << 10;
                    MemStat.mTotalSwapInBytes = totalRamAndSwap[1] << 10;
                }
            } catch (Throwable e) {
                CLog.error("getTotalMemAndSwapFromNative error");
                CLog.error(e);
            }
        }
    }

    public static void addMemStat(List<MemStat> memInfoList, long currentTimestamp) {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        // Picks the slot by the timestamp modulo the list size and overwrites whatever sample was
        // there; for example, timestamp 1005 with 10 slots gives slot 5. An empty list makes the
        // modulo throw ArithmeticException.
        int index = (int) (currentTimestamp % memInfoList.size());
        MemStat memStat = memInfoList.get(index);
        // A null slot is skipped and nothing is recorded.
        if (memStat != null) {
            // Without a ComInfoManager the slot keeps the common fields from its earlier sample.
            if (comInfo != null) {
                memStat.deviceId = comInfo.getDeviceId();
                memStat.cpuType = comInfo.getCpuType();
                memStat.cpuName = comInfo.getCpuName();
                memStat.userId = comInfo.getUserId();
                memStat.userSceneTag = comInfo.getUserSceneTagStr();
                memStat.launchTime = comInfo.getAppLaunchTime();
            }

            // The stored time comes from the clock at copy time, not from the timestamp used to
            // choose the slot.
            memStat.currentTimestamp = System.currentTimeMillis();
            memStat.sCachedVssInBytes = S_MEM_STAT.sCachedVssInBytes;
            memStat.sCachedRssInBytes = S_MEM_STAT.sCachedRssInBytes;
            memStat.sCachedTotalAvailableRamInBytes = S_MEM_STAT.sCachedTotalAvailableRamInBytes;
            memStat.sCachedTotalAvailableSwapInBytes = S_MEM_STAT.sCachedTotalAvailableSwapInBytes;
            memStat.sOsTrimLevel = S_MEM_STAT.sOsTrimLevel;
        }
    }

    /**
     * Synchronized so that two refreshes cannot interleave their writes to the shared snapshot.
     */
    public static synchronized void getInstantMemStatInByte() {
        // rss & vss
        long[] rssAndVssInBytes = sNativeInterface.getRssVssFromNative();
        // A missing or wrongly sized result resets both values to -1, so a stale reading is never
        // reported as current.
        if (rssAndVssInBytes == null || rssAndVssInBytes.length != 2) {
            S_MEM_STAT.sCachedRssInBytes = -1;
            S_MEM_STAT.sCachedVssInBytes = -1;
        } else {
            // RSS and VSS are stored as returned, with no scaling, unlike the available values
            // below.
            S_MEM_STAT.sCachedRssInBytes = rssAndVssInBytes[0];
            S_MEM_STAT.sCachedVssInBytes = rssAndVssInBytes[1];
        }

        // available mem & swap
        long[] availableMemAndSwap = sNativeInterface.getAvailableMemAndSwapFromNative();
        if (availableMemAndSwap == null || availableMemAndSwap.length != 2) {
            S_MEM_STAT.sCachedTotalAvailableRamInBytes = -1;
            S_MEM_STAT.sCachedTotalAvailableSwapInBytes = -1;
        } else {
            S_MEM_STAT.sCachedTotalAvailableRamInBytes = availableMemAndSwap[0] << 10;
            S_MEM_STAT.sCachedTotalAvailableSwapInBytes = availableMemAndSwap[1] << 10;
        }
    }

    public static void setOsTrimLevel(int osTrimLevel) {
        S_MEM_STAT.sOsTrimLevel = osTrimLevel;
    }

    /**
     * Shared output buffer for toJson and toJsonString. toJson clears it before each use, so the
     * string it returns is the only lasting result.
     */
    public static StringBuilder stringBuilder;

    public static String toJson(List<MemStat> memInfoList) {
        // Clears any output left by an earlier call.
        stringBuilder.setLength(0);
        stringBuilder.append("[");
        try {
            boolean isFirst = true;
            for (MemStat memStat : memInfoList) {
                // Writes the separator before every entry except the first, so the array never
                // ends up with a stray comma.
                if (!isFirst) {
                    stringBuilder.append(",");
                }
                toJsonString(memStat, isFirst);
                isFirst = false;
            }
        } catch (Exception e) {
            ELog.error("memInfoList toJson error");
            ELog.error(e);
        }

        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    // The first entry also carries the common device, session and total memory info
    private static void toJsonString(MemStat memInfo, boolean isFirst) {
        stringBuilder.append("{");
        try {
            stringBuilder.append("\"M09\":").append(memInfo.currentTimestamp).append(",");
            stringBuilder.append("\"M13\":").append(memInfo.sOsTrimLevel).append(",");
            stringBuilder.append("\"M16\":").append(memInfo.sCachedVssInBytes).append(",");
            stringBuilder.append("\"M24\":").append(memInfo.sCachedRssInBytes).append(",");
            stringBuilder.append("\"M17\":").append(memInfo.sCachedTotalAvailableRamInBytes).append(",");
            stringBuilder.append("\"M29\":").append(memInfo.sCachedTotalAvailableSwapInBytes);
            // Only the first entry continues past M29. Each common field ends with a comma, and
            // the totals that follow close the object cleanly, so comInfo being null still gives
            // valid separators.
            if (isFirst) {
                stringBuilder.append(",");
                ComInfoManager comInfo = ComInfoManager.getInstance();
                if (comInfo != null) {
                    stringBuilder.append("\"M25\":\"").append(comInfo.getSdkVersion()).append("\",");
                    stringBuilder.append("\"M00\":\"").append(comInfo.appVersion).append("\",");
                    stringBuilder.append("\"M01\":\"").append(comInfo.getDeviceId()).append("\",");
                    stringBuilder.append("\"M04\":\"").append(comInfo.getCpuType()).append("\",");
                    stringBuilder.append("\"M05\":\"").append(comInfo.getCpuName()).append("\",");
                    stringBuilder.append("\"M06\":\"").append(comInfo.getUserId()).append("\",");
                    stringBuilder.append("\"M07\":\"").append(comInfo.getUserSceneTagStr()).append("\",");
                    stringBuilder.append("\"M08\":").append(comInfo.getAppLaunchTime()).append(",");
                    List<String> pageTracingList = comInfo.pageTracingList;
                    if (pageTracingList != null && !pageTracingList.isEmpty()) {
                        StringBuilder pageTracingStringBuilder = new StringBuilder();
                        int size = pageTracingList.size();
                        // Keeps only the last ten page entries, joined without a separator; with
                        // 15 entries, indices 5 to 14 are written.
                        for (int i = Math.max(0, size - 10); i < size; i++) {
                            pageTracingStringBuilder.append(pageTracingList.get(i));
                        }
                        stringBuilder.append("\"M19\":\"").append(pageTracingStringBuilder).append("\",");
                    }
                    stringBuilder.append("\"M26\":\"").append(comInfo.getSessionId()).append("\",");
                    stringBuilder.append("\"M27\":\"").append(comInfo.getCustomizedSessionId()).append("\",");
                }

                stringBuilder.append("\"M14\":").append(MemStat.mTotalRamInBytes).append(",");
                stringBuilder.append("\"M28\":").append(MemStat.mTotalSwapInBytes).append(",");
                stringBuilder.append("\"M30\":").append(MemStat.mForegroundAppMinFreeMem);

                // profiler uuids
                CsRuntimeInterfaceForGpm profilerInterface = CsRuntimeInterfaceForGpm.getInstance();
                // The profiler fields carry a leading comma, since M30 has no trailing one.
                if (profilerInterface != null) {
                    stringBuilder.append(",");
                    stringBuilder.append("\"M10\":").append("\"").append(profilerInterface.getMatchUuid()).append("\",");
                    stringBuilder.append("\"M11\":").append("\"").append(profilerInterface.getSessionUuid()).append("\",");
                    stringBuilder.append("\"M12\":").append("\"").append(profilerInterface.getTraceUuid()).append("\"");
                }
            }
        } catch (Exception e) {
            ELog.error("MemStatMgr toJson error");
            ELog.error(e);
        }
        stringBuilder.append("}");
    }
}

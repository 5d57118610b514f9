package com.dravovik.crashkit.crashreport.common.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dravovik.crashkit.crashreport.common.utils.ELog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facts about the host app, read from the PackageManager and ActivityManager.
 */
public class AppInfo {

    /**
     * Meta-data key holding the comma-separated channels for which the SDK stays off.
     */
    private static final String CS_DISABLE_CHANNELS = "CS_DISABLE_CHANNELS";

    /**
     * A null context yields null rather than an exception; the other getters here catch Throwable
     * instead.
     */
    public static String getPackageName(Context context) {
        if (context == null) {
            return null;
        }
        return context.getPackageName();
    }

    /**
     * The name of process pid: from the running app processes, else from /proc/pid/cmdline, else
     * "unknown".
     */
    public static String getProcessName(Context context, int pid) {
        // Any failure here, a null list, or no entry for pid falls through to /proc; a null
        // context ends up there too.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && info.processName != null) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        // readLine stops only at a newline, so the whole NUL-separated cmdline arrives as one
        // line.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            String line = reader.readLine();
            if (line != null) {
                // cmdline is NUL-separated; the first part is the process name.
                String name = line.split("\0")[0].trim();
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        // Never returns null: "unknown" when both sources fail or give only an empty name.
        return "unknown";
    }

    /**
     * The application label, or null when it can't be read.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            CharSequence label = pm.getApplicationLabel(ai);
            return label == null ? null : label.toString();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * This package's PackageInfo, or null when it can't be read.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * The application's manifest meta-data as strings, or null when there is none.
     */
    public static Map<String, String> getManifestMetaDatas(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // An empty bundle is treated like a missing one, so callers get null and never an
            // empty map.
            if (metaData == null || metaData.isEmpty()) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            for (String key : metaData.keySet()) {
                Object value = metaData.get(key);
                // Null values are dropped; others go through String.valueOf, so an int meta-data
                // value 5 becomes "5".
                if (value != null) {
                    map.put(key, String.valueOf(value));
                }
            }
            return map;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * The CS_DISABLE_CHANNELS value split on ",", each entry trimmed and empty ones dropped; an
     * empty list when absent.
     */
    public static List<String> getDisableCrashKitChannels(Map<String, String> metaData) {
        List<String> channels = new ArrayList<>();
        if (metaData == null) {
            return channels;
        }
        String value = metaData.get(CS_DISABLE_CHANNELS);
        if (value == null) {
            return channels;
        }
        // For example, " a, ,b," gives ["a", "b"]. Duplicates are kept in order.
        for (String channel : value.split(",")) {
            String trimmed = channel.trim();
            if (!trimmed.isEmpty()) {
                channels.add(trimmed);
            }
        }
        return channels;
    }

    /**
     * ActivityManager.MemoryInfo.lowMemory; false when it can't be read.
     */
    public static boolean isLowMemory(Context context) {
        // Shares DeviceInfo's reading, so both classes report the same flag.
        return DeviceInfo.lowMemory(context);
    }
}

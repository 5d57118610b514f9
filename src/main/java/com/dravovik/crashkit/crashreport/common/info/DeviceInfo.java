package com.dravovik.crashkit.crashreport.common.info;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Facts about the device, read from Build, /proc, StatFs and the system services. Each getter
 * returns the empty or unknown value (-1 for sizes) when the data can't be read.
 */
public class DeviceInfo {

    private static final String UNKNOWN = "unknown";

    /**
     * su binaries whose presence marks a rooted device.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    /**
     * Build.HARDWARE / Build.PRODUCT markers of emulators, each with the emulator's name.
     */
    private static final String[][] VM_MARKERS = {
            {"goldfish", "android_emulator"}, {"ranchu", "android_emulator"},
            {"sdk_gphone", "android_emulator"}, {"vbox86", "genymotion"}
    };

    /**
     * Files only emulators have.
     */
    private static final String[] VM_FILES = {
            "/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so",
            "/system/bin/qemu-props"
    };

    /**
     * Markers of hook frameworks in /proc/self/maps.
     */
    private static final String[] HOOK_MAPS_MARKERS = {"XposedBridge", "frida", "substrate", "libriru"};

    public static int getApiLevelInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getHardwareInfo() {
        return Build.HARDWARE;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getRomFingerPrint() {
        return Build.FINGERPRINT;
    }

    /**
     * The ROM's display build label.
     */
    public static String getRomLikePerfSight() {
        return Build.DISPLAY;
    }

    /**
     * The fingerprint rebuilt from its parts: brand/product/device:release/id/incremental:type/tags.
     */
    public static String getRomFingerPrintLikePerfSight() {
        return Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + ":" + Build.VERSION.RELEASE
                + "/" + Build.ID + "/" + Build.VERSION.INCREMENTAL + ":" + Build.TYPE + "/" + Build.TAGS;
    }

    /**
     * The HarmonyOS version, "" when the system is not HarmonyOS.
     */
    public static String getHarmonyOsVersion() {
        String version = Utils.getSystemProperty("hw_sc.build.platform.version");
        // Only "fail" is mapped to ""; any other result is returned unchanged.
        return "fail".equals(version) ? "" : version;
    }

    /**
     * Build type and tags and whether a debugger is attached, e.g. "user,release-keys,debugger=false".
     */
    public static String getDebugInfo() {
        return Build.TYPE + "," + Build.TAGS + ",debugger=" + Debug.isDebuggerConnected();
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, else its "model name" line, else "unknown".
     */
    public static String getCpuName() {
        // A "model name" line is only remembered: "Hardware" wins wherever it appears, and only
        // the first model name is kept.
        String modelName = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without a colon, such as blank separators, are skipped.
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                if (key.equals("Hardware")) {
                    return line.substring(colon + 1).trim();
                }
                if (modelName == null && key.equals("model name")) {
                    modelName = line.substring(colon + 1).trim();
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return modelName != null ? modelName : UNKNOWN;
    }

    /**
     * With processAbi, the ABI this process runs under (the first 64-bit ABI in a 64-bit process,
     * else the first 32-bit one); otherwise the device's preferred ABI.
     */
    public static String getCpuAbiNew(Context context, boolean processAbi) {
        String[] abis = Build.SUPPORTED_ABIS;
        if (processAbi) {
            try {
                // Process.is64Bit needs API 23. On older systems the error is caught and abis
                // stays SUPPORTED_ABIS.
                abis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
            } catch (Throwable e) {
                ELog.error(e);
            }
        }
        // An empty per-bitness list falls back to the preferred list, so a value is still
        // returned.
        if (abis == null || abis.length == 0) {
            abis = Build.SUPPORTED_ABIS;
        }
        return abis != null && abis.length > 0 ? abis[0] : UNKNOWN;
    }

    public static boolean is64bitSupported() {
        return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * MemTotal of /proc/meminfo in bytes, -1 when unreadable.
     */
    public static long getRamTotalSize() {
        return readMemInfoBytes("MemTotal");
    }

    /**
     * MemAvailable of /proc/meminfo in bytes, -1 when unreadable.
     */
    public static long getRamAvailSize() {
        return readMemInfoBytes("MemAvailable");
    }

    /**
     * Total bytes of the data partition, -1 when unreadable.
     */
    public static long getRomTotalSize() {
        return statFsBytes(Environment.getDataDirectory(), true);
    }

    public static long getRomAvailSize() {
        return statFsBytes(Environment.getDataDirectory(), false);
    }

    /**
     * Total bytes of the mounted external storage, -1 when none is mounted.
     */
    public static long getTotalSdCard() {
        // StatFs is reached only for mounted storage; every other state returns -1.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1L;
        }
        return statFsBytes(Environment.getExternalStorageDirectory(), true);
    }

    public static long getFreeSdCard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1L;
        }
        return statFsBytes(Environment.getExternalStorageDirectory(), false);
    }

    /**
     * ActivityManager.MemoryInfo.lowMemory; false when it can't be read.
     */
    public static boolean lowMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.lowMemory;
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    /**
     * "WIFI", the mobile generation ("2G", "3G", "4G", "5G", or "MOBILE" for an unknown subtype),
     * the type name of any other network, or null when no network is connected.
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        if (info == null) {
            return null;
        }
        // The result is never null once connected. Types other than Wi-Fi and mobile, such as
        // ethernet, get their type name.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return mobileGeneration(info.getSubtype());
        }
        return info.getTypeName();
    }

    /**
     * "WIFI", the mobile subtype name (e.g. "LTE", "NR"), the type name of any other network, or
     * null when no network is connected.
     */
    public static String getNetWorkClass(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        if (info == null) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subtype = info.getSubtypeName();
            return subtype == null || subtype.isEmpty() ? "MOBILE" : subtype;
        }
        return info.getTypeName();
    }

    /**
     * True when the active network carries the VPN transport.
     */
    public static Boolean isUsingVpn(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            // No active network reports false. This method never returns null despite the Boolean
            // type.
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable e) {
            ELog.error(e);
            return false;
        }
    }

    /**
     * True when an su binary is present.
     */
    public static Boolean isDeviceRooted() {
        // Only file existence is checked; the first path found is logged and ends the search.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                ELog.info("su found: %s", path);
                return true;
            }
        }
        return false;
    }

    /**
     * True when Build names an emulator or an emulator-only file exists.
     */
    public static Boolean isVmDevice(Context context) {
        // The Build checks come before the file checks; either one alone marks an emulator.
        if (findVmBrand() != null || Build.FINGERPRINT.startsWith("generic")) {
            return true;
        }
        for (String path : VM_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The emulator's name when Build names one, else "unknown".
     */
    public static String getVmBrand() {
        String brand = findVmBrand();
        return brand != null ? brand : UNKNOWN;
    }

    /**
     * The emulator's system properties (those with "qemu" in their name), empty when none.
     */
    public static Map<String, String> getVmInfo() {
        return readSystemProperties("qemu");
    }

    /**
     * The cloud-game system properties (those with "gamematrix" in their name), empty when none.
     */
    public static Map<String, String> getCloudGameInfo() {
        return readSystemProperties("gamematrix");
    }

    /**
     * True when a hook framework is loaded: its class can be found or its library is mapped.
     */
    public static boolean hasHookFrame(Context context) {
        try {
            // Any Throwable, such as ClassNotFoundException, means the class was not found, so the
            // maps scan still runs.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (Throwable e) {
            // not loaded
        }
        // This is a substring match on each mapping line, so any mapped path containing a marker
        // counts. The first hit returns.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (String marker : HOOK_MAPS_MARKERS) {
                    if (line.contains(marker)) {
                        ELog.info("hook frame found: %s", line);
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return false;
    }

    /**
     * Returns its argument unchanged; nothing is decoded.
     */
    public static String toStringHex(String s) {
        return s;
    }

    private static String findVmBrand() {
        // Lowercased with Locale.US so matching does not depend on the device locale. Joining both
        // fields lets one contains() check both, and the first marker in table order wins.
        String hardware = (Build.HARDWARE + "," + Build.PRODUCT).toLowerCase(Locale.US);
        for (String[] marker : VM_MARKERS) {
            if (hardware.contains(marker[0])) {
                return marker[1];
            }
        }
        return null;
    }

    private static String mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, which is cellular over Wi-Fi, is reported as "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                // NETWORK_TYPE_UNKNOWN and any subtype not listed land here.
                return "MOBILE";
        }
    }

    private static NetworkInfo getConnectedNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info : null;
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }

    /**
     * The value of a /proc/meminfo line (kB) in bytes, -1 when missing.
     */
    private static long readMemInfoBytes(String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The colon in the prefix keeps a name from matching longer names that start with
                // it.
                if (line.startsWith(name + ":")) {
                    String kb = line.substring(name.length() + 1).replace("kB", "").trim();
                    // Converts kB to bytes. For example, "MemTotal: 3891208 kB" gives 3891208 <<
                    // 10 = 3984596992. A missing line, such as MemAvailable on older kernels,
                    // gives -1.
                    return Long.parseLong(kb) << 10;
                }
            }
        } catch (Throwable e) {
            ELog.error(e);
        }
        return -1L;
    }

    private static long statFsBytes(File dir, boolean total) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Available bytes exclude blocks reserved from apps, so they can be less than free
            // bytes.
            return total ? stat.getTotalBytes() : stat.getAvailableBytes();
        } catch (Throwable e) {
            ELog.error(e);
            return -1L;
        }
    }

    /**
     * "getprop" lines "[name]: [value]" whose name contains filter, as name -> value. Empty when
     * getprop can't run.
     */
    private static Map<String, String> readSystemProperties(String filter) {
        Map<String, String> props = new HashMap<>();
        Process process = null;
        try {
            // getprop with no arguments lists every property, one per line, such as
            // "[ro.kernel.qemu]: [1]".
            process = Runtime.getRuntime().exec(new String[]{"getprop"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int sep = line.indexOf("]: [");
                    // Lines that do not fit "[name]: [value]", such as continuation lines of
                    // multi-line values, are skipped.
                    if (line.startsWith("[") && line.endsWith("]") && sep > 0) {
                        String name = line.substring(1, sep);
                        if (name.contains(filter)) {
                            // sep + 4 skips "]: [", and length() - 1 drops the closing "]". So
                            // "[a.qemu]: [1]" maps "a.qemu" to "1".
                            props.put(name, line.substring(sep + 4, line.length() - 1));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // A failure is only warned. Properties read before it stay in the returned map.
            ELog.warn("getprop failed: %s", e.toString());
        } finally {
            if (process != null) {
                // Destroyed in finally, so the getprop process is ended even when reading throws.
                process.destroy();
            }
        }
        return props;
    }
}

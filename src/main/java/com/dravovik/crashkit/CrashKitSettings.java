package com.dravovik.crashkit;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK-wide switches: the name prefix, the no-merge switch and the extra SDK versions.
 */
public class CrashKitSettings {
    /** While set, errors are never merged. */
    public static boolean noMerge = false;

    /** Extra SDK versions sent in every request; may stay empty. */
    public static List<SdkVersionInfo> versionInfos = new ArrayList<SdkVersionInfo>();

    /**
     * Prefix of the SDK's database, preference, cache and trace file names. It must hold no '_',
     * because cached attachment names are split on it.
     */
    public static String getNamePrefix() {
        // Whatever this returns is joined straight in front of the name. For example, a prefix "x"
        // gives the database "xcrashKit_db".
        return "";
    }
}

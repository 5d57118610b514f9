package com.dravovik.crashkit;

/**
 * One extra SDK version sent with every request.
 */
public class SdkVersionInfo {
    /**
     * Both fields are public and may be null. Nothing here fills them.
     */
    public String versionKey;
    public String version;
}

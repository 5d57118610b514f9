package com.dravovik.crashkit;

import java.util.Map;

/**
 * The settings an app passes to the start.
 */
public class CrashKitStrategy {
    /** The crash server URL, e.g. "http://127.0.0.1:PORT/upload". */
    private String serverUrl;
    /** The app's crash callback; may stay null. */
    private CrashHandleCallback crashHandleCallback;

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * The URL is stored as given, null included. Nothing here checks it.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public CrashHandleCallback getCrashHandleCallback() {
        return crashHandleCallback;
    }

    /**
     * CrashReport.initCrashReport reads the callback only once, during init. Setting it after that
     * call does not reach CrashManager.
     */
    public void setCrashHandleCallback(CrashHandleCallback crashHandleCallback) {
        this.crashHandleCallback = crashHandleCallback;
    }

    /**
     * The app's crash callback. It receives the crash type, name, message and stack, and returns
     * extra key/values that go into the report's userDatas (null for none).
     */
    public interface CrashHandleCallback {
        Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack);
    }
}

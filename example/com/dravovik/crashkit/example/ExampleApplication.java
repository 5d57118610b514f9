package com.dravovik.crashkit.example;

import android.app.Application;

import com.dravovik.crashkit.CrashKitStrategy;
import com.dravovik.crashkit.crashreport.CrashReport;

/**
 * An app that integrates the SDK: it starts it once, when the process starts. The crash server's
 * URL is a setting (the system property crashkit.example.server).
 */
public class ExampleApplication extends Application {
    public static final String APP_ID = "example-app";

    @Override
    public void onCreate() {
        super.onCreate();
        CrashKitStrategy strategy = new CrashKitStrategy();
        // The property is read only here, when the app starts. If it is unset, the URL stays null,
        // because setServerUrl stores whatever it is given.
        strategy.setServerUrl(System.getProperty("crashkit.example.server"));
        CrashReport.initCrashReport(this, APP_ID, false, strategy);
    }
}

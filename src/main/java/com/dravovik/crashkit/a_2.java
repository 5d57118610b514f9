package com.dravovik.crashkit;

/**
 * One extra SDK version sent with every request.
 */
public class a_2 {
    public String versionKey;
    public String version;
}

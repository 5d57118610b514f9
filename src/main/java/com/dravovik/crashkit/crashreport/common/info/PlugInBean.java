package com.dravovik.crashkit.crashreport.common.info;

/**
 * One plugin or native library known to the SDK (the values of ComInfoManager's plugin and so
 * maps). Nothing reads its members yet.
 */
public class PlugInBean {
}

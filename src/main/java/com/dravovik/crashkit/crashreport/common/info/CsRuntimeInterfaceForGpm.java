/*
 * Holds three identifiers that an external SDK sets and reads. All access goes through one lazily
 * created instance and is synchronized on it. Each setter ignores null or empty input, so a value
 * once set can be replaced but never cleared.
 */
package com.dravovik.crashkit.crashreport.common.info;

// CrashService提供给外部GPM SDK的接口
public class CsRuntimeInterfaceForGpm {
    private static CsRuntimeInterfaceForGpm instance = null;
    /**
     * Each id starts empty and stays empty until its setter gets a non-empty value.
     */
    private String sessionUuid = "";
    private String traceUuid = "";
    private String matchUuid = "";

    public static synchronized CsRuntimeInterfaceForGpm getInstance() {
        if (instance == null) {
            instance = new CsRuntimeInterfaceForGpm();
        }
        return instance;
    }

    /**
     * 外部修改matchUuid
     * @param matchUuid 指定有效的matchUuid, 空白值或无效不处理
     */
    public synchronized void setMatchUuid(String matchUuid) {
        if (matchUuid != null && matchUuid.length() > 0) {
            this.matchUuid = matchUuid;
        }
    }

    /**
     * 外部修改sessionUuid
     * @param sessionUuid 指定有效的sessionUuid, 空白值或无效不处理
     */
    public synchronized void setSessionUuid(String sessionUuid) {
        if (sessionUuid != null && sessionUuid.length() > 0) {
            this.sessionUuid = sessionUuid;
        }
    }

    /**
     * 外部修改traceUuid
     * @param traceUuid 指定有效的traceUuid, 空白值或无效不处理
     */
    public synchronized void setTraceUuid(String traceUuid) {
        if (traceUuid != null && traceUuid.length() > 0) {
            this.traceUuid = traceUuid;
        }
    }

    public synchronized String getMatchUuid() {
        return matchUuid;
    }

    public synchronized String getSessionUuid() {
        return sessionUuid;
    }

    public synchronized String getTraceUuid() {
        return traceUuid;
    }
}

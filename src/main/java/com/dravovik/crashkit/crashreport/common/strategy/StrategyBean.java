/*
 * Plain holder of the server URL and last strategy update time.
 */
package com.dravovik.crashkit.crashreport.common.strategy;

/**
 * 当前策略：上报地址（启动时给定）与最近一次策略更新时间（随每个请求上报）
 */
public class StrategyBean {
    public long strategyLastUpdateTime;
    public String serverUrl;
}

/*
 * Mutable record for one locally stored entry: an integer type code from the constants below, a
 * timestamp, a label, a raw byte payload, and the recording process and thread.
 */
package com.dravovik.crashkit.crashreport.common.db;

public class LocalRecordBean {

    public static final int TYPE_CRASHED = 1;
    public static final int TYPE_STRATEGY = 2;
    public static final int TYPE_NETCONSUME = 3;

    /**
     * Two further values, 4 and 5, that the type field can hold.
     */
    public static final int TYPE_ANR_CRASH = 4;
    public static final int TYPE_BLOCK_CRASH = 5;

    public long _id;

    /**
     * 1- crashreports /2-strategy /3-NetConsume
     */
    public int type;
    public long recordTime;
    public String label;

    public byte[] datas;

    /**
     * 进程
     */
    public String recordProcess;

    public String recordThread;
}

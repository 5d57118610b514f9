/*
 * Contract for compressing byte arrays, where unZip reverses zip and either may throw.
 */
package com.dravovik.crashkit.crashreport.common.utils.compress;

public interface CompressInterface {
    byte[] unZip(byte[] data) throws Exception;

    byte[] zip(byte[] data) throws Exception;
}

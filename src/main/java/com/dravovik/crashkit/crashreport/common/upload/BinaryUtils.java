package com.dravovik.crashkit.crashreport.common.upload;

/**
 * Byte helpers for request signing.
 */
public class BinaryUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Lower-case hex of the bytes. */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The masks drop sign extension, so a negative byte such as (byte) 0xA5 gives "a5".
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}

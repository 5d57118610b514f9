/*
 * Picks a compression strategy by a numeric code: 1 returns a new ZipCompress, 2 a new
 * GZipCompress.
 */
package com.dravovik.crashkit.crashreport.common.utils.compress;

public class CompressFactory {
    private static GZipCompress gzip = null;
    private static ZipCompress zip = null;

    public CompressFactory() {
    }

    public static CompressInterface getCompress(int compressWay) {
        if(compressWay == 1) {
            return getZipCompress();
        } else {
            if(compressWay == 2) {
                return getGZipCompress();
            }

            // Any code other than 1 or 2 yields null, so callers must check the result before use.
            return null;
        }
    }

    public static CompressInterface getGZipCompress() {
        return new GZipCompress();
    }

    public static CompressInterface getZipCompress() {
        return new ZipCompress();
    }
}

/*
 * Compresses and decompresses whole byte arrays in memory in GZIP format, with no file or network
 * I/O.
 */
package com.dravovik.crashkit.crashreport.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipCompress implements CompressInterface {
    public GZipCompress() {
    }

    public byte[] unZip(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream gzis = new GZIPInputStream(bais);
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int num;
        // Reads decompressed data in 1024-byte chunks until read returns -1, so output of any size
        // builds up in baos.
        while ((num = gzis.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, num);
        }

        byte[] exdata = baos.toByteArray();
        baos.flush();
        baos.close();
        gzis.close();
        bais.close();
        return exdata;
    }

    public byte[] zip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        // The GZIP stream is finished and closed before toByteArray, so the deflated data and
        // trailer are already in bos when it is copied.
        gzip.finish();
        gzip.close();
        byte[] ret = bos.toByteArray();
        bos.close();
        return ret;
    }
}

/*
 * Wraps a byte array as a one-entry ZIP archive in memory and reads such archives back.
 */
package com.dravovik.crashkit.crashreport.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipCompress implements CompressInterface {
    public ZipCompress() {
    }

    public byte[] unZip(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry ze = null;
        byte[] buf = null;
        ByteArrayOutputStream baos = null;
        byte[] exdata = null;

        // Every entry is read in turn, but each one replaces exdata, so the result is the last
        // entry's bytes; an archive with no entries returns null.
        while ((ze = zis.getNextEntry()) != null) {
            buf = new byte[1024];
            baos = new ByteArrayOutputStream();

            int num;
            // A -1 here marks the end of the current entry, not of the whole archive, so the outer
            // loop moves on to the next entry.
            while ((num = zis.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }

            exdata = baos.toByteArray();
            baos.flush();
            baos.close();
        }

        zis.close();
        bais.close();
        return exdata;
    }

    public byte[] zip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bos);
        // The archive holds a single entry named "zip", and setSize records the uncompressed
        // length of data, which must therefore be non-null.
        ZipEntry entry = new ZipEntry("zip");
        entry.setSize(data.length);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
        zip.close();
        byte[] ret = bos.toByteArray();
        bos.close();
        return ret;
    }

    public static void main(String[] args) {
    }
}

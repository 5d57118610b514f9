package com.dravovik.crashkit.crashreport.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravovik.crashkit.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashkit.crashreport.common.info.CrashAttachUpTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(data);
        }
        return f;
    }

    private static Map<String, byte[]> readZip(File zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = zis.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                entries.put(e.getName(), bos.toByteArray());
            }
        }
        return entries;
    }

    private static CrashAttachBean bean(String... names) {
        CrashAttachBean bean = new CrashAttachBean("");
        bean.fileNames = names;
        return bean;
    }

    @Test
    public void zipAttachFileZipsFilesUnderTheirNames() throws Exception {
        byte[] a = "first file\n".getBytes(StandardCharsets.UTF_8);
        byte[] b = "second file\n".getBytes(StandardCharsets.UTF_8);
        File fa = write("src_0.log", a);
        File fb = write("src_1.txt", b);
        File out = new File(tmp.getRoot(), "out.zip");
        CrashAttachBean bean = bean("app.log", "extra.txt");

        assertTrue(Utils.zipAttachFile(new File[]{fa, fb}, out, 128 * 1024, bean, 1 << 20));

        Map<String, byte[]> entries = readZip(out);
        assertEquals(2, entries.size());
        assertArrayEquals(a, entries.get("app.log"));
        assertArrayEquals(b, entries.get("extra.txt"));
    }

    @Test
    public void zipAttachFileRefusesPastMaxSize() throws Exception {
        byte[] noise = new byte[64 * 1024];
        new Random(1).nextBytes(noise);
        File fa = write("noise_0.bin", noise);
        File fb = write("noise_1.bin", "x".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "big.zip");
        CrashAttachBean bean = bean("a.bin", "b.bin");

        assertFalse(Utils.zipAttachFile(new File[]{fa, fb}, out, 4096, bean, 16 * 1024));
        assertFalse(out.exists());
        assertEquals(Utils.ATTACH_CODE_ZIP_TOO_LARGE, bean.upTime.retCode);
    }

    @Test
    public void zipAttachFileRefusesMissingSource() throws Exception {
        File fa = write("ok_0.log", "ok".getBytes(StandardCharsets.UTF_8));
        File missing = new File(tmp.getRoot(), "missing.log");
        File out = new File(tmp.getRoot(), "missing.zip");
        CrashAttachBean bean = bean("a.log", "b.log");

        assertFalse(Utils.zipAttachFile(new File[]{fa, missing}, out, 1024, bean, 1 << 20));
        assertFalse(out.exists());
        assertEquals(Utils.ATTACH_CODE_ZIP_SOURCE_MISSING, bean.upTime.retCode);
    }

    @Test
    public void checkFileDataGivesReadableLengthOfRange() throws Exception {
        File f = write("data.bin", new byte[100]);
        CrashAttachUpTime upTime = new CrashAttachUpTime();

        assertEquals(40, Utils.checkFileData(f, 0, 40, upTime));
        assertEquals(20, Utils.checkFileData(f, 80, 40, upTime));
        assertEquals(1, Utils.checkFileData(f, 99, 5, upTime));
        assertEquals(0, upTime.retCode);
    }

    @Test
    public void checkFileDataPastEndOrMissingIsMinusOne() throws Exception {
        File f = write("data.bin", new byte[100]);
        CrashAttachUpTime upTime = new CrashAttachUpTime();

        assertEquals(-1, Utils.checkFileData(f, 100, 10, upTime));
        assertEquals(Utils.ATTACH_CODE_READ_OFFSET_INVALID, upTime.retCode);
        assertEquals(-1, Utils.checkFileData(f, 150, 10, upTime));

        CrashAttachUpTime upTime2 = new CrashAttachUpTime();
        assertEquals(-1, Utils.checkFileData(new File(tmp.getRoot(), "none.bin"), 0, 10, upTime2));
        assertEquals(Utils.ATTACH_CODE_READ_FILE_MISSING, upTime2.retCode);
    }
}

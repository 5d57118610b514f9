/*
 * Finds, reads and deletes mmkvlite record files in the common root base directory. Each public
 * file method first checks CcStrategy.IS_OPEN_UPLOAD_MMAP and does nothing, or returns null, when
 * it is off. Unwind records carry the settings prefix, while uncatched records carry a launch
 * time. The current launch's time, read once at construction, keeps this launch's uncatched files
 * from being read or deleted. getInstance(Context) must run before the no-argument getInstance
 * returns non-null.
 */
package com.dravovik.crashkit.crashreport.crash.mmap;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dravovik.crashkit.CrashKitSettings;
import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.crash.cc.CcStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MmapHandler {
    private static MmapHandler instance = null;
    private String dirPath = null;
    /**
     * Launch time of the current process; uncatched file names that contain its decimal digits are
     * treated as belonging to this launch.
     */
    private long launchTime = 0;

    @SuppressLint("SdCardPath")
    private MmapHandler(Context context) {
        ComInfoManager comInfoManager = ComInfoManager.getCommonInfo(context);
        dirPath = comInfoManager.getRootBaseDir();
        launchTime = comInfoManager.getAppLaunchTime();
    }

    /**
     * Returns the absolute path of the newest unwind record in pathName, or null for a null path,
     * an unreadable directory, no match or any thrown error. Newest means last after a string
     * sort, so ..._9.mmkv is chosen over ..._10.mmkv; this equals numeric order only when the
     * digit runs have equal length.
     */
    private static String findMmkvliteRecords(String pathName) {
        if (pathName == null)
            return null;

        try {
            List<String> listFiles = new ArrayList<String>();

            File dir = new File(pathName);
            if (dir.canRead() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // The name must fully match the prefix, the fixed unwind marker, one or
                        // more digits and the mmkv suffix.
                        if (file.getName().matches(CrashKitSettings.getNamePrefix() + "mmkvlite_log_unwind_" + "\\d+.mmkv")) {
                            listFiles.add(file.getAbsolutePath());
                        }
                    }
                }
            }
            if (listFiles.size() > 0) {
                Collections.sort(listFiles);
                return listFiles.get(listFiles.size() - 1);
            }
        } catch (Throwable e) {
            ELog.warn(e);
        }
        return null;
    }


    /**
     * Creates the instance on the first call only; later calls ignore their context, so dirPath
     * and launchTime stay those of the first call.
     */
    public static synchronized MmapHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MmapHandler(context);
        }
        return instance;
    }

    public static synchronized MmapHandler getInstance() {
        return instance;
    }


    /**
     * Concatenates the arrays in argument order: a first pass sizes the result, then each array is
     * copied at the running offset, so {1,2} and {3} give {1,2,3}. No arguments yield an empty
     * array, and a null element throws.
     */
    private static byte[] mergeBytes(byte[]... datas) {
        int length = 0;
        for (byte[] data : datas) {
            length += data.length;
        }
        byte[] merged = new byte[length];
        int offset = 0;
        for (byte[] data : datas) {
            System.arraycopy(data, 0, merged, offset, data.length);
            offset += data.length;
        }
        return merged;
    }

    /**
     * Deletes every readable and writable unwind record in dirPath, including one from the current
     * launch, since no launch-time check is made here; a failed delete is skipped without logging.
     */
    public synchronized void deleteMemoryRecords() {
        if (!CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue()) {
            return;
        }

        if (dirPath == null) {
            return;
        }

        try {
            File dir = new File(dirPath);
            if (dir.canRead() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();

                        if (!file.canRead() || !file.canWrite()) {
                            continue;
                        }

                        if (!name.matches(CrashKitSettings.getNamePrefix() + "mmkvlite_log_unwind_" + "\\d+.mmkv")) {
                            continue;
                        }

                        if (file.delete()) {
                            ELog.debug("Delete mmkvlite record file %s", file.getAbsoluteFile());
                        }

                    }
                }
            }
        } catch (Throwable th) {
            ELog.warn(th);
        }
    }

    /**
     * Deletes uncatched record files, both the per-record kind and the mem_info kind, from every
     * launch except the current one.
     */
    public synchronized void deleteUncatchedMemoryRecords() {
        if (!CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue()) {
            return;
        }

        if (dirPath == null) {
            return;
        }

        try {
            File dir = new File(dirPath);
            if (dir.canRead() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();

                        if (!file.canRead() || !file.canWrite()) {
                            continue;
                        }
                        if (name.matches("mmkvlite_log_uncatched_" + "\\d+_\\d+.mmkv") || name.matches("mmkvlite_log_uncatched_" + "\\d+_mem_info.mmkv")) {
                            // This is a substring test, so a name whose digits merely contain the
                            // launch time also counts as current and is kept.
                            if (name.contains(String.valueOf(launchTime))) {
                                continue;
                            }

                            if (file.delete()) {
                                ELog.debug("Delete uncatched mmkvlite record file %s", file.getAbsoluteFile());
                            }
                        }

                    }
                }
            }
        } catch (Throwable th) {
            ELog.warn(th);
        }
    }

    /**
     * Reads the whole newest unwind record into memory. It returns null when the switch is off, no
     * file is found, the file is empty, or opening or reading fails. A null dirPath reaches
     * findMmkvliteRecords, which returns null for it.
     */
    public byte[] loadMmkvliteFromFile() {
        if (!CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue()) {
            return null;
        }

        String path = findMmkvliteRecords(dirPath);
        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (file.length() == 0) {
            return null;
        }

        // The buffer is sized from the file length cast to int and filled by a single read call.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(buffer);
        } catch (FileNotFoundException e) {
            ELog.error(e);
            return null;
        } catch (IOException e) {
            ELog.error(e);
            return null;
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    ELog.error(e);
                }
        }

        return buffer;
    }

    /**
     * Reads the newest mem_info uncatched record written by an earlier launch, skipping any whose
     * name contains the current launch time, and returns its bytes, or null when none exists or
     * any step throws.
     */
    public byte[] loadUnCaughtMmkvliteFromFile() {
        if (!CcStrategy.IS_OPEN_UPLOAD_MMAP.getValue()) {
            return null;
        }

        if (dirPath == null) {
            return null;
        }

        try {
            List<String> listFiles = new ArrayList<String>();

            File dir = new File(dirPath);
            if (dir.canRead() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {

                        String name = file.getName();
                        if (name.matches("mmkvlite_log_uncatched_" + "\\d+_mem_info.mmkv")) {
                            if (name.contains(String.valueOf(launchTime))) {
                                continue;
                            }

                            listFiles.add(file.getAbsolutePath());
                        }
                    }
                }
            }
            // Uses the same string-sort choice as findMmkvliteRecords; try-with-resources closes
            // the stream even when the read fails.
            if (listFiles.size() > 0) {
                Collections.sort(listFiles);
                String path = listFiles.get(listFiles.size() - 1);
                File file = new File(path);
                byte[] buffer = new byte[(int) file.length()];
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.read(buffer);
                } catch (IOException e) {
                    ELog.error(e);
                    return null;
                }
                return buffer;
            }
        } catch (Exception e) {
            ELog.error(e);
            return null;
        }

        return null;
    }
}

/*
 * Records memory information on OS trim-memory callbacks and reads it back on a later launch.
 * registerOnTrimMemory hooks a ComponentCallbacks2 whose onTrimMemory stores the level in
 * MemStatMgr. For any level but TRIM_MEMORY_UI_HIDDEN, it also overwrites memory_<launchTime>.txt
 * with the MemInfo line. readMemoryInfoFromFile and deleteMemoryRecords act only on memory files
 * from other launches, recognised by the current launch time missing from the name. initInstance
 * must run before getInstance returns non-null, and it fixes dirPath and memoryPath from the first
 * context.
 */
package com.dravovik.crashkit.crashreport.crash.oom;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.dravovik.crashkit.crashreport.common.info.ComInfoManager;
import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.utils.CLog;
import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.MemStatMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class OomHandler {
    private static OomHandler instance = null;
    private String dirPath = null;

    private long lastRecordTimeStamp = 0;

    /**
     * Throttle interval in seconds, multiplied by 1000 to compare with millisecond clock values.
     */
    private final int intervalInSec = 1;

    private final Context context;
    private long mAppLaunchTime = 0;

    /**
     * Path of this launch's record, fixed at construction; with a null dirPath, string
     * concatenation makes it begin with the text null.
     */
    private final String memoryPath;

    private MemInfo mMemInfo = null;

    /**
     * Wall-clock milliseconds of the last throttled update; 0 means never updated.
     */
    private long lastOsPssMethodTime = 0;

    @SuppressLint("SdCardPath")
    private OomHandler(Context context) {
        this.context = context;
        mMemInfo = new MemInfo(context);
        ComInfoManager comInfoManager = ComInfoManager.getCommonInfo(context);
        dirPath = comInfoManager.getRootBaseDir();
        mAppLaunchTime = comInfoManager.getAppLaunchTime();
        memoryPath = dirPath + "/memory_" + mAppLaunchTime + ".txt";
    }

    /**
     * Returns the greatest path in string order among memory_<digits>.txt files whose names lack
     * the current launch time. It returns null when dirPath is null, nothing matches or listing
     * throws.
     */
    private String findMemoryRecords() {
        if (dirPath == null)
            return null;

        try {
            List<String> listFiles = new ArrayList<String>();

            File dir = new File(dirPath);
            if (dir.canRead() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        if (name.contains(String.valueOf(mAppLaunchTime))) {
                            continue;
                        }

                        if (name.matches("memory_" + "\\d+.txt")) {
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


    public static synchronized OomHandler getInstance() {
        return instance;
    }

    /**
     * Creates the singleton once; later calls return it unchanged and ignore their context.
     */
    public static synchronized OomHandler initInstance(Context context) {
        if (instance == null) {
            instance = new OomHandler(context);
        }
        return instance;
    }

    /**
     * Writes this launch's MemInfo with the given trim level. The timestamp update has no effect on
     * what gets written.
     */
    private synchronized boolean writeMemoryInfoToFile(Context context, int level) {
        // Updates the stamp on the first call, or once more than 1000 ms have passed since the
        // last update; within that window the stamp is left as is.
        if (lastOsPssMethodTime == 0 || lastOsPssMethodTime + intervalInSec * 1000 < System.currentTimeMillis()) {
            lastOsPssMethodTime = System.currentTimeMillis();
        }


        // level is the only field refreshed per call, so successive written lines differ only in
        // level.
        mMemInfo.level = level;
        String info = mMemInfo.toString();
        CLog.info(info);

        return writeToFile(info);
    }

    private boolean writeToFile(String info) {
        BufferedWriter bw = null;
        try {
            File file = new File(memoryPath);
            // FileOutputStream without append truncates the file, so it holds only the latest
            // line.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            bw.write(info);
        } catch (FileNotFoundException e) {
            ELog.error(e);
            return false;
        } catch (IOException e) {
            ELog.error(e);
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    ELog.error(e);
                }
            }
        }
        return true;
    }

    /**
     * Deletes memory_<digits>.txt files from earlier launches that the process can read and write.
     * The current launch's file is skipped first, before the permission and name checks.
     */
    public void deleteMemoryRecords() {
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
                        if (name.contains(String.valueOf(mAppLaunchTime))) {
                            continue;
                        }

                        if (!file.canRead() || !file.canWrite()) {
                            continue;
                        }
                        if (!name.matches("memory_" + "\\d+.txt")) {
                            continue;
                        }

                        if (file.delete()) {
                            ELog.debug("Delete memory record file %s", file.getAbsoluteFile());
                        }

                    }
                }
            }
        } catch (Throwable th) {
            ELog.warn(th);
        }
    }

    /**
     * Returns the first line of the newest earlier-launch memory file, or null when none exists or
     * reading fails. writeToFile writes no line break, so this line is the whole stored MemInfo
     * text.
     */
    public String readMemoryInfoFromFile() {
        BufferedReader br = null;
        try {
            String path = findMemoryRecords();
            if (path == null)
                return null;

            br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            return br.readLine();
        } catch (FileNotFoundException e) {
            ELog.error(e);
            return null;
        } catch (IOException e) {
            ELog.error(e);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    ELog.error(e);
                }
            }
        }
    }

    /**
     * Each call registers a separate callback object; with a null context nothing is registered.
     */
    public void registerOnTrimMemory() {
        if (context == null)
            return;

        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public final void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public final void onLowMemory() {
                CLog.info("onLowMemory");
            }

            @Override
            public final void onTrimMemory(int level) {
                // The level reaches MemStatMgr on every trim call, including UI_HIDDEN, which only
                // skips the logging and the file write.
                MemStatMgr.setOsTrimLevel(level);
                if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    CLog.info("onTrimMemory %d", level);
                    writeMemoryInfoToFile(context, level);
                }
            }
        });
    }


    /**
     * Holds memory figures in KB. Only totalRam is filled here, and it is 0 if the device query
     * throws; writeMemoryInfoToFile sets level.
     */
    static final class MemInfo {
        private long totalRamKb;
        private long pssKb;
        private long vssKb;
        private long availRamKb;
        private int level;

        private Context context;

        public MemInfo(Context context) {
            this.context = context;
            try {
                // Shifting the byte count right by 10 gives KB, e.g. 4294967296 >> 10 = 4194304.
                totalRamKb = DeviceInfo.getRamTotalSize() >> 10;
            } catch (Exception e) {
                totalRamKb = 0;
            }
            pssKb = 0;
            vssKb = 0;
            availRamKb = 0;
            level = 0;
        }

        @Override
        public final String toString() {
            // Produces, for example, "level=15, totalRam=4194304 KB, pss=0 KB, vss=0 KB,
            // availRam=0 KB" with the constructor's zeros.
            return String.format(Locale.ENGLISH,
                    "level=%d, totalRam=%d KB, pss=%d KB, vss=%d KB, availRam=%d KB",
                    level, totalRamKb, pssKb, vssKb, availRamKb);
        }
    }
}

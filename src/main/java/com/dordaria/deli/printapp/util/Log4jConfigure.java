/*
 * Chooses one base folder per process and sets log4j to write to both a rolling file and logcat. A
 * non-empty LogBaseFolder acts as the "configured" flag that Log.getLogger and getLogFile read. It
 * is set before the configurator runs, so Log routes to log4j even when configuration then fails.
 */
package com.dordaria.deli.printapp.util;

import android.content.Context;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class Log4jConfigure {
    private static final String TAG = "Deli";

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes per file before it rolls over.
     */
    private static final int MAX_FILE_SIZE = 5 * 1024 * 1024;
    private static final String DEFAULT_LOG_DIR = "/Deli/Log/";
    private static final String DEFAULT_LOG_FILE_NAME = "log.txt";
    private static final String PACKAGE_NAME = "com.dordaria.deli.printapp";
    public static String LogBaseFolder = "";

    public static void configure(Context context, boolean haveSdcardPermission) {
        // 如果已经配置过，则忽略
        if(LogBaseFolder !=null && LogBaseFolder.length()>0)return;

        // 检测sdcard状态
        if (isSdcardMounted()&&haveSdcardPermission){
            // The shared storage root is chosen only when it is mounted and the caller reports
            // that it has permission.
            LogBaseFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
            File f = context.getExternalFilesDir(null);
            // Without shared storage there is no external files folder; the app's own is used.
            LogBaseFolder = (f != null ? f : context.getFilesDir()).toString();
        }

        final LogConfigurator configurator = new LogConfigurator();
        try {
            // For a base folder B, the file becomes B/Deli/Log/log.txt.
            String fileName = LogBaseFolder + Log4jConfigure.DEFAULT_LOG_DIR;
            File f = new File(fileName);
            if (!f.exists()) {
                // The mkdirs result is only logged, and configuration goes ahead even if the
                // folder could not be made.
                boolean ok = f.mkdirs();
                android.util.Log.d("DELI", "create log folder:" + ok);
            }
            fileName += Log4jConfigure.DEFAULT_LOG_FILE_NAME;
            android.util.Log.d("DELI", "Log4j SDCard file:" + fileName);

            configurator.setFileName(fileName);
            // Keeps up to four rolled backup files next to log.txt.
            configurator.setMaxBackupSize(4);
            configurator.setMaxFileSize(MAX_FILE_SIZE);
            configurator.setImmediateFlush(true);
            configurator.setRootLevel(Level.DEBUG);
            // Each file line holds the date, then level/logger name (the logger name is the
            // caller's tag), then the message, separated by tabs.
            configurator.setFilePattern("%d\t%p/%c:\t%m%n");
            configurator.setLogCatPattern("%m%n");
            configurator.setUseLogCatAppender(true);
            configurator.setUseFileAppender(true);
            configurator.setResetConfiguration(true);
            configurator.setInternalDebugging(false);
            configurator.configure();
            android.util.Log.e(TAG, "Log4j config finish");
        } catch (Throwable e) {
            configurator.setResetConfiguration(true);
            android.util.Log.e(TAG, "Log4j config error, use default config. Error:" + e);
        }
    }

    /**
     * Builds the same path as configure; before configure runs, the base is empty and this gives
     * just "/Deli/Log/log.txt".
     */
    public static String getLogFile(){
        return LogBaseFolder + Log4jConfigure.DEFAULT_LOG_DIR+Log4jConfigure.DEFAULT_LOG_FILE_NAME;
    }

	/**
	 * 检测sdcard是否存在
	 *
	 * @return true if sdcard mounted, otherwise false.
	 */
	private static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());


	}
}

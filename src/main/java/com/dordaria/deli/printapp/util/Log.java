/*
 * Writes each message to two places: to logcat under the fixed tag "Deli" with a timestamp prefix,
 * and to a log4j logger chosen by the caller's tag. The log4j output starts only after
 * Log4jConfigure has set a non-empty LogBaseFolder. Every method catches its own exceptions, so a
 * logging call never throws back to its caller.
 */
package com.dordaria.deli.printapp.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * 日志输出工具
 */
public class Log {
    public static final boolean SWITCH_LOG = true;

    private static boolean isConfigured;
	/**
	 * One formatter is shared by all threads and gives millisecond precision, so lines written
	 * close together can still be ordered.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.SIMPLIFIED_CHINESE);

	/**
	 * Synchronized because SimpleDateFormat keeps mutable state while formatting, and several
	 * threads may log at the same time through this one instance.
	 */
	public static synchronized String now() {
		Date date = new Date();
		return sdf.format(date);
	}

	public static void d(String tag, String msg) {
		try {
            // The caller's tag is not used for logcat, which always gets "Deli"; the tag only
            // selects the log4j logger below.
            android.util.Log.d("Deli", now() + " " + msg);
			Logger logger = getLogger(tag);
			// Only this overload skips a null message for log4j; logcat has already received it as
			// the text "null" through string concatenation.
			if (logger != null&& msg!=null) {
				logger.debug(msg);
			}
		} catch (Exception ignored) {
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		try {
            android.util.Log.d("Deli", now() + " " +msg, tr);
			Logger logger = getLogger(tag);
			// A null logger means log4j is not set up yet; the logcat line above has still been
			// written.
			if (logger == null) {
				return;
			}
			logger.debug(msg, tr);
		} catch (Exception ignored) {
		}
	}

	public static void i(String tag, String msg) {
		try {
            android.util.Log.i("Deli", now() + " " +msg);
			Logger logger = getLogger(tag);
			if (logger == null) {
				return;
			}
			logger.info(msg);
		} catch (Exception ignored) {
		}

	}

	public static void i(String tag, String msg, Throwable tr) {
		try {
            android.util.Log.i("Deli", now() + " " +msg, tr);
			Logger logger = getLogger(tag);
			if (logger == null) {
				return;
			}
			logger.info(msg, tr);
		} catch (Exception ignored) {
		}
	}

	public static void w(String tag, String msg) {
		try {
            android.util.Log.w("Deli", now() + " " +msg);
			Logger logger = getLogger(tag);
			if (logger == null) {
				return;
			}
			logger.warn(msg);
		} catch (Exception ignored) {
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		try {
            android.util.Log.w("Deli", now() + " " +msg, tr);
			Logger logger = getLogger(tag);
			if (logger == null) {
				return;
			}
			logger.warn(msg, tr);
		} catch (Exception ignored) {
		}
	}

	public static void e(String tag, String msg) {
		try {
            android.util.Log.e("Deli", now() + " " +msg);
			Logger logger = getLogger(tag);
			if (logger == null) {
				return;
			}
			logger.error(msg);
		} catch (Exception ignored) {
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		try {
            android.util.Log.e("Deli", now() + " " +msg, tr);
			Logger logger = getLogger(tag);
			if (logger == null) {
				return;
			}
			logger.error(msg, tr);
		} catch (Exception ignored) {
		}
	}


    /**
     * Returns null until a log folder exists. After that, an empty or null tag gives the root
     * logger and any other tag gives the named logger, which log4j creates on first use and reuses
     * afterwards.
     */
    private static Logger getLogger(String tag) {
        Logger logger = null;
        try {
            // log4j is only used once a log folder has been configured
            if (Log4jConfigure.LogBaseFolder == null||Log4jConfigure.LogBaseFolder.length() == 0) {
                return null;
            }
            if (TextUtils.isEmpty(tag)) {
                logger = Logger.getRootLogger();
            } else {
                logger = Logger.getLogger(tag);
            }
        } catch (Exception e) {
        }
        return logger;
    }

}

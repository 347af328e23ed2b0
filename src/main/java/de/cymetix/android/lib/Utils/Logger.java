/*
 * Static gate in front of Android's Log: one process-wide level, INFO until setLogLevel replaces
 * it, decides which messages reach the system log. Debug, info and warn pass when the current
 * level sits at or before theirs in the enum's declaration order, verbose only at VERBOSE itself,
 * and error always.
 */
package de.cymetix.android.lib.Utils;

import android.util.Log;

import de.cymetix.ILogger;

public class Logger {
    private static ILogger.LEVEL level = ILogger.LEVEL.INFO;

    public static void setLogLevel(ILogger.LEVEL newLevel) {
        level = newLevel;
    }

    public static boolean isDebug() {
        return level.compareTo(ILogger.LEVEL.DEBUG) <= 0;
    }

    public static void verbose(String tag, String msg) {
        if (level == ILogger.LEVEL.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level.compareTo(ILogger.LEVEL.INFO) <= 0) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (level.compareTo(ILogger.LEVEL.WARN) <= 0) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}

package io.lorrerel.common;

import android.util.Log;

/**
 * The SDK's logcat output under one tag. initialize logs every level; setExternal keeps warnings
 * and errors only; onDestroy ends logging until the next initialize.
 */
public class LorreRelLog {
    private static final String TAG = "LorreRel";
    private static int minLevel = Log.VERBOSE;

    public static void initialize() {
        minLevel = Log.VERBOSE;
    }

    public static void setExternal() {
        minLevel = Log.WARN;
    }

    public static void onDestroy() {
        minLevel = Log.ASSERT + 1;
    }

    public static void v(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void w(String msg) {
        log(Log.WARN, msg, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg, null);
    }

    public static void e(String msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }

    private static void log(int level, String msg, Throwable t) {
        if (level < minLevel) {
            return;
        }
        Log.println(level, TAG, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
    }
}

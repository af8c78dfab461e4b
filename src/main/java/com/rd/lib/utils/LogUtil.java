/*
 * Wraps android.util.Log as static calls. Verbose, info and warning output appears only after
 * enableDebug(true), while error output always appears. The one-argument overloads use the tag
 * given to setTag, which is null until that is called.
 */
package com.rd.lib.utils;

public class LogUtil {
    private LogUtil() {

    }

    /**
     * Off by default, so v, i and w print nothing until enableDebug turns it on.
     */
    private static boolean debug = false;
    private static String tag;

    public static void enableDebug(boolean show) {
        LogUtil.debug = show;
    }

    public static void setTag(String tag) {
        LogUtil.tag = tag;
    }

    public static void v(String tag, String msg) {
        if (debug) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String msg) {
        if (debug) {
            android.util.Log.v(tag, msg);
        }

    }

    public static void i(String tag, String msg) {
        if (debug) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void i(String msg) {
        if (debug) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (debug) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String msg) {
        if (debug) {
            android.util.Log.w(tag, msg);
        }
    }

    // 错误日志始终输出
    public static void e(String tag, String msg) {

        android.util.Log.e(tag, msg);

    }

    public static void e(String msg) {

        android.util.Log.e(tag, msg);
    }

}

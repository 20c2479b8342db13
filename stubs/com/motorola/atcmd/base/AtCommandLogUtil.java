/*
 * Stand-in for the AT command framework's log helper: each level hands on to android.util.Log.
 */
package com.motorola.atcmd.base;

import android.util.Log;

public class AtCommandLogUtil {

    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void loge(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}

/*
 * Static wrappers that pass tag and message straight to the matching android.util.Log level; the
 * last one also logs the throwable's stack.
 */
package com.motorola.atcmd.base;

import android.util.Log;

/**
 * Log helpers of the AT command service, on android.util.Log.
 */
public final class AtCommandLogUtil {
    private AtCommandLogUtil() {
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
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

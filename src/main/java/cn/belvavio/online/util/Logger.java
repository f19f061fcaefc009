/*
 * Writes info and debug messages to the Android log under the application class's simple name, but
 * only while debugEnabled is true.
 */
package cn.belvavio.online.util;

import android.util.Log;

import cn.belvavio.online.BelvaVioApplication;

/**
 * hint:
 * 日志打印工具类
 */
public class Logger {
    public static final String TAG = BelvaVioApplication.class.getSimpleName();

    private static boolean debugEnabled = true;

    static {
        // The static block runs after the field initializer, so debugEnabled ends up false and
        // neither method logs.
        debugEnabled = false;
    }

    public static void info(String content) {
        if (debugEnabled) {
            Log.i(TAG, content);
        }
    }

    public static void debug(String content) {
        if (debugEnabled) {
            Log.d(TAG, content);
        }
    }
}

/*
 * Writes info and error lines to the Android log under one tag, but only while debugEnabled is
 * true.
 */
package com.dranolio.reading.social;

import android.util.Log;

public class ShareLog {

    private static boolean debugEnabled;

    public static void logInfo(String log) {
        if (debugEnabled) {
            Log.i("share_util_log", log);
        }

    }

    public static void logError(String log) {
        if (debugEnabled) {
            Log.e("share_util_log", log);
        }

    }
}

/*
 * Sends each Logger call to android.util.Log at the matching priority, with tag and message passed
 * through unchanged.
 */
package com.dranolio.reading.logging;

import android.util.Log;

public class LogcatLogger implements Logger {

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void wtf(String tag, String msg) {
        // Log.wtf reports a condition that should never occur; depending on system settings it may
        // end the process.
        Log.wtf(tag, msg);
    }
}

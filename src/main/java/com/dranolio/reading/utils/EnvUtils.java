/*
 * Reports the debug-only test environment switch. It reads the default prefs on every call, so a
 * change applies at once, and it returns false until ActivityTracker.init has run.
 */
package com.dranolio.reading.utils;

import android.content.Context;

import com.dranolio.reading.DebugHelper;

public class EnvUtils {

    /**
     * True only in debug mode and only when the default prefs hold "enabled" under "TEST_ENV",
     * the same kind of switch as DebugHelper's "DEBUG_MODE". Outside debug mode it is false.
     */
    public static boolean isTestEnv() {
        if (!DebugHelper.isDebugMode()) {
            return false;
        }
        Context context = ActivityTracker.getAppContext();
        return context != null && "enabled".equals(SpUtils.getString(context, "TEST_ENV", null));
    }
}

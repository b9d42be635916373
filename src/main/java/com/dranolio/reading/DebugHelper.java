/*
 * Reads the debug flag and build number from shared preferences through the app context, and
 * caches each once a usable value is found; the build number is returned only in debug mode.
 */
package com.dranolio.reading;

import android.content.Context;
import android.text.TextUtils;

import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.SpUtils;

public class DebugHelper {
    private static Boolean debugEnabled;
    private static String buildNumber;

    public static boolean isDebugMode() {
        if (debugEnabled != null) {
            return debugEnabled;
        }
        // A missing or empty DEBUG_MODE value returns false without caching it, so every later
        // call reads preferences again.
        String value = SpUtils.getString(ActivityTracker.getAppContext(), "DEBUG_MODE", null);
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // Only the exact value "enabled" turns debug on, and any other non-empty value caches
        // false.
        debugEnabled = value.equals("enabled");
        return debugEnabled;
    }

    public static String getBuildNumber() {
        if (!isDebugMode()) {
            return "";
        }

        if (buildNumber != null) {
            return buildNumber;
        }

        try {
            Context context = ActivityTracker.getAppContext();
            if (context != null) {
                // The value is cached only when non-null, so a missing context or key is retried
                // on the next call.
                buildNumber = SpUtils.getString(context, "BUILD_NUM", null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return buildNumber == null ? "" : buildNumber;
    }
}

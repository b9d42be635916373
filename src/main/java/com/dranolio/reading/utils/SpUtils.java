/*
 * Wraps SharedPreferences reads and writes for boolean, int, long and String values, each call
 * resolving its store by name through getPreferences. Reads fall back to the caller's default when
 * the key is absent. Writes and clear go through apply, so memory is updated at once and the disk
 * write happens in the background with no result returned.
 */
package com.dranolio.reading.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Every accessor opens its file through getPreferences. A null or empty spName selects the default
 * preferences file, so both getString forms read the same store when spName is empty.
 */
public class SpUtils {

    //------------------------------SharedPreferences------------------------------
    //------------------------------boolean------------------------------

    public static boolean getBoolean(Context context, String spName, String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences(context, spName);
        // Reading a key that was stored with a different type makes SharedPreferences throw
        // ClassCastException.
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String spName, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context, spName);
        preferences.edit().putBoolean(key, value).apply();
    }

    //------------------------------int------------------------------

    public static int getInt(Context context, String spName, String key, int defaultValue) {
        SharedPreferences preferences = getPreferences(context, spName);
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(Context context, String spName, String key, int value) {
        SharedPreferences preferences = getPreferences(context, spName);
        preferences.edit().putInt(key, value).apply();
    }

    //------------------------------long------------------------------

    public static long getLong(Context context, String spName, String key, long defaultValue) {
        SharedPreferences preferences = getPreferences(context, spName);
        return preferences.getLong(key, defaultValue);
    }

    public static void putLong(Context context, String spName, String key, long value) {
        SharedPreferences preferences = getPreferences(context, spName);
        preferences.edit().putLong(key, value).apply();
    }

    //------------------------------String------------------------------

    public static String getString(Context context, String key, String defaultValue) {
        // This form takes no file name and goes straight to the default preferences file.
        SharedPreferences preferences = getDefaultPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Writes to the default file, so the value can be read back by the three-argument getString or
     * by the named form with an empty spName.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = getDefaultPreferences(context);
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String spName, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(context, spName);
        return preferences.getString(key, defaultValue);
    }

    public static void putString(Context context, String spName, String key, String value) {
        SharedPreferences preferences = getPreferences(context, spName);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Removes every key of the chosen file; an empty spName wipes the default file shared with the
     * nameless putString.
     */
    public static void clear(Context context, String spName) {
        SharedPreferences preferences = getPreferences(context, spName);
        preferences.edit().clear().apply();
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        // Passing null routes through the empty-name branch of getPreferences.
        return getPreferences(context, null);
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        // TextUtils.isEmpty treats null and "" alike, so both select the app-wide default file.
        if (TextUtils.isEmpty(name)) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            // MODE_PRIVATE keeps the named file private to this app; Android hands back the same
            // instance for the same name within a process.
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }
}

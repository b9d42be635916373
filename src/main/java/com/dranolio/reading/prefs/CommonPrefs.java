/*
 * Static getters and setters over one preference file named common_pref, reached through SpUtils
 * with the application context from ActivityTracker. Each value has its own fixed key and is read
 * with a default when absent, so nothing needs to be set up first. Each setter writes a single
 * key, so the force-update fields are stored as separate entries rather than written together.
 */
package com.dranolio.reading.prefs;

import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.SpUtils;

public class CommonPrefs {
    /**
     * Returns 0 until setCheckVersionTime has stored a value; the unit is whatever the callers
     * pass in.
     */
    public static long getCheckVersionTime() {
        return SpUtils
                .getLong(ActivityTracker.getAppContext(),
                        "common_pref",
                        "check_version_time", 0);
    }

    /**
     * Overwrites the previous value without comparing, so an older time can replace a newer one.
     */
    public static void setCheckVersionTime(long checkTime) {
        SpUtils.putLong(ActivityTracker.getAppContext(),
                "common_pref",
                "check_version_time", checkTime);
    }

    /**
     * 频道检测更新时间
     *
     * @return 返回获取到的频道检测更新时间
     */
    public static long getCheckTabsUpdateTime() {
        return SpUtils
                .getLong(ActivityTracker.getAppContext(),
                        "common_pref",
                        "check_tabs_update_time", 0);
    }

    /**
     * 设置频道检测更新时间
     */
    public static void setCheckTabsUpdateTime(long checkTabsUpdateTime) {
        SpUtils.putLong(ActivityTracker.getAppContext(),
                "common_pref",
                "check_tabs_update_time", checkTabsUpdateTime);
    }

    /**
     * The key is spelled udpate_item_time; changing that string would lose values already saved
     * under it.
     */
    public static long getUpdateItemTime() {
        return SpUtils
                .getLong(ActivityTracker.getAppContext(),
                        "common_pref",
                        "udpate_item_time", 0);
    }

    public static void setUpdateItemTime(long updateItemTime) {
        SpUtils.putLong(ActivityTracker.getAppContext(),
                "common_pref",
                "udpate_item_time", updateItemTime);
    }

    /**
     * Generic access to the same file, so a key used by a named accessor, such as need_copy_cache,
     * reads and writes that same entry.
     */
    public static boolean getBooleanPref(String key, boolean defVal) {
        return SpUtils.getBoolean(ActivityTracker.getAppContext(),
                "common_pref",
                key, defVal);
    }

    public static void setBooleanPref(String key, boolean boolVal) {
        SpUtils.putBoolean(ActivityTracker.getAppContext(),
                "common_pref",
                key, boolVal);
    }

    /**
     * Defaults to false; NewsSettingsPrefs.setNoWifiVideoAlert clears this flag whenever the alert
     * level actually changes.
     */
    public static boolean hasAlertedForNoWifiVideo() {
        return SpUtils.getBoolean(ActivityTracker.getAppContext(),
                "common_pref",
                "has_alerted_for_no_wifi_video", false);
    }

    public static void setHasAlertedForNoWifiVideo(boolean alerted) {
        SpUtils.putBoolean(ActivityTracker.getAppContext(),
                "common_pref",
                "has_alerted_for_no_wifi_video", alerted);
    }

    /**
     * The force-update version code, URL, message and package size default to 0 or an empty
     * string, so an absent record reads as code 0 with empty text.
     */
    public static long getForceUpdateVersionCode() {
        return SpUtils
                .getLong(ActivityTracker.getAppContext(),
                        "common_pref",
                        "force_update_version_code", 0);
    }

    public static void setForceUpdateVersionCode(long codeVal) {
        SpUtils.putLong(ActivityTracker.getAppContext(),
                "common_pref",
                "force_update_version_code", codeVal);
    }

    public static String getForceUpdateUrl() {
        return SpUtils
                .getString(ActivityTracker.getAppContext(),
                        "common_pref",
                        "force_update_url", "");
    }

    public static void setForceUpdateUrl(String urlVal) {
        SpUtils.putString(ActivityTracker.getAppContext(),
                "common_pref",
                "force_update_url", urlVal);
    }

    public static String getForceUpdateMessage() {
        return SpUtils
                .getString(ActivityTracker.getAppContext(),
                        "common_pref",
                        "force_update_message", "");
    }

    public static void setForceUpdateMessage(String msgVal) {
        SpUtils.putString(ActivityTracker.getAppContext(),
                "common_pref",
                "force_update_message", msgVal);
    }

    /**
     * Stored as an int, unlike the long version code, so a size above Integer.MAX_VALUE cannot be
     * kept.
     */
    public static int getForceUpdatePkgSize() {
        return SpUtils
                .getInt(ActivityTracker.getAppContext(),
                        "common_pref",
                        "force_update_pkg_size", 0);
    }

    public static void setForceUpdatePkgSize(int pkgSize) {
        SpUtils.putInt(ActivityTracker.getAppContext(),
                "common_pref",
                "force_update_pkg_size", pkgSize);
    }

    public static void setNeedCopyCache(boolean needCopy) {
        SpUtils.putBoolean(ActivityTracker.getAppContext(),
                "common_pref",
                "need_copy_cache", needCopy);
    }

    /**
     * Defaults to true, so the copy is reported as needed until setNeedCopyCache(false) is called.
     */
    public static boolean isNeedCopyCache() {
        return SpUtils.getBoolean(ActivityTracker.getAppContext(),
                "common_pref",
                "need_copy_cache", true);
    }

    /**
     * Returns 0 until setLastLoginCheckTime stores a value.
     */
    public static long getLastLoginCheckTime() {
        return SpUtils
                .getLong(ActivityTracker.getAppContext(),
                        "common_pref",
                        "last_login_check_time", 0);
    }

    public static void setLastLoginCheckTime(long lastTimeVal) {
        SpUtils.putLong(ActivityTracker.getAppContext(),
                "common_pref",
                "last_login_check_time", lastTimeVal);
    }
}

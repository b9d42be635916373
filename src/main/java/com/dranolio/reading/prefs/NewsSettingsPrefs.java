/*
 * User display and notification settings stored in the news_settings_pref file. Two of the int
 * settings are indexes into string-array resources, and their name getters turn the stored index
 * into display text. Changing the no-Wi-Fi video alert level also resets the related alert flag in
 * CommonPrefs.
 */
package com.dranolio.reading.prefs;

import com.dranolio.reading.R;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.SpUtils;

public class NewsSettingsPrefs {
    /**
     * The default 1 is an index, not a scale factor; getTextScaleName uses it to pick entry 1 of
     * setting_text_size.
     */
    public static int getTextScaleSize() {
        return SpUtils.getInt(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "text_scale_size", 1);
    }

    public static String getTextScaleName() {
        return ActivityTracker.getAppContext().getResources()
                .getStringArray(R.array.setting_text_size)
                [getTextScaleSize()];
    }

    /**
     * The value must be a valid index into setting_text_size, or getTextScaleName throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setTextScaleSize(int size) {
        SpUtils.putInt(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "text_scale_size", size);
    }

    public static boolean isPushEnabled() {
        return SpUtils.getBoolean(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "push_switch", true);
    }

    public static void setPushEnabled(boolean enabled) {
        SpUtils.putBoolean(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "push_switch", enabled);
    }

    public static int getNoWifiVideoAlert() {
        return SpUtils.getInt(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "no_wifi_video_alert",
                1);
    }

    /**
     * Like the text size, the stored level must index setting_no_wifi_video_alert, and the default
     * 1 picks its second entry.
     */
    public static String getNoWifiVideoAlertName() {
        return ActivityTracker.getAppContext().getResources()
                .getStringArray(R.array.setting_no_wifi_video_alert)
                [getNoWifiVideoAlert()];
    }

    public static void setNoWifiVideoAlert(int level) {
        // The old level is compared before writing, because reading it afterwards would always
        // match. For example, with 1 stored, setting 2 clears the flag, while setting 2 again
        // leaves it unchanged.
        if (getNoWifiVideoAlert() != level) {
            CommonPrefs.setHasAlertedForNoWifiVideo(false);
        }
        SpUtils.putInt(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "no_wifi_video_alert", level);
    }

    public static boolean isClickBackRefresh() {
        return SpUtils.getBoolean(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "click_back_refresh",
                true);
    }

    public static void setClickBackRefresh(boolean enabled) {
        SpUtils.putBoolean(ActivityTracker.getAppContext(),
                "news_settings_pref",
                "click_back_refresh", enabled);
    }
}

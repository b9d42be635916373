/*
 * Static accessors for one named preference file that holds the account profile JSON and the time
 * of the last cookie sync. getUserJson returns an empty string when nothing was saved, and
 * clearAccount removes every key in that file.
 */
package com.dranolio.reading.account;

import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.SpUtils;

public class AccountPrefs {

    public static void saveUserJson(String json) {
        SpUtils.putString(ActivityTracker.getAppContext(), "account_pref", "user_json", json);
    }

    public static String getUserJson() {
        return SpUtils.getString(ActivityTracker.getAppContext(), "account_pref", "user_json", "");
    }

    public static void saveLastCookieCheckTime(long time) {
        SpUtils.putLong(ActivityTracker.getAppContext(), "account_pref", "last_cookie_check_time", time);
    }

    public static void clearAccount() {
        SpUtils.clear(ActivityTracker.getAppContext(), "account_pref");
    }
}

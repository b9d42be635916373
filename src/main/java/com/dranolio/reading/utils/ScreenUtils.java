/*
 * Reads screen size in pixels from the display metrics, mostly through the app context, and
 * converts dp to px.
 */
package com.dranolio.reading.utils;

import android.content.Context;

public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWidth() {
        return getScreenWidth(ActivityTracker.getAppContext());
    }

    public static int getHeight() {
        return ActivityTracker.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(float dpValue) {
        final float scale = ActivityTracker.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28 px.
        return (int) (dpValue * scale + 0.5f);
    }
}

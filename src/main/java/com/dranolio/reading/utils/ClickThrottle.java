/*
 * Reports whether a call comes within 400 ms of the last accepted one, using the monotonic
 * elapsed-realtime clock; one static timestamp is shared by every caller.
 */
package com.dranolio.reading.utils;

import android.os.SystemClock;

/**
 * 防止按钮快速点击时的工具类
 */
public class ClickThrottle {
    private static final long RAPID_CLICK_THRESHOLD = 400;
    private static long lastClickTime;

    public static boolean isRapidClick() {
        long timeDelta = SystemClock.elapsedRealtime() - lastClickTime;
        if (timeDelta < RAPID_CLICK_THRESHOLD) {
            return true;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
}

/*
 * Tells whether the context's configured locale lays text out right to left, using the platform's
 * locale-to-direction rule.
 */
package com.dranolio.reading.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public class LayoutUtils {
    public static boolean isRtl(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale) == View.LAYOUT_DIRECTION_RTL;
    }
}

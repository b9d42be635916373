/*
 * Controls status bar appearance: the icon tint through the platform light-status-bar flag and, on
 * Xiaomi devices, reflective extra-flag calls; a top margin that clears the bar; and a colored or
 * translucent black view of bar height. setStatusBarColor and setStatusBarAlpha share one
 * sequence: hide the other kind of overlay, make the real bar transparent so content draws beneath
 * it, then reuse or add a tagged view. Overlays are found again by their string tags, so repeated
 * calls recolor one view instead of stacking new ones.
 */
package com.dranolio.reading.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public final class StatusBarUtils {
    /**
     * Flag value handed to the Xiaomi window's addExtraFlags or clearExtraFlags by reflection.
     */
    public static int darkStatusBarFlag = 0x00000010;
    /**
     * Reflective methods are looked up once from the first window's class and reused on later
     * calls.
     */
    private static Method clearExtraFlagsMethod;
    private static Method addExtraFlagsMethod;

    public static int getStatusBarHeight() {
        Resources resources = ActivityTracker.getAppContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static void setStatusBarLightMode(Activity activity, boolean shouldUseDarkMode) {
        setStatusBarLightMode(activity.getWindow(), shouldUseDarkMode);
    }

    /**
     * shouldUseDarkMode true asks for dark icons on a light bar, false restores light icons; any
     * exception is swallowed, so on unsupported devices the call does nothing.
     */
    public static void setStatusBarLightMode(Window window, boolean shouldUseDarkMode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                if (decor != null) {
                    // The current flags are read first so only the light-status-bar bit changes
                    // and the other flags survive.
                    int oldVisibility = decor.getSystemUiVisibility();
                    if (shouldUseDarkMode) {
                        // The light-status-bar flag only takes effect when the window draws the
                        // bar's background.
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        oldVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        oldVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }

                    decor.setSystemUiVisibility(oldVisibility);
                }
            }
            // This check is independent of the API check, so a Xiaomi device on M or later gets
            // both the platform flag and the extra-flag call.
            if ("xiaomi".equals(Build.BRAND.toLowerCase())) {
                Class<? extends Window> clazz = window.getClass();
                try {
                    if (shouldUseDarkMode) {
                        if (addExtraFlagsMethod == null)
                            addExtraFlagsMethod = clazz.getMethod("addExtraFlags", Integer.TYPE);
                        addExtraFlagsMethod.invoke(window, darkStatusBarFlag);
                    } else {
                        if (clearExtraFlagsMethod == null)
                            clearExtraFlagsMethod = clazz.getMethod("clearExtraFlags", Integer.TYPE);
                        clearExtraFlagsMethod.invoke(window, darkStatusBarFlag);
                    }
                } catch (Exception e) {
                    // xiaomi的特殊性，所以必须catch住不作任何处理
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void addMarginTopEqualStatusBarHeight(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Tag key -123 marks a view already shifted, so repeated calls add the status bar height
        // to its top margin only once.
        Object tag = view.getTag(-123);
        if (tag != null && (Boolean) tag) {
            return;
        }
        // The view's layout params have to be MarginLayoutParams; the margin is changed in place
        // on that object.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin + getStatusBarHeight(), layoutParams.rightMargin, layoutParams.bottomMargin);
        view.setTag(-123, true);
    }

    public static void setStatusBarColor(Activity activity, int color, int statusBarAlpha) {
        setStatusBarColor(activity, color, statusBarAlpha, false);
    }

    /**
     * isFake picks the parent: true adds the overlay to the decor view, false to the content view.
     * The alpha overlay is hidden first so it doesn't darken the new color, and the bar is made
     * transparent so the colored view shows through.
     */
    public static void setStatusBarColor(Activity activity, int color, int statusBarAlpha, boolean isFake) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        hideAlphaView(activity);
        setTransparentStatusBar(activity);
        addColorView(activity, color, statusBarAlpha, isFake);
    }

    /**
     * Adds a semi-transparent black view whose height matches the status bar height.
     *
     * @param isFake true adds the view to the decor view, false to the content view.
     */
    public static void setStatusBarAlpha(Activity activity, int statusBarAlpha, boolean isFake) {
        // Mirrors setStatusBarColor but hides the color overlay and shows black at opacity
        // statusBarAlpha, from 0 to 255.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        hideColorView(activity);
        setTransparentStatusBar(activity);
        addAlphaView(activity, statusBarAlpha, isFake);
    }

    private static void addColorView(Activity activity, int color, int statusBarAlpha, boolean isFake) {
        ViewGroup contentView;
        if (isFake) {
            contentView = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            contentView = activity.findViewById(android.R.id.content);
        }
        // Searching the decor view also reaches views inside the content view, but searching the
        // content view misses one added directly to the decor view.
        View fakeStatusBarView = contentView.findViewWithTag("TAG_COLOR");
        if (fakeStatusBarView != null) {
            if (fakeStatusBarView.getVisibility() == View.GONE) {
                fakeStatusBarView.setVisibility(View.VISIBLE);
            }
            // A reused overlay is made visible again, since the other setter may have hidden it,
            // and then recolored.
            fakeStatusBarView.setBackgroundColor(blendColor(color, statusBarAlpha));
        } else {
            contentView.addView(createColorView(contentView.getContext(), color, statusBarAlpha));
        }
    }

    private static void addAlphaView(Activity activity, int statusBarAlpha, boolean isFake) {
        ViewGroup contentView;
        if (isFake) {
            contentView = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            contentView = activity.findViewById(android.R.id.content);
        }
        View fakeStatusBarView = contentView.findViewWithTag("TAG_ALPHA");
        if (fakeStatusBarView != null) {
            if (fakeStatusBarView.getVisibility() == View.GONE) {
                fakeStatusBarView.setVisibility(View.VISIBLE);
            }
            // Color.argb with zero RGB gives black whose opacity is statusBarAlpha, e.g. 102 is
            // 40% black.
            fakeStatusBarView.setBackgroundColor(Color.argb(statusBarAlpha, 0, 0, 0));
        } else {
            contentView.addView(createAlphaView(contentView.getContext(), statusBarAlpha));
        }
    }

    private static void hideColorView(Activity activity) {
        // The decor view is searched so that overlays added under either parent are found.
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        View fakeStatusBarView = contentView.findViewWithTag("TAG_COLOR");
        if (fakeStatusBarView == null) return;
        fakeStatusBarView.setVisibility(View.GONE);
    }

    private static void hideAlphaView(Activity activity) {
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        View fakeStatusBarView = contentView.findViewWithTag("TAG_ALPHA");
        if (fakeStatusBarView == null) return;
        fakeStatusBarView.setVisibility(View.GONE);
    }

    /**
     * Darkens color toward black by statusBarAlpha/255 and returns it fully opaque; the input's
     * alpha byte is ignored, except that statusBarAlpha 0 returns color untouched.
     */
    private static int blendColor(int color, int statusBarAlpha) {
        if (statusBarAlpha == 0) {
            return color;
        }
        float a = 1 - statusBarAlpha / 255f;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        // Adding 0.5 rounds each channel: statusBarAlpha 51 gives a = 0.8, red 255 × 0.8 + 0.5 →
        // 204, so 0xFFFF0000 becomes 0xFFCC0000.
        red = (int) (red * a + 0.5);
        green = (int) (green * a + 0.5);
        blue = (int) (blue * a + 0.5);
        return 0xff << 24 | red << 16 | green << 8 | blue;
    }

    private static View createColorView(Context context, int color, int statusBarAlpha) {
        View mTintView = new View(context);
        // Width fills the parent and height equals the status bar, so the view covers exactly the
        // area under a transparent bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
        mTintView.setLayoutParams(params);
        mTintView.setBackgroundColor(blendColor(color, statusBarAlpha));
        // addColorView and hideColorView find this view again by this tag.
        mTintView.setTag("TAG_COLOR");
        return mTintView;
    }

    private static View createAlphaView(Context context, int statusBarAlpha) {
        View mTintView = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
        mTintView.setLayoutParams(params);
        mTintView.setBackgroundColor(Color.argb(statusBarAlpha, 0, 0, 0));
        // addAlphaView and hideAlphaView find this view again by this tag.
        mTintView.setTag("TAG_ALPHA");
        return mTintView;
    }

    private static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        Window window = activity.getWindow();
        // From Lollipop the window paints the bar transparent itself; KitKat only has
        // FLAG_TRANSLUCENT_STATUS, which lets content draw under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setSystemUiVisibility replaces all flags, so content is laid out under the bar and
            // any light-status-bar bit set earlier is cleared; setStatusBarLightMode has to run
            // after this for dark icons to stay.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}

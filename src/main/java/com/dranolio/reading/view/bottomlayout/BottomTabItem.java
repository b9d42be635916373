/*
 * Renders one tab of a bottom navigation bar. It inflates R.layout.bottom_tab into itself and
 * keeps references to a selected icon, a default icon, a title and a tip marker. The `selected`
 * flag decides which icon shows. A loading mode swaps the selected icon for a spinning refresh
 * drawable; on stop, the stored bitmap and the visibility matching `selected` come back. The
 * package-private setters are called by BottomTabLayout while it builds its tabs.
 */
package com.dranolio.reading.view.bottomlayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.utils.CircularRevealUtils;

public class BottomTabItem extends RelativeLayout {
    protected ImageView selectedIconView;
    protected ImageView defaultIconView;

    protected TextView titleView;

    /**
     * Kept so stopLoading can put the tab's own icon back after startLoading replaced it with the
     * refresh drawable; it is set only through setSelectedIcon.
     */
    private Bitmap selectedBitmap;
    private View tipView;

    private Drawable refreshIcon;
    private boolean loading = false;

    /**
     * Last value passed to updateSelection. Deselection uses it to skip tabs that were not
     * selected, and stopLoading uses it to pick the selected icon's visibility.
     */
    private boolean selected = false;

    public BottomTabItem(Context context) {
        this(context, null);
    }

    public BottomTabItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomTabItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bottom_tab, this);

        selectedIconView = findViewById(R.id.iv_bottom_tab_icon_selected);
        defaultIconView = findViewById(R.id.iv_bottom_tab_icon_unselected);
        titleView = findViewById(R.id.tv_bottom_tab_title);
        tipView = findViewById(R.id.bottom_tip);
        refreshIcon = getResources().getDrawable(R.drawable.icon_refresh);
    }

    /**
     * Selecting shows the selected icon but leaves the default icon as it is. Deselecting swaps
     * the icons back only when this tab was selected before, so a repeated false call changes
     * nothing but the title's selected state.
     */
    public void updateSelection(boolean selected, boolean animate) {
        titleView.setSelected(selected);
        if (selected) {
            applyVisibility(selectedIconView, animate);
        } else if (this.selected) {
            selectedIconView.setVisibility(INVISIBLE);
            defaultIconView.setVisibility(VISIBLE);
        }
        this.selected = selected;
    }

    private void applyVisibility(final View view, final boolean animate) {
        if (animate) {
            // The animated path is handed to CircularRevealUtils.revealView; the plain path just
            // makes the view visible.
            CircularRevealUtils.revealView(view);
        } else {
            view.setVisibility(VISIBLE);
        }
    }

    void setSelectedIcon(Bitmap selectedIcon) {
        this.selectedBitmap = selectedIcon;
        selectedIconView.setImageBitmap(selectedIcon);
    }

    void setDefaultIcon(Bitmap defaultIcon) {
        defaultIconView.setImageBitmap(defaultIcon);
    }

    void setName(String name) {
        titleView.setText(name);
    }

    public String getName() {
        return titleView.getText().toString();
    }

    void setTextColor(ColorStateList colorStateList) {
        titleView.setTextColor(colorStateList);
    }

    void setTipVisible(boolean visible) {
        tipView.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        if (!loading) {
            loading = true;
            selectedIconView.setImageDrawable(refreshIcon);
            // Hidden so that only the spinning refresh icon shows while loading.
            defaultIconView.setVisibility(GONE);
            // Pivots at the view's centre (0.5 relative to its own width and height) and turns a
            // full 360 degrees every 600 ms with no end, until stopLoading clears it; fill-after
            // holds the final frame.
            RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(600);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setFillAfter(true);
            selectedIconView.startAnimation(animation);
        }
    }

    public void stopLoading() {
        if (loading) {
            loading = false;
            // Clearing the animation alone would leave the refresh drawable in place, so the saved
            // bitmap and the visibility implied by `selected` are restored after it.
            selectedIconView.clearAnimation();
            selectedIconView.setImageBitmap(selectedBitmap);
            selectedIconView.setVisibility(selected ? VISIBLE : INVISIBLE);
            defaultIconView.setVisibility(VISIBLE);
        }
    }
}

/*
 * Hosts tab fragments. `setItems` builds a `FragmentSwitcher` over the activity's support fragment
 * manager and registers one fragment per bundle; `selectTab` forwards tab ids to it. Each
 * registration carries a callback that makes the status bar transparent and chooses light or dark
 * status-bar mode for that tab.
 */
package com.dranolio.reading.view;

import io.reactivex.functions.Action;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dranolio.reading.R;
import com.dranolio.reading.fragment.FragmentSwitcher;
import com.dranolio.reading.fragment.MainFragment;
import com.dranolio.reading.fragment.MineFragment;
import com.dranolio.reading.utils.StatusBarUtils;

import java.util.List;

public class ContentLayout extends FrameLayout {

    private FragmentSwitcher fragmentSwitcher;

    public ContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the content, registers one fragment per bundle under ids "0" to "n-1" and shows tab
     * "0". Throws unless the context is a FragmentActivity. Until this runs, selectTab does nothing.
     */
    public void setItems(List<Bundle> tabs) {
        LayoutInflater.from(getContext()).inflate(R.layout.content_layout, this);
        if (!(getContext() instanceof FragmentActivity)) {
            throw new RuntimeException("Activity should be FragmentActivity");
        }
        FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        fragmentSwitcher = new FragmentSwitcher(manager);
        addFragments(tabs);
        selectTab(String.valueOf(0));
    }

    private void addFragments(List<Bundle> tabs) {
        if(null == fragmentSwitcher){
            return;
        }
        // Only the last index gets `MineFragment`. With three bundles, "0" and "1" get
        // `MainFragment` and "2" gets `MineFragment`. A single bundle makes tab 0 the last tab. An
        // empty list registers nothing.
        int lastTabIndex = tabs.size() - 1;
        for (int i=0; i<tabs.size(); i++) {
            Class fragmentClass;
            Action callBack;
            // The last tab uses its own fragment, all others share one
            if(i==lastTabIndex){
                fragmentClass = MineFragment.class;
                callBack = () -> resetStatusBarLast();
            } else {
                fragmentClass = MainFragment.class;
                // Tab 0 and the last tab use light mode false, and middle tabs use true. With
                // three tabs: "0" false, "1" true, "2" false.
                if (i==0) {
                    callBack = () -> resetStatusBar();
                } else {
                    callBack = () -> applyLightStatusBar();
                }
            }
            // The ids are the string indices, the same form `setItems` and callers pass to
            // `selectTab`.
            fragmentSwitcher.register(String.valueOf(i), fragmentClass, R.id.content_layout, tabs.get(i), callBack);
        }
    }

    private void resetStatusBar(){
        updateSystemUi(false);
    }

    private void applyLightStatusBar(){
        updateSystemUi(true);
    }

    private void resetStatusBarLast() {
        updateSystemUi(false);
    }

    private void updateSystemUi(boolean lightMode){
        // These casts depend on `setItems` having verified a `FragmentActivity`; the status bar
        // alpha is set to 0.
        StatusBarUtils.setStatusBarAlpha((Activity) getContext(), 0, true);
        StatusBarUtils.setStatusBarLightMode((Activity) getContext(), lightMode);
    }

    public void selectTab(String tabId) {
        if(null == fragmentSwitcher){
            return;
        }
        // `tabId` must be one registered in `addFragments`; `false` is passed through to
        // `switchTo` unchanged.
        fragmentSwitcher.switchTo(tabId, false);
    }

    public boolean canScroll() {
        return false;
    }

}

/*
 * Shows a channel page as a full-screen web view, with the status-bar margin applied to the web
 * view itself. Back first tells the page through the JS bridge that the channel is closing, then
 * finishes; swipe-back is turned off.
 */
package com.dranolio.reading.activity;

import android.graphics.Color;

import com.dranolio.reading.utils.StatusBarUtils;

public class ChannelActivity extends BaseWebActivity {
    @Override
    protected void initContent() {
        super.initContent();
        setContentView(webDelegate.getView());
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(webDelegate.getView());
        StatusBarUtils.setStatusBarLightMode(this, true);
    }

    @Override
    protected String initUrl() {
        return getIntent().getStringExtra("channel_url");
    }

    @Override
    public void onBackPressed() {
        jsBridge.closeChannelPage("");
        super.onBackPressed();
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }
}

/*
 * Runs the settings screen: initContent wires each row, then loadSettings copies stored
 * preferences into them. The push and back-refresh rows only flip their checkbox, and the checkbox
 * listeners do the work, so a row tap and a direct checkbox tap take one path into
 * NewsSettingsPrefs. Other rows go through onClick, which drops rapid taps and logs an event per
 * row; update checks, logout confirmation and the no-Wi-Fi video choice hang off it.
 */
package com.dranolio.reading.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.manager.UpdateManager;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.push.PushManager;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.view.PreferenceCheckItem;
import com.dranolio.reading.view.PreferenceItem;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

public class SettingActivity extends SwipeBackActivity implements View.OnClickListener {
    private PreferenceItem clearCacheItem;
    private PreferenceItem textSizeItem;
    private PreferenceItem noWifiVideoItem;
    private PreferenceItem checkUpdateItem;
    private PreferenceCheckItem pushItem;
    private PreferenceCheckItem backRefreshItem;
    private TextView logoutButton;

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_setting);
        findViewById(R.id.setting_account_edit).setOnClickListener(this);
        findViewById(R.id.setting_about).setOnClickListener(this);

        logoutButton = findViewById(R.id.setting_logout);
        logoutButton.setOnClickListener(this);

        clearCacheItem = findViewById(R.id.setting_clear_cache);
        textSizeItem = findViewById(R.id.setting_text_size);
        noWifiVideoItem = findViewById(R.id.setting_no_wifi_video);
        checkUpdateItem = findViewById(R.id.setting_check_update);
        pushItem = findViewById(R.id.setting_push);
        // Both check rows use the same checkbox id, so each lookup is scoped to its own row; an
        // activity-wide lookup would return the first match.
        CheckBox pushCheckBox = pushItem.findViewById(R.id.pref_check_item_checkbox);
        pushCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> togglePush(isChecked));
        backRefreshItem = findViewById(R.id.setting_back_refresh);
        CheckBox backRefreshCheckBox = backRefreshItem.findViewById(R.id.pref_check_item_checkbox);
        backRefreshCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // MainActivity.onBackPressed reads this flag to refresh the current tab on the first
            // back press.
            NewsSettingsPrefs.setClickBackRefresh(isChecked);
            EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                    "\u8bbe\u7f6e\u9875\u9762",
                    "\u70b9\u51fb",
                    isChecked ? "\u8fd4\u56de\u952e\u83b7\u53d6\u65b0\u8d44\u8baf\u5f00\u542f"
                            : "\u8fd4\u56de\u952e\u83b7\u53d6\u65b0\u8d44\u8baf\u5173\u95ed",
                    null,
                    null);
        });

        clearCacheItem.setOnClickListener(this);
        textSizeItem.setOnClickListener(this);
        noWifiVideoItem.setOnClickListener(this);
        checkUpdateItem.setOnClickListener(this);
        // Row taps invert the checkbox, which fires the listeners above; no preference is written
        // here directly.
        pushItem.setOnClickListener(view -> pushCheckBox.setChecked(!pushCheckBox.isChecked()));
        backRefreshItem.setOnClickListener(view -> backRefreshCheckBox.setChecked(!backRefreshCheckBox.isChecked()));

        loadSettings();
    }

    @Override
    protected void postInit() {
        // Runs after initContent, so the toolbar given the status-bar-height top margin already
        // exists.
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        StatusBarUtils.setStatusBarLightMode(this, true);
    }

    private void loadSettings() {
        textSizeItem.setSummary(NewsSettingsPrefs.getTextScaleName());
        pushItem.setChecked(NewsSettingsPrefs.isPushEnabled());
        // The push row is expanded exactly when push is off, the same inverse rule togglePush
        // applies.
        pushItem.setExpanded(!NewsSettingsPrefs.isPushEnabled());
        backRefreshItem.setChecked(NewsSettingsPrefs.isClickBackRefresh());
        checkUpdateItem.setSummary("v" + PackageUtils.getVersionName());
        noWifiVideoItem.setSummary(NewsSettingsPrefs.getNoWifiVideoAlertName());

        // The logout button is hidden for signed-out users; on this screen only logout hides it
        // otherwise.
        if (!AccountManager.getInstance().isLoggedIn()) {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any action or event.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.setting_about:
                startActivity(new Intent(v.getContext(), AboutActivity.class));
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u5173\u4e8e",
                        null,
                        null);
                break;
            case R.id.setting_check_update:
                // Without a network the check stops with a toast, and no event is logged.
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils.show(R.string.network_disconnect_hint);
                    return;
                }

                UpdateManager.checkUpdate((RxAppCompatActivity) v.getContext(), true);
                // Storing the check time makes MainActivity.checkAppUpdate skip its automatic
                // check for the rest of the day.
                CommonPrefs.setCheckVersionTime(System.currentTimeMillis());
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u68c0\u67e5\u7248\u672c",
                        null,
                        null);
                break;

            case R.id.setting_logout:
                // The event is logged when the confirmation opens; logout itself runs only from
                // the positive button.
                new ThemedDialogBuilder(v.getContext(), ThemedDialogBuilder.DialogStyle.ALERT)
                        .setMessage(R.string.logout_alert_message)
                        .setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u786e\u5b9a", (dialog, which) -> logout())
                        .show();
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u9000\u51fa\u767b\u5f55",
                        null,
                        null);
                break;
            case R.id.setting_no_wifi_video:
                showNoWifiVideoDialog();
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u975eWi-Fi\u7f51\u7edc\u64ad\u653e\u63d0\u9192",
                        null,
                        null);
                break;
            case R.id.setting_no_wifi_scan:  //不对这个进行点击
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u975eWi-Fi\u7f51\u7edc\u6d41\u91cf",
                        null,
                        null);
                break;
            case R.id.setting_clear_cache:
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u6e05\u9664\u7f13\u5b58",
                        null,
                        null);
                break;
            case R.id.setting_text_size:
                EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                        "\u8bbe\u7f6e\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u5b57\u4f53\u5927\u5c0f",
                        null,
                        null);
                break;
            default:
                break;
        }
    }

    /**
     * Registration changes first, then the row's check and expansion, then the stored flag, then
     * an event.
     */
    private void togglePush(boolean enable) {
        if (enable) {
            PushManager.register();
        } else {
            PushManager.unregister();
        }
        pushItem.setChecked(enable);
        pushItem.setExpanded(!enable);
        NewsSettingsPrefs.setPushEnabled(enable);
        EventTracker.trackEvent("\u8bbe\u7f6e\u9875\u9762",
                "\u8bbe\u7f6e\u9875\u9762",
                "\u70b9\u51fb",
                enable ? "\u63a8\u9001\u901a\u77e5\u5f00\u542f" : "\u63a8\u9001\u901a\u77e5\u5173\u95ed",
                null,
                null);
    }

    private void logout() {
        AccountManager.getInstance().logout();
        // After logout only the button's visibility changes on this screen.
        logoutButton.setVisibility(View.GONE);
    }

    private void showNoWifiVideoDialog() {
        // The stored value is an index into R.array.setting_no_wifi_video_alert that preselects
        // the matching entry; picking the third entry stores 2 and shows its text as the row
        // summary. The lone positive button, labelled cancel, has no listener, so it changes
        // nothing.
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.LIST);
        builder
                .setTitle(R.string.setting_no_wifi_video_alert)
                .setSingleChoiceItems(getResources().getStringArray(R.array.setting_no_wifi_video_alert),
                        NewsSettingsPrefs.getNoWifiVideoAlert(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // builder is effectively final, so the anonymous listener reads
                                // the selection back from it before dismissing.
                                noWifiVideoItem.setSummary(builder.getSelectedItem());
                                NewsSettingsPrefs.setNoWifiVideoAlert(builder.getCheckedItemPosition());
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }
}

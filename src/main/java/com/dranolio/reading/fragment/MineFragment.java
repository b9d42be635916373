/*
 * Builds the account page: a login prompt or the user's name and portrait depending on login
 * state, four fixed entries and a list of configured push items built from the cached item config.
 * The fragment registers with AccountManager for login changes in onCreateView and unregisters in
 * onDestroyView. A login click runs the login stream behind a loading dialog. Push item config is
 * refreshed when the last refresh is over a day old, and clicking an item clears its red dot and
 * recomputes the bottom tab tip. Clicks and page exposure are reported to EventTracker, and
 * loggingIn keeps onResume from reporting exposure while a login is running, since the login's
 * doFinally reports it instead.
 */
package com.dranolio.reading.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.activity.CommonWebViewActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SettingActivity;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.manager.ItemConfigManager;
import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.FeedUrls;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.utils.url.UrlParser;
import com.dranolio.reading.view.PreferenceItem;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Held in a field so the very same object is registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private Consumer<Boolean> loginStateListener = loggedIn -> updateLoginState(loggedIn);

    private View loginChannelLayout, userInfoLayout;
    private TextView userNameText;
    private ImageView portraitView;
    /**
     * Read once from the cache in onCreateView. It may be null or empty, but then no push item
     * views exist, so updateRedDot, which runs only from their click listeners, never sees it
     * empty.
     */
    private List<ItemModel> pushItems;

    /**
     * True from a login click until the login stream terminates or is disposed; onResume reads it
     * to skip the exposure report during that window.
     */
    private boolean loggingIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        loginChannelLayout = view.findViewById(R.id.login_channel_layout);
        userInfoLayout = view.findViewById(R.id.user_info_layout);
        userNameText = view.findViewById(R.id.tv_userName);
        portraitView = view.findViewById(R.id.iv_user_portrait);
        view.findViewById(R.id.setting_my_favorite).setOnClickListener(this);
        view.findViewById(R.id.setting_read_history).setOnClickListener(this);
        view.findViewById(R.id.setting_feedback).setOnClickListener(this);
        view.findViewById(R.id.setting_setting_params).setOnClickListener(this);
        view.findViewById(R.id.img_mi_login).setOnClickListener(v -> onLoginClick(v));
        view.findViewById(R.id.txt_mi_login).setOnClickListener(v -> onLoginClick(v));
        // Sets the initial layout before the listener is added below, so both the current state
        // and later changes are shown.
        updateLoginState(AccountManager.getInstance().isLoggedIn());

        ViewGroup pushItemLayout = view.findViewById(R.id.push_item_layout);
        pushItems = ItemConfigManager.getInstance().getCachedItems();
        // The section is made visible only when the cache holds at least one item; each item is
        // followed by a divider, so three items add six child views.
        if (pushItems != null && pushItems.size() > 0) {
            pushItemLayout.setVisibility(View.VISIBLE);
            for (ItemModel model : pushItems) {
                pushItemLayout.addView(createPushItem(model));
                pushItemLayout.addView(inflater.inflate(R.layout.setting_item_divider, container, false));
            }
        }
        // pushItems is assigned only above, so items fetched by this refresh are not added to the
        // current view.
        refreshPushItemsIfStale();

        AccountManager.getInstance().addLoginListener(loginStateListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so updateLoginState is not called against views that are being
        // torn down.
        AccountManager.getInstance().removeLoginListener(loginStateListener);
        super.onDestroyView();
    }

    private void onLoginClick(View v) {
        loggingIn = true;
        final AlertDialog loadingDialog = new ThemedDialogBuilder(getContext(), ThemedDialogBuilder.DialogStyle.LOADING)
                .setMessage(R.string.login_running_alert_message)
                .create();
        loadingDialog.show();
        // Results are observed on the main thread so the dialog and toast run there.
        // bindUntilEvent ends the stream when the view is destroyed, and doFinally still runs in
        // that case, so the dialog is dismissed and loggingIn reset however the login ends.
        LoginManager.getInstance().login(getActivity())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .doFinally(() -> {
                    loadingDialog.dismiss();
                    loggingIn = false;
                    // Replaces the exposure report that onResume skipped while loggingIn was true.
                    reportLoginExposure();
                })
                .subscribe(__ -> {
                }, e -> {
                    e.printStackTrace();
                    ToastUtils.show(R.string.login_failed_message);
                });

        // Tracked as soon as the login starts, whatever its outcome.
        EventTracker.trackEvent(
                "\u672a\u767b\u5f55\u6211\u7684\u9875\u9762",
                "\u6211\u7684\u9875\u9762",
                "\u70b9\u51fb",
                "\u767b\u5f55\u70b9\u51fb",
                null, null);
    }

    /**
     * loggedIn is true when logged in. The portrait load uses icon_login_mi as its placeholder.
     */
    private void updateLoginState(boolean loggedIn) {
        if (loggedIn) {
            loginChannelLayout.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
            // Requires getUserInfo() to be non-null whenever loggedIn is true.
            userNameText.setText(AccountManager.getInstance().getUserInfo().getNickName());
            Glide.with(getContext()).load(AccountManager.getInstance().getUserInfo().getIcon())
                    .apply(RequestOptions.placeholderOf(R.drawable.icon_login_mi))
                    .apply(RequestOptions.circleCropTransform())
                    .into(portraitView);
        } else {
            loginChannelLayout.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early when isRapidClick reports true, so a fast double tap does not open two
        // pages or send two events.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        // Computed once per click from the current login state and shared by every tracking call
        // in the switch.
        String currentState = AccountManager.getInstance().isLoggedIn() ?
                "\u767b\u5f55\u6001\u6211\u7684\u9875\u9762" : "\u672a\u767b\u5f55\u6001\u6211\u7684\u9875\u9762";
        switch (v.getId()) {
            case R.id.setting_my_favorite:
                // Favorites and history use the same feed base URL and differ only in the page
                // fragment. The cast requires these ids to be PreferenceItem views in the layout.
                CommonWebViewActivity.start(getActivity(), ((PreferenceItem) v).getTitle(), FeedUrls.getFeedBaseUrl() + "#page=collect", false);
                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u6211\u7684\u6536\u85cf",
                        null, null);
                break;
            case R.id.setting_read_history:
                CommonWebViewActivity.start(getActivity(), ((PreferenceItem) v).getTitle(), FeedUrls.getFeedBaseUrl() + "#page=history", false);
                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u6211\u7684\u5386\u53f2",
                        null, null);
                break;
            case R.id.setting_feedback:
                Intent intent = new Intent("miui.intent.action.BUGREPORT");
                intent.putExtra("appTitle", getString(R.string.app_name));
                intent.putExtra("packageName", v.getContext().getPackageName());
                intent.putExtra("appVersionName", PackageUtils.getVersionName());
                intent.putExtra("appVersionCode", PackageUtils.getVersionCode());
                startActivity(intent);

                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u610f\u89c1\u53cd\u9988",
                        null, null);
                break;
            case R.id.setting_setting_params:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u70b9\u51fb",
                        "\u8bbe\u7f6e",
                        null, null);
                break;
        }
    }

    private void refreshPushItemsIfStale() {
        // Refreshes when the stored time lies in the future or is more than DAY_IN_MILLIS
        // (86,400,000 ms) old. Example: stored 1,000,000,000 and now 1,090,000,000 gives a gap of
        // 90,000,000 ms, which exceeds one day, so a refresh starts. A stored time of
        // 1,000,000,000 with now at 900,000,000 also refreshes.
        long timeStamp = CommonPrefs.getUpdateItemTime();
        // 两次时间间隔大于1天或开机时间早于上次配置时间,立即刷新
        if (timeStamp > System.currentTimeMillis()
                || System.currentTimeMillis() - timeStamp > DateUtils.DAY_IN_MILLIS) {
            ItemConfigManager.getInstance().refreshItems();
            // Stamped right after the refresh is requested; the shown code neither waits for nor
            // checks the refresh's outcome.
            CommonPrefs.setUpdateItemTime(System.currentTimeMillis());
        }
    }

    /**
     * Each item is a full-width row of fixed dimension-resource height, with its red dot
     * initialized from the model.
     */
    private PreferenceItem createPushItem(ItemModel itemModel) {
        PreferenceItem item = new PreferenceItem(getContext());
        item.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.setting_preference_item_height)));
        item.setTitle(itemModel.getTitle());
        item.setSummary(itemModel.getSubTitle());
        item.setRedDotVisible(itemModel.shouldShowRed());
        item.setOnClickListener(v -> {
            if (ClickThrottle.isRapidClick()) {
                return;
            }
            // The red dot is cleared in the view, in the model and in the pref keyed by
            // UrlParser.getKey of the item URL. The model flag must be cleared before
            // updateRedDot, because that method scans the models.
            CommonWebViewActivity.start(getActivity(), null, itemModel.getUrl(), true);
            item.setRedDotVisible(false);
            itemModel.setShouldShowRed(false);
            CommonPrefs.setBooleanPref(UrlParser.getKey(itemModel.getUrl()), false);
            updateRedDot();

            String currentState = AccountManager.getInstance().isLoggedIn() ?
                    "\u767b\u5f55\u6001\u6211\u7684\u9875\u9762" : "\u672a\u767b\u5f55\u6001\u6211\u7684\u9875\u9762";
            EventTracker.trackEvent(
                    currentState,
                    "\u6211\u7684\u9875\u9762",
                    "\u70b9\u51fb",
                    "\u5e7f\u544a\u5165\u53e3",
                    item.getTitle(), null);
        });
        return item;
    }

    /**
     * Shows the tab tip when any item still wants a red dot; for flags false, true, false the loop
     * stops at the second item with hasRed true. The fragment's tag must parse as an int tab
     * index, and the activity must be a MainActivity.
     */
    private void updateRedDot() {
        boolean hasRed = false;
        for (ItemModel item : pushItems) {
            if (item.shouldShowRed()) {
                hasRed = true;
                break;
            }
        }
        ((MainActivity) getActivity()).getBottomTabLayout().setTipVisible(Integer.parseInt(getTag()), hasRed);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while isHidden() is true or a login is in progress.
        if (!isHidden() && !loggingIn) {
            reportLoginExposure();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show transactions do not call onResume, so exposure is also reported each time
        // the fragment becomes visible again.
        if (!hidden) {
            reportLoginExposure();
        }
    }

    private void reportLoginExposure() {
        // Any failure here, such as a non-MainActivity host or a null tab, ends the method
        // silently with no event sent.
        try {
            String name = ((MainActivity) getActivity()).getBottomTabLayout().getCurrentTab().getName();
            String currentState = AccountManager.getInstance().isLoggedIn() ?
                    "\u767b\u5f55\u6001\u6211\u7684\u9875\u9762" : "\u672a\u767b\u5f55\u6001\u6211\u7684\u9875\u9762";
            // Exposure is sent only when the selected tab's name equals the inherited
            // fragmentName. Each pass sends three events.
            if (fragmentName.equals(name)) {
                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u66dd\u5149",
                        "\u767b\u5f55\u66dd\u5149",
                        null, null);
                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u66dd\u5149",
                        "\u6211\u7684\u6536\u85cf",
                        null, null);
                EventTracker.trackEvent(
                        currentState,
                        "\u6211\u7684\u9875\u9762",
                        "\u66dd\u5149",
                        "\u6211\u7684\u5386\u53f2",
                        null, null);
            }
        } catch (Throwable ignored) {
        }
    }
}

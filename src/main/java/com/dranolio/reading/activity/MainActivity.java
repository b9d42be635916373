/*
 * Runs the home screen, a content area paged by a bottom tab bar. Setup reads the current tab list
 * on an I/O thread and gives one Bundle per tab to the content layout. It then configures the bar
 * and its red dot on the main thread. It also requests permissions, refreshes tab config and
 * checks for updates at most daily, and may open a link passed in the launching intent. Tab
 * positions double as fragment tags, so the selection listener, getFragmentAt and
 * contentLayout.selectTab all agree by the decimal position string.
 */
package com.dranolio.reading.activity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Pair;

import com.dranolio.reading.R;
import com.dranolio.reading.SelectionListener;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.fragment.BaseWebFragment;
import com.dranolio.reading.fragment.MainFragment;
import com.dranolio.reading.fragment.MineFragment;
import com.dranolio.reading.manager.ItemConfigManager;
import com.dranolio.reading.manager.LocationManager;
import com.dranolio.reading.manager.TabsManager;
import com.dranolio.reading.manager.UpdateManager;
import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.model.TabsModel;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.router.Router;
import android.text.format.DateUtils;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.PermissionUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.utils.UpdateDialogHelper;
import com.dranolio.reading.view.ContentLayout;
import com.dranolio.reading.view.bottomlayout.BottomTabItem;
import com.dranolio.reading.view.bottomlayout.BottomTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainActivity extends BaseActivity {
    private ContentLayout contentLayout;
    private BottomTabLayout bottomTabLayout;
    /**
     * Uptime in ms of the back press that last showed the exit toast; it is 0 until then.
     */
    private long lastBackPressTime;

    /**
     * Views are bound before loadTabs because its main-thread steps write to contentLayout and
     * bottomTabLayout once the tab list arrives.
     */
    @Override
    protected void initContent() {
        setContentView(R.layout.activity_main);

        contentLayout = findViewById(R.id.content_layout);
        bottomTabLayout = findViewById(R.id.bottom_tab_layout);

        loadTabs();
        requestPermissions();
        prefetchData();
        checkAppUpdate();

        boolean isJumpToDetail = getIntent().getBooleanExtra("key_jump_to_detail", false);
        if (isJumpToDetail) {
            String url = getIntent().getStringExtra("url");
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (("feed".equals(scheme) || "dranolio".equals(scheme)) &&
                    "web.goto".equals(host)) {
                Uri data = Uri.parse(url);
                Uri.Builder builder = data.buildUpon();
                builder.appendQueryParameter("from_feed_encode", "true");
                Router.open(this, builder.toString());
            } else {
                DetailActivity.launch(this, url, "true");
            }
        }
    }

    /**
     * Handles a jump request delivered to an already running instance; only the new intent's
     * extras are read, since getIntent() still returns the original one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("key_jump_to_detail", false)) {
            //此处不根据url的scheme判断
            String url = intent.getStringExtra("url");
            DetailActivity.launch(this, url, "true");
        }
    }

    /**
     * For a signed-in user the login status is rechecked at most once per 24 h: a last check 25 h
     * ago gives 90,000,000 ms > 86,400,000, so it runs, while a stored time in the future is
     * treated as 0 and forces the check. This method never writes the stored time.
     */
    @Override
    protected void postInit() {
        // 需要检查登录状态
        if (AccountManager.getInstance().isLoggedIn()) {
            long lastTime = CommonPrefs.getLastLoginCheckTime();

            // 时间异常时按 0 处理
            if (lastTime > System.currentTimeMillis()) {
                lastTime = 0;
            }

            if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) // 24 小时
            {
                LoginManager.getInstance().checkLoginStatus();
            }
        }
    }

    /**
     * The rationale step always proceeds; only a granted coarse-location permission leads to an
     * action, a one-off location request with a null callback.
     */
    private void requestPermissions() {
        PermissionUtils.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)
                .setRationaleHandler(handler -> handler.proceed(true))
                .setResultCallback(
                        new PermissionUtils.PermissionResultCallback() {
                            @Override
                            public void onGranted(List<String> permissions) {
                                if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                    LocationManager.getInstance().requestLocation(null);
                                }
                            }

                            @Override
                            public void onResult(List<String> granted, List<String> denied) {

                            }
                        })
                .request();
    }

    /**
     * Observable.defer delays getCurrentTabList until subscription so the read happens on the I/O
     * thread; Observable.just alone would evaluate it here on the main thread. The chain then
     * alternates threads: bundles are built on I/O, content items are set on main, cached items
     * are reduced to a red-dot flag on I/O, and tabs are set up on main. The tab list rides along
     * as pair.first so setupTabs gets both. Errors are only printed, and the returned Disposable
     * is discarded.
     */
    @SuppressLint("CheckResult")
    private void loadTabs() {
        Observable.defer(() ->
                Observable.just(TabsManager.getInstance().getCurrentTabList()))
                .subscribeOn(Schedulers.io())
                .map(tabModels -> {
                    List<Bundle> fragmentBundles = buildFragmentBundles(tabModels);
                    return new Pair<List<TabsModel.TabModel>, List<Bundle>>(tabModels, fragmentBundles);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pair -> contentLayout.setItems(pair.second))
                .observeOn(Schedulers.io())  //接着load小红点
                .map(pair -> Pair.create(pair.first, ItemConfigManager.getInstance().getCachedItems()))
                .map(pair -> Pair.create(pair.first, hasRedDot(pair.second)))
                //接着放Tab配置的东西
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pair -> setupTabs(pair))
                .subscribe(pair -> {}, Throwable::printStackTrace);
    }

    /**
     * True as soon as any cached item asks for a red dot; null or empty lists give false.
     */
    private boolean hasRedDot(List<ItemModel> itemModelList) {
        if (itemModelList != null && itemModelList.size() > 0) {
            for (ItemModel item : itemModelList) {
                if (item.shouldShowRed()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a BaseWebFragment is told about the repeated tap; other or missing fragments (null
     * fails instanceof) are left alone.
     */
    private void refreshCurrentFragment() {
        Fragment fragment = getFragmentAt(bottomTabLayout.getCurrentPosition());
        if (fragment instanceof BaseWebFragment) {
            ((BaseWebFragment) fragment).notifyClickCurrentTab();
        }
    }

    /**
     * While the installed version is below the forced one, the regular check is skipped because
     * onResume shows the forced-update dialog. Otherwise it runs once per calendar day: a stored
     * time from yesterday 23:00 fails isToday, so a launch at 08:00 checks and stores the new time
     * whatever the result.
     */
    private void checkAppUpdate() {
        if (PackageUtils.getVersionCode() < CommonPrefs.getForceUpdateVersionCode()) {
            return;
        }

        if (!DateUtils.isToday(CommonPrefs.getCheckVersionTime())) {
            UpdateManager.checkUpdate(this, false);
            // 不管当前是否有新版本都记录时间
            CommonPrefs.setCheckVersionTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The forced-update dialog reappears on every resume until the installed version code
        // reaches the stored forced one.
        if (PackageUtils.getVersionCode() < CommonPrefs.getForceUpdateVersionCode()) {
            UpdateDialogHelper.getInstance().showUpdateDialog(
                    this,
                    CommonPrefs.getForceUpdateMessage(),
                    CommonPrefs.getForceUpdateUrl(),
                    CommonPrefs.getForceUpdatePkgSize(),
                    true);
        }
        // The bar may have no current tab yet on the first resume, because tabs are set up
        // asynchronously by loadTabs.
        if (bottomTabLayout.getCurrentTab() != null) {
            EventTracker.trackEvent(
                    bottomTabLayout.getCurrentTab().getName(),
                    "\u5e95\u90e8\u5bfc\u822a",
                    "\u66dd\u5149",
                    bottomTabLayout.getCurrentTab().getName(),
                    null,
                    null);
        }
    }

    /**
     * 距上次更新超过一天时在后台刷新 Tab 配置
     */
    private void prefetchData() {
        // Returns early only when the stored time is not in the future and at most 24 h old: 10 h
        // ago skips, while 30 h ago or a future time refreshes. The refresh is fire-and-forget on
        // the I/O scheduler, and the stored time is not written here.
        long lastTime = CommonPrefs.getCheckTabsUpdateTime();

        // 时间异常时也刷新
        if (lastTime <= System.currentTimeMillis())
            if (System.currentTimeMillis() - lastTime <= DateUtils.DAY_IN_MILLIS) // 24 小时
            {
                return;
            }

        Schedulers.io().scheduleDirect(() -> TabsManager.getInstance().refreshTabs());
    }

    /**
     * Bundle i carries the URL and name of tab i, so list order equals bar position; an empty tab
     * list gives an empty list.
     */
    private List<Bundle> buildFragmentBundles(List<TabsModel.TabModel> tabModelList) {
        List<Bundle> bundles = new ArrayList<>();

        for (int i = 0, tabsSize = tabModelList.size(); i < tabsSize; i++) {
            Bundle argument = new Bundle();

            argument.putString("fragment_url", tabModelList.get(i).getUrl());
            argument.putString("fragment_name", tabModelList.get(i).getName());

            bundles.add(argument);
        }

        return bundles;
    }

    /**
     * 根据Tabs的数据设置底部导航栏及其红点
     */
    private void setupTabs(Pair<List<TabsModel.TabModel>, Boolean> pair) {
        //设置下方导航栏Tab
        bottomTabLayout.setTabData(pair.first);
        bottomTabLayout.setOnTabSelectListener(new SelectionListener() {
            @Override
            public void onPageChanged(int newPosition, int prevPosition) {
                // The tab being left hears notifyLeaveTab before the new one is selected, and the
                // first tab's loading indicator is stopped if it is left while spinning.
                Fragment prevFragment = getFragmentAt(prevPosition);
                if (prevFragment != null && prevFragment instanceof BaseWebFragment) {
                    ((BaseWebFragment) prevFragment).notifyLeaveTab();
                }
                if (prevPosition == 0) {
                    BottomTabItem firstTab = bottomTabLayout.getTab(0);
                    if (firstTab.isLoading()) {
                        firstTab.stopLoading();
                    }
                }
                contentLayout.selectTab(String.valueOf(newPosition));
                Fragment fragment = getFragmentAt(newPosition);
                if (fragment != null && fragment instanceof BaseWebFragment) {
                    ((BaseWebFragment) fragment).notifyEnterTab();
                }
                // Each switch logs two events for the new tab's name, one per action string.
                EventTracker.trackEvent(
                        bottomTabLayout.getTab(newPosition).getName(),
                        "\u5e95\u90e8\u5bfc\u822a",
                        "\u70b9\u51fb",
                        bottomTabLayout.getTab(newPosition).getName(),
                        null,
                        null);
                EventTracker.trackEvent(
                        bottomTabLayout.getTab(newPosition).getName(),
                        "\u5e95\u90e8\u5bfc\u822a",
                        "\u66dd\u5149",
                        bottomTabLayout.getTab(newPosition).getName(),
                        null,
                        null);
            }

            @Override
            public void onPageReselected(int position) {
                // Reselecting the first tab refreshes only while its indicator is idle, so taps
                // during a refresh do nothing; the indicator starts only if MainFragment reports a
                // successful load. This assumes position 0 holds an existing MainFragment. Other
                // tabs refresh on every reselect.
                if (position == 0) {
                    BottomTabItem firstTab = bottomTabLayout.getTab(0);
                    if (!firstTab.isLoading()) {
                        MainFragment mainFragment = (MainFragment) getFragmentAt(0);
                        boolean isHomePageRequestSucceeded = mainFragment.isLoaded();
                        if (isHomePageRequestSucceeded) {
                            firstTab.startLoading();
                        }
                        refreshCurrentFragment();
                    }
                } else {
                    refreshCurrentFragment();
                }
                EventTracker.trackEvent(
                        bottomTabLayout.getTab(position).getName(),
                        "\u5e95\u90e8\u5bfc\u822a",
                        "\u70b9\u51fb",
                        bottomTabLayout.getTab(position).getName(),
                        null,
                        null);
                // The second event is skipped when the reselected tab holds a MineFragment.
                Fragment fragment = getFragmentAt(position);
                if (!(fragment instanceof MineFragment)) {
                    EventTracker.trackEvent(
                            bottomTabLayout.getTab(position).getName(),
                            "\u5e95\u90e8\u5bfc\u822a",
                            "\u66dd\u5149",
                            bottomTabLayout.getTab(position).getName(),
                            null,
                            null);
                }
            }
        });
        // The red-dot tip goes on the bar's last child, assuming one child per tab; with three
        // tabs that is index 2.
        bottomTabLayout.setTipVisible(bottomTabLayout.getChildCount() - 1, pair.second);
        //为第一个Tab补上埋点
        EventTracker.trackEvent(
                bottomTabLayout.getCurrentTab().getName(),
                "\u5e95\u90e8\u5bfc\u822a",
                "\u66dd\u5149",
                bottomTabLayout.getCurrentTab().getName(),
                null,
                null);
    }

    public BottomTabLayout getBottomTabLayout() {
        return bottomTabLayout;
    }

    /**
     * 获取某一位置Bottom Tab下的Fragment
     *
     * @param position Bottom Tab位置
     * @return 返回对应Fragment，尚未load时返回null
     */
    public Fragment getFragmentAt(int position) {
        // Negative positions give null; otherwise the tag is the decimal position, so 2 looks up
        // tag "2".
        if (position < 0) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(String.valueOf(position));
    }

    @Override
    public void onBackPressed() {
        // Whenever contentLayout.canScroll() is true the press is swallowed, with no toast and no
        // exit.
        if(contentLayout.canScroll()){
            return;
        }
        //实现返回双击Toast退出的功能
        if (SystemClock.elapsedRealtime() - lastBackPressTime > 2000L) {
            // With the record at 10,000 ms, a press at 11,500 exits through super, while one at
            // 12,500 shows the toast again and restarts the 2000 ms window; elapsedRealtime
            // ignores wall-clock changes.
            lastBackPressTime = SystemClock.elapsedRealtime();
            ToastUtils.show(R.string.exit_text);
            // With back-to-refresh enabled in settings, this first press also refreshes the
            // current tab.
            if (NewsSettingsPrefs.isClickBackRefresh()) {
                refreshCurrentFragment();
            }
            return;
        } else {
            super.onBackPressed();
        }
    }
}

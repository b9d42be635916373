package com.dranolio.reading.account.auth;

import a.a.d.d_2;
import a.a.d.g;
import a.a.e_2;
import a.a.f_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.UserInfo;
import com.dranolio.reading.model.LoginInfo;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.EnvUtils;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.utils.ValueHolder;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import e.h;

public class LoginManager {

    // Placeholders; set to the app ids registered for Xiaomi OAuth.
    private static final long TEST_OAUTH_APP_ID = 0L;
    private static final long OAUTH_APP_ID = 0L;

    private LoginManager() {
    }

    private static class SingletonHolder {
        private static final LoginManager INSTANCE = new LoginManager();
    }

    public static LoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private String requestOAuthCode(Activity hostActivity) {
        XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize()
                .setAppId(EnvUtils.isTestEnv() ? TEST_OAUTH_APP_ID : OAUTH_APP_ID)
                .setRedirectUrl("http://test.feed.example/api/oauth")
                .startGetOAuthCode(hostActivity);
        try {
            XiaomiOAuthResults xiaomiOAuthResults = future.getResult();
            if (!TextUtils.isEmpty(xiaomiOAuthResults.getCode())) {
                return xiaomiOAuthResults.getCode();
            }
        } catch (Throwable throwable) {
            throw AccountException.create("get oauth error", throwable);
        }

        throw AccountException.create("get oauth error", null);
    }

    public e_2<ValueHolder<Void>> login(Activity hostActivity) {
        return e_2.a(hostActivity)
                .b(a.a.i.a_2.a())
                .b(this::requestOAuthCode)
                .a((g<String>) code -> !TextUtils.isEmpty(code))
                .a((a.a.d.e_2) ((a.a.d.e_2<String, f_2>) code -> ApiServices.getAccountApi().getLoginInfo(code, NetworkUtils.getDeviceId())))
                .b((a.a.d.e_2<ModeBase<Object>, Object>) ModeBase::getData)
                .b((d_2<LoginInfo>) info -> {
                    saveLoginInfo(info);
                })
                .b((d_2<LoginInfo>) info -> {
                    AccountManager.getInstance().saveAndSyncCookies();
                })

                // notify listeners callbacks from UI thread
                .a(a.a.a.b.a_2.a())
                .b((d_2<LoginInfo>) info -> {
                    AccountManager.getInstance().notifyLoginListeners(true);
                })
                .a((d_2<Throwable>) e -> {
                    AccountManager.getInstance().logout();
                    e.printStackTrace();
                })
                .b(info -> new ValueHolder<Void>(null));
    }

    private void saveLoginInfo(LoginInfo info) {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo();
        userInfo.setIcon(info.getIcon());
        userInfo.setUserId(info.getUserId());
        userInfo.setNickName(info.getNickName());
        userInfo.getExtras().put("business_token", info.getBusiness_token());
        userInfo.getExtras().put("userId", info.getUserId());
        userInfo.getExtras().put("deviceId", NetworkUtils.getDeviceId());
        userInfo.getExtras().put("business_type", info.getBusiness_type());
        CommonPrefs.setLastLoginCheckTime(System.currentTimeMillis());
    }

    @SuppressLint("CheckResult")
    public e_2<String> logout2() {
        return ApiServices.getAccountApi().logout()
                .b(a.a.i.a_2.a())
                .b((a.a.d.e_2<ModeBase<String>, Object>) ModeBase::getData);
    }

    @SuppressLint("CheckResult")
    public void checkLoginStatus() {
        ApiServices.getAccountApi().checkStatus()
                .b(a.a.i.a_2.a())
                .a(result -> {
                    CommonPrefs.setLastLoginCheckTime(System.currentTimeMillis());
                }, error -> {
                    if (error instanceof h && ((h) error).a() == 401) {
                        AccountManager.getInstance().logout();
                        ToastUtils.show(ActivityTracker.getAppContext().getString(R.string.login_invalid));
                    }
                    error.printStackTrace();
                });
    }
}

/*
 * Runs the OAuth sign-in. An OAuth code is fetched on an I/O thread by blocking on the SDK's
 * future, exchanged with the account API for login info, copied into AccountManager's profile,
 * then saved and synced to cookies before listeners are told on the main thread. Any failure in
 * that chain triggers a full logout, so no half-saved session is left behind. It also provides the
 * server logout call used by AccountManager and a status check that forces a logout when the
 * server answers 401.
 */
package com.dranolio.reading.account.auth;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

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

import retrofit2.HttpException;

import java.net.HttpURLConnection;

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

    /**
     * Blocks on getResult until the OAuth flow ends, so it must run off the main thread; login
     * does this with subscribeOn(io). Only a non-empty code is returned. An empty code or any SDK
     * failure is thrown as an UNEXPECTED AccountException, which ends login with an error.
     */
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

    public Observable<ValueHolder<Void>> login(Activity hostActivity) {
        // The order matters: saveLoginInfo fills the profile before saveAndSyncCookies serializes
        // it and writes the extras as cookies, and only then are listeners told, so they always
        // see a fully stored session.
        return Observable.just(hostActivity)
                .subscribeOn(Schedulers.io())
                .map(this::requestOAuthCode)
                .filter(code -> !TextUtils.isEmpty(code))
                .flatMap((Function) ((Function<String, ObservableSource>) code -> ApiServices.getAccountApi().getLoginInfo(code, NetworkUtils.getDeviceId())))
                .map((Function<ModeBase<Object>, Object>) ModeBase::getData)
                .doOnNext((Consumer<LoginInfo>) info -> {
                    saveLoginInfo(info);
                })
                .doOnNext((Consumer<LoginInfo>) info -> {
                    AccountManager.getInstance().saveAndSyncCookies();
                })

                // notify listeners callbacks from UI thread
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((Consumer<LoginInfo>) info -> {
                    AccountManager.getInstance().notifyLoginListeners(true);
                })
                .doOnError((Consumer<Throwable>) e -> {
                    AccountManager.getInstance().logout();
                    e.printStackTrace();
                })
                .map(info -> new ValueHolder<Void>(null));
    }

    /**
     * Changes the shared profile in place, and its extras keys become cookie names at the next
     * sync. The login time is also stored as the last login check.
     */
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
    public Observable<String> logout() {
        // Only builds the request; nothing is sent until something subscribes, which
        // AccountManager.logout does.
        return ApiServices.getAccountApi().logout()
                .subscribeOn(Schedulers.io())
                .map(ModeBase::getData);
    }

    @SuppressLint("CheckResult")
    public void checkLoginStatus() {
        // Nothing waits for this call. Success updates the last check time. An HTTP 401 clears the
        // session and shows a toast, and any other error is only printed.
        ApiServices.getAccountApi().checkStatus()
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    CommonPrefs.setLastLoginCheckTime(System.currentTimeMillis());
                }, error -> {
                    if (error instanceof HttpException && ((HttpException) error).code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        AccountManager.getInstance().logout();
                        ToastUtils.show(ActivityTracker.getAppContext().getString(R.string.login_invalid));
                    }
                    error.printStackTrace();
                });
    }
}

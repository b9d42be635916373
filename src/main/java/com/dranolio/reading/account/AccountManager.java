package com.dranolio.reading.account;

import a.a.d.d_2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.utils.FeedUrls;
import com.c.a.e_2;
import com.c.a.r;
import com.miui.webkit_api.CookieManager;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountManager {

    private List<d_2<Boolean>> loginListeners = new CopyOnWriteArrayList<>();

    private UserInfo userInfo;

    private AccountManager() {
    }

    public void reloadUserInfo() {
        userInfo = loadUserInfo();
    }

    private static class SingletonHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    private UserInfo loadUserInfo() {
        String json = AccountPrefs.getUserJson();
        if (TextUtils.isEmpty(json)) {
            return new UserInfo();
        } else {
            Type typeOfObject = new com.c.a.c.a_2<UserInfo>() {
            }.b();
            UserInfo info;
            try {
                info = (UserInfo) new e_2().a(json, typeOfObject);
            } catch (r e) {
                e.printStackTrace();
                info = new UserInfo();
            }
            return info;
        }
    }

    public void saveAndSyncCookies() {
        AccountPrefs.saveUserJson(new e_2().a(userInfo));

        AccountPrefs.saveLastCookieCheckTime(System.currentTimeMillis());

        CookieManager manager = CookieManager.getInstance();
        for (String key : FeedUrls.trustedHosts) {
            Map<String, String> map = AccountManager.getInstance().getCookies();
            for (String mapKey : map.keySet()) {
                manager.setCookie(key, buildCookie(key, mapKey, map.get(mapKey)));
            }
        }
        manager.flush();
    }

    private static String buildCookie(String domain, String key, String value) {
        return String.format("%s=%s; domain=%s; path=/", key, value, domain);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserInfo().getUserId());
    }

    @SuppressLint("CheckResult")
    public void logout() {
        LoginManager.getInstance().logout2()
                .a(() -> {
                    a.a.i.a_2.a().a(() -> {
                        clearUserInfo();
                        AccountPrefs.clearAccount();
                        notifyLoginListeners(false);
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    });
                })
                .a(result -> {
                }, Throwable::printStackTrace);
    }

    private void clearUserInfo() {
        userInfo = new UserInfo();
    }

    public Map<String, String> getCookies() {
        return getUserInfo().getExtras();
    }

    public void addLoginListener(d_2<Boolean> listener) {
        loginListeners.add(listener);
    }

    public void removeLoginListener(d_2<Boolean> listener) {
        if (loginListeners.contains(listener)) {
            loginListeners.remove(listener);
        }
    }

    public void notifyLoginListeners(boolean isLoggedOn) {
        a.a.a.b.a_2.a().a(() -> {
            for (d_2<Boolean> listener : loginListeners) {
                try {
                    listener.a(isLoggedOn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean isWhitelistedHost(String host) {
        for (String domain : FeedUrls.trustedHosts) {
            if (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain)) {
                return true;
            }
        }
        return false;
    }
}

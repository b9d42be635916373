/*
 * Holds the signed-in user's profile and cookies for the whole process. The profile is read from
 * the account preferences as JSON, filled in place by the login flow, then saved and written to
 * the web cookie store for every trusted host by saveAndSyncCookies. Logged-in state depends only
 * on a non-empty user id. Logout calls the server first and then, whether that succeeds or fails,
 * clears memory, preferences and all cookies on an I/O thread and tells registered listeners on
 * the main thread. getUserInfo never reads the preferences itself, so saved data reaches memory
 * only through reloadUserInfo.
 */
package com.dranolio.reading.account;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.utils.FeedUrls;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miui.webkit_api.CookieManager;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountManager {

    /**
     * A copy-on-write list lets notifyLoginListeners iterate while listeners add or remove
     * themselves from inside a callback, without a ConcurrentModificationException.
     */
    private List<Consumer<Boolean>> loginListeners = new CopyOnWriteArrayList<>();

    private UserInfo userInfo;

    private AccountManager() {
    }

    public void reloadUserInfo() {
        // Replaces the in-memory profile with the saved one, so any unsaved changes to the current
        // instance are dropped.
        userInfo = loadUserInfo();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that lazy construction thread-safe.
     */
    private static class SingletonHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Never returns null. A missing profile becomes an empty one, whose null user id makes
     * isLoggedIn false.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    /**
     * Missing, empty and malformed JSON all give an empty profile, so a corrupt preference acts as
     * logged out instead of crashing.
     */
    private UserInfo loadUserInfo() {
        String json = AccountPrefs.getUserJson();
        if (TextUtils.isEmpty(json)) {
            return new UserInfo();
        } else {
            Type typeOfObject = new TypeToken<UserInfo>() {
            }.getType();
            UserInfo info;
            try {
                info = new Gson().fromJson(json, typeOfObject);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                info = new UserInfo();
            }
            return info;
        }
    }

    public void saveAndSyncCookies() {
        // Saves the whole profile, including the extras map that becomes the cookies, before the
        // cookies are written.
        AccountPrefs.saveUserJson(new Gson().toJson(userInfo));

        AccountPrefs.saveLastCookieCheckTime(System.currentTimeMillis());

        CookieManager manager = CookieManager.getInstance();
        // Every extras entry is written to every trusted host, so 3 hosts and 4 extras make 12
        // setCookie calls.
        for (String host : FeedUrls.trustedHosts) {
            Map<String, String> map = AccountManager.getInstance().getCookies();
            for (String name : map.keySet()) {
                // For host "h", name "userId" and value "42", buildCookie gives "userId=42;
                // domain=h; path=/".
                manager.setCookie(host, buildCookie(host, name, map.get(name)));
            }
        }
        manager.flush();
    }

    private static String buildCookie(String domain, String key, String value) {
        return String.format("%s=%s; domain=%s; path=/", key, value, domain);
    }

    /**
     * The only test is a non-empty user id; the extras and the cookies are not checked.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserInfo().getUserId());
    }

    @SuppressLint("CheckResult")
    public void logout() {
        // doFinally runs after both success and error, so local state is cleared even when the
        // server logout fails. The subscriber only prints errors.
        LoginManager.getInstance().logout()
                .doFinally(() -> {
                    Schedulers.io().scheduleDirect(() -> {
                        clearUserInfo();
                        AccountPrefs.clearAccount();
                        // notifyLoginListeners posts to the main thread itself, so it can be
                        // called here from the I/O thread.
                        notifyLoginListeners(false);
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    });
                })
                .subscribe(result -> {
                }, Throwable::printStackTrace);
    }

    private void clearUserInfo() {
        userInfo = new UserInfo();
    }

    /**
     * Returns the profile's own extras map, so changes made through it change the profile that is
     * saved and synced.
     */
    public Map<String, String> getCookies() {
        return getUserInfo().getExtras();
    }

    public void addLoginListener(Consumer<Boolean> listener) {
        loginListeners.add(listener);
    }

    public void removeLoginListener(Consumer<Boolean> listener) {
        if (loginListeners.contains(listener)) {
            loginListeners.remove(listener);
        }
    }

    public void notifyLoginListeners(boolean isLoggedOn) {
        // Each listener's exception is caught and printed, so one failing listener does not stop
        // the ones after it.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            for (Consumer<Boolean> listener : loginListeners) {
                try {
                    listener.accept(isLoggedOn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A host matches when it equals a trusted domain or is a subdomain of it. With "b.com"
     * trusted, "a.b.com" matches because it ends in ".b.com", but "ab.com" does not. A trusted
     * entry that already starts with "." is used as the suffix unchanged. host must not be null.
     */
    public boolean isWhitelistedHost(String host) {
        for (String domain : FeedUrls.trustedHosts) {
            if (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain)) {
                return true;
            }
        }
        return false;
    }
}

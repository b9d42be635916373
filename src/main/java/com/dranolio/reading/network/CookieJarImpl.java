/*
 * Supplies login cookies to every ApiFactory client through one shared instance. Requests carry
 * the account's cookie map only when the user is logged in and the target host is whitelisted.
 * Cookies sent back in responses are not stored.
 */
package com.dranolio.reading.network;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import com.dranolio.reading.account.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CookieJarImpl implements CookieJar {
    /**
     * The holder class delays creation until getInstance is first called, and class initialisation
     * runs only once even under concurrent first calls.
     */
    private static class InstanceHolder {
        private static CookieJarImpl INSTANCE = new CookieJarImpl();
    }

    private CookieJarImpl() {
    }

    public static CookieJarImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().isWhitelistedHost(url.host())) {
            Map<String, String> cookieMap = AccountManager.getInstance().getCookies();
            for (String name : cookieMap.keySet()) {
                // Cookies are rebuilt from the current map on every request, each scoped to the
                // request's own host.
                cookies.add(new Cookie.Builder().domain(url.host()).path("/").name(name).value(cookieMap.get(name)).build());
            }
        }
        return cookies;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

    }
}

package com.dranolio.reading.network;

import c.l;
import c.m;

import com.dranolio.reading.account.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One lazily created instance via the holder class, shared by every ApiFactory client.
 */
public class CookieJarImpl implements m {
    private static class InstanceHolder {
        private static CookieJarImpl INSTANCE = new CookieJarImpl();
    }

    private CookieJarImpl() {
    }

    public static CookieJarImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public List<l> a(c.t t) {
        List<l> lList = new ArrayList<>();
        // Cookies go only to whitelisted hosts while logged in, otherwise the list is empty; they
        // are rebuilt from AccountManager on every call, so a logout applies to the next request.
        if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().isWhitelistedHost(t.f())) {
            Map<String, String> cookieMap = AccountManager.getInstance().getCookies();
            for (String name : cookieMap.keySet()) {
                lList.add(new l.a_2().c(t.f()).d("/").a(name).b(cookieMap.get(name)).a());
            }
        }
        return lList;
    }

    @Override
    public void a(c.t t, List<l> list) {

    }
}

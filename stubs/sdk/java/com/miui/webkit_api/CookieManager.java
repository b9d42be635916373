/*
 * Stand-in for com.miui.webkit_api.CookieManager of the MIUI web renderer's API, which no registry
 * serves. Written from its callers (account/AccountManager, webview/MiuiWebView).
 */
package com.miui.webkit_api;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cookies per domain, in memory only: nothing is written to disk, so flush has nothing to do.
 */
public class CookieManager {

    private static final CookieManager INSTANCE = new CookieManager();

    /**
     * Domain (without a leading dot) to cookie name to value.
     */
    private final Map<String, Map<String, String>> cookies = new LinkedHashMap<>();

    private CookieManager() {
    }

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a cookie such as {@code "k=v; domain=host; path=/"} for the host of urlOrHost (a URL or a
     * bare host), or for the cookie's domain attribute when it names one.
     */
    public synchronized void setCookie(String urlOrHost, String cookie) {
        String[] parts = cookie.split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        String domain = hostOf(urlOrHost);
        for (int i = 1; i < parts.length; i++) {
            String attribute = parts[i].trim();
            if (attribute.regionMatches(true, 0, "domain=", 0, 7)) {
                domain = attribute.substring(7).trim();
            }
        }
        domain = stripDot(domain).toLowerCase();
        Map<String, String> forDomain = cookies.get(domain);
        if (forDomain == null) {
            forDomain = new LinkedHashMap<>();
            cookies.put(domain, forDomain);
        }
        forDomain.put(name, value);
    }

    /**
     * The cookies that apply to the URL's host (its domain and the domains above it), as
     * {@code "k1=v1; k2=v2"}, or null when there are none.
     */
    public synchronized String getCookie(String url) {
        String host = stripDot(hostOf(url)).toLowerCase();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> entry : cookies.entrySet()) {
            String domain = entry.getKey();
            if (!host.equals(domain) && !host.endsWith("." + domain)) {
                continue;
            }
            for (Map.Entry<String, String> cookie : entry.getValue().entrySet()) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    public void flush() {
    }

    /**
     * Forgets every cookie; the callback, when given, hears whether there were any.
     */
    public void removeAllCookies(ValueCallback<Boolean> callback) {
        boolean removed;
        synchronized (this) {
            removed = !cookies.isEmpty();
            cookies.clear();
        }
        if (callback != null) {
            callback.onReceiveValue(removed);
        }
    }

    private static String hostOf(String urlOrHost) {
        if (urlOrHost.contains("://")) {
            String host = Uri.parse(urlOrHost).getHost();
            return host != null ? host : "";
        }
        int slash = urlOrHost.indexOf('/');
        return slash >= 0 ? urlOrHost.substring(0, slash) : urlOrHost;
    }

    private static String stripDot(String domain) {
        return domain.startsWith(".") ? domain.substring(1) : domain;
    }
}

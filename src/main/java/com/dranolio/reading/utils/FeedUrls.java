/*
 * Holds the feed base URL, whose scheme follows the server config's HTTP switch, and a fixed host
 * set filled once at class load.
 */
package com.dranolio.reading.utils;

import com.dranolio.reading.config.ServerConfig;

import java.util.HashSet;
import java.util.Set;

public final class FeedUrls {
    /**
     * Public and mutable, so callers can add hosts later; lookups match exact strings.
     */
    public static final Set<String> trustedHosts = new HashSet<>();

    public static String getFeedBaseUrl() {
        return ServerConfig.useHttp() ? "http://feed.news.example/news/alpha/" : "https://feed.news.example/news/alpha/";
    }

    static {
        trustedHosts.add("feed.news.example");
        trustedHosts.add("hot.news.example");
        trustedHosts.add("feed.partner.example");
        trustedHosts.add("10.38.164.94");
        trustedHosts.add("feed.browser.example");
        trustedHosts.add("hot.browser.example");
    }
}

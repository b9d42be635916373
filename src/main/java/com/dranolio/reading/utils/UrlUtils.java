/*
 * Splits a URL's fragment into key-value pairs, returning an empty map when there is no fragment
 * or the URL can't be parsed.
 */
package com.dranolio.reading.utils;

import android.text.TextUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {
    public static Map<String, String> parseFragmentParams(String url) {
        Map<String, String> params = new HashMap<>();
        try {
            URI uri = URI.create(url);
            String fragment = uri.getFragment();
            // 拆出键值对
            if (!TextUtils.isEmpty(fragment)) {
                String[] paramPairs = fragment.split("[&]");
                for (String pair : paramPairs) {
                    String[] items = pair.split("[=]");
                    // Pieces that don't split into exactly two parts are dropped: in
                    // "a=1&b&c=x=y&d=" only a→1 survives, since split also discards a trailing
                    // empty part; a repeated key keeps its last value.
                    if (items.length == 2) {
                        params.put(items[0], items[1]);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return params;
    }
}

/*
 * Maps app-scheme URLs to activities. A static table, filled once at class load, ties each path to
 * a RouteEntry. open checks the scheme and host, looks up the path, and starts the target with the
 * entry's fixed extras plus the query parameters. It returns false whenever a URL is not one of
 * its routes, so the caller can fall back to other handling.
 */
package com.dranolio.reading.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.dranolio.reading.R;
import com.dranolio.reading.activity.AtlasCommentActivity;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Router {
    private static Map<String, RouteEntry> routes = new HashMap<>();

    static {
        register("/newsDetail", DetailActivity.class);
        // The video and atlas routes reuse DetailActivity and differ only by a fixed extra set to
        // "1".
        register("/videoDetail", DetailActivity.class, new Pair<String, String>("videoDetail", "1"));
        register("/atlasDetail", DetailActivity.class, new Pair<String, String>("atlasDetail", "1"));
        register("/commentDetail", CommentDetailActivity.class);
        register("/atlasComment", AtlasCommentActivity.class);
    }

    private static void register(String path, Class<?> targetClass, Pair<String, String>... params) {
        RouteEntry entry = new RouteEntry();
        entry.setPath(path);
        entry.setTargetClass(targetClass);
        if (params != null && params.length != 0) {
            entry.addParams(params);
        }
        routes.put(entry.getPath(), entry);
    }

    public static boolean open(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (!"feed".equals(uri.getScheme()) && !"dranolio".equals(uri.getScheme())) {
            return false;
        }
        if (!"web.goto".equals(uri.getHost())) {
            return false;
        }
        // The path must match exactly: scheme feed, host web.goto, path /videoDetail and query
        // id=5 starts DetailActivity with videoDetail "1" and id "5".
        RouteEntry entry = routes.get(uri.getPath());
        if (entry == null) {
            return false;
        }
        Bundle extras = new Bundle();
        putMapIntoBundle(entry.getParams(), extras);
        // Query values go in after the fixed params, so a query key with the same name replaces
        // the registered value.
        parseQueryToBundle(uri.getEncodedQuery(), extras);
        Intent intent = new Intent(context, entry.getTargetClass());
        intent.putExtras(extras);
        startWithTransition(context, intent);
        return true;
    }

    private static void putMapIntoBundle(Map<String, String> params, Bundle bundle) {
        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }
    }

    /**
     * The context must be an Activity, since it is cast to apply the forward transition right
     * after the intent starts.
     */
    public static void startWithTransition(Context context, Intent intent) {
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.bga_sbl_activity_forward_enter, R.anim.bga_sbl_activity_forward_exit);
    }

    private static void parseQueryToBundle(String query, Bundle bundle) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Items without "=" are skipped, and split with limit 2 keeps any later "=" in the value.
        // Values stay URL-encoded unless the key contains _encode, so title_encode=a%20b becomes
        // title "a b". Every occurrence of _encode is removed from the key.
        String[] queryItems = query.split("&");
        for (String queryItem : queryItems) {
            String[] kv = queryItem.split("=", 2);
            if (kv.length == 2) {
                String key = kv[0];
                String value = kv[1];
                if (key.endsWith("_encode")) {
                    // need to decode
                    try {
                        key = key.replace("_encode", "");
                        value = URLDecoder.decode(kv[1], "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                bundle.putString(key, value);
            }
        }
    }
}

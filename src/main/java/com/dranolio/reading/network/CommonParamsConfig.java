/*
 * Supplies key 1's base URL and its per-request parameters: fixed app credentials plus device id,
 * session id, current time in milliseconds, screen size and app version.
 */
package com.dranolio.reading.network;

import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class CommonParamsConfig extends BaseConfig {
    @Override
    public Map<String, String> getQueryParams() {
        // A new map is built on each call, so cdt changes with every request.
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_APP_ID");
        params.put("token_auth", "YOUR_TOKEN_AUTH");
        params.put("did", NetworkUtils.getDeviceId());
        params.put("_id", EventTracker.getSessionId());
        params.put("cdt", String.valueOf(System.currentTimeMillis()));
        // A width of 1080 and a height of 1920 give "1080*1920".
        params.put("res", ScreenUtils.getWidth() + "*" + ScreenUtils.getHeight());
        params.put("cv", PackageUtils.getVersionName());
        return params;
    }

    @Override
    public String getBaseUrl() {
        return "https://o2o.api.example/";
    }
}

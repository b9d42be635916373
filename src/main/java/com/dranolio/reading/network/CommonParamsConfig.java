package com.dranolio.reading.network;

import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class CommonParamsConfig extends BaseConfig {
    /**
     * Built fresh for each request, so cdt is the current time in milliseconds and did, _id, res
     * and cv are read again each time.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("app_id", "YOUR_APP_ID");
        headers.put("token_auth", "YOUR_TOKEN_AUTH");
        headers.put("did", NetworkUtils.getDeviceId());
        headers.put("_id", EventTracker.getSessionId());
        headers.put("cdt", String.valueOf(System.currentTimeMillis()));
        // Format is width*height, e.g. 1080*1920.
        headers.put("res", ScreenUtils.getWidth() + "*" + ScreenUtils.getHeight());
        headers.put("cv", PackageUtils.getVersionName());
        return headers;
    }

    @Override
    public String getBaseUrl() {
        return "https://o2o.api.example/";
    }
}

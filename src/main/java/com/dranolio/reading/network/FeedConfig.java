/*
 * Default config for key 0. It picks a test or production feed host through EnvUtils and adds the
 * inherited common parameters to each request.
 */
package com.dranolio.reading.network;

import com.dranolio.reading.utils.EnvUtils;

import java.util.Map;

public class FeedConfig extends BaseConfig {

    @Override
    public String getBaseUrl() {
        if (EnvUtils.isTestEnv()) {
            return "http://10.38.164.94:8330";
        } else {
            return "https://feed.browser.example";
        }
    }

    @Override
    public Map<String, String> getQueryParams() {
        return getCommonParams();
    }
}

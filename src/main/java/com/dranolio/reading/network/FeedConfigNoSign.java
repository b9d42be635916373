/*
 * Config for key 2. It uses the same hosts as FeedConfig, but isSignRequired returns false so the
 * base host is kept, and its query parameters come from BaseConfig.
 */
package com.dranolio.reading.network;

import com.dranolio.reading.utils.EnvUtils;

public class FeedConfigNoSign extends BaseConfig {
    @Override
    public String getBaseUrl() {
        if (EnvUtils.isTestEnv()) {
            return "http://10.38.164.94:8330";
        } else {
            return "https://feed.browser.example";
        }
    }

    @Override
    public boolean isSignRequired() {
        return false;
    }
}

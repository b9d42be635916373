/*
 * Config for key 3, the comment service. It keeps its own host because isSignRequired returns
 * false.
 */
package com.dranolio.reading.network;

public class HotCommentConfig extends BaseConfig {
    @Override
    public String getBaseUrl() {
        return "https://hot.browser.example/api/comment/";
    }

    @Override
    public boolean isSignRequired() {
        return false;
    }
}

/*
 * Builder-style holder of sharing credentials: create() returns a fresh instance, and each setter
 * stores its value and returns the same object, so calls can be chained.
 */
package com.dranolio.reading.social;

public class ShareParams {

    private String appKey;
    private String appSecret;
    private String accessToken;
    /**
     * redirectUri, scope and useSso start with these defaults and have no setters here.
     */
    private String redirectUri = "https://api.weibo.com/oauth2/default.html";
    private String scope = "email";
    private boolean useSso = false;

    public static ShareParams create() {
        return new ShareParams();
    }

    public ShareParams setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public ShareParams setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public ShareParams setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }
}

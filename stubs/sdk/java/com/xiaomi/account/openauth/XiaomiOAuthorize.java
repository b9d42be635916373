/*
 * Stand-in for com.xiaomi.account.openauth.XiaomiOAuthorize of the Xiaomi account OAuth SDK, which
 * no registry serves. Written from its caller (account/auth/LoginManager).
 */
package com.xiaomi.account.openauth;

import android.app.Activity;

import java.util.UUID;

/**
 * A plain sign-in: no account UI and no network. Each startGetOAuthCode signs in at once and gives
 * a fresh code ("code-" and a UUID), which the app's server turns into a user.
 */
public class XiaomiOAuthorize {

    private static volatile String lastCode;

    /**
     * Kept, like redirectUrl, but never read here, unlike the real SDK, whose authorization
     * request carries the app id and the redirect URL.
     */
    private long appId;

    private String redirectUrl;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetOAuthCode(Activity activity) {
        final XiaomiOAuthResults results = new XiaomiOAuthResults("code-" + UUID.randomUUID());
        lastCode = results.getCode();
        return new XiaomiOAuthFuture<XiaomiOAuthResults>() {
            @Override
            public XiaomiOAuthResults getResult() {
                return results;
            }
        };
    }

    /**
     * For tests and observers: the code given by the last startGetOAuthCode, or null.
     */
    public static String getLastCode() {
        return lastCode;
    }
}

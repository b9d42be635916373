/*
 * Stand-in for com.xiaomi.account.openauth.XiaomiOAuthResults of the Xiaomi account OAuth SDK,
 * which no registry serves. Written from its caller (account/auth/LoginManager).
 */
package com.xiaomi.account.openauth;

/**
 * The outcome of a sign-in: the authorization code the app trades with its server for a user.
 */
public class XiaomiOAuthResults {

    private final String code;

    XiaomiOAuthResults(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Stand-in for com.xiaomi.account.openauth.XiaomiOAuthFuture of the Xiaomi account OAuth SDK,
 * which no registry serves. Written from its caller (account/auth/LoginManager).
 */
package com.xiaomi.account.openauth;

/**
 * The pending result of a sign-in started by XiaomiOAuthorize.
 */
public interface XiaomiOAuthFuture<V> {

    V getResult();
}

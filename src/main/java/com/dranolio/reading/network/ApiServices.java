/*
 * Thin accessors that pair each API interface with its ApiFactory config key: 0 for config, 1 for
 * event tracking, 2 for account and 3 for comments. Each returns the cached instance.
 */
package com.dranolio.reading.network;

public class ApiServices {

    public static ConfigApi getConfigApi() {
        return ApiFactory.getService(ConfigApi.class);
    }

    public static EventTrackApi getEventTrackApi() {
        return ApiFactory.getService(1, EventTrackApi.class);
    }

    public static AccountApi getAccountApi() {
        return ApiFactory.getService(2, AccountApi.class);
    }

    public static CommentApi getCommentApi() {
        return ApiFactory.getService(3, CommentApi.class);
    }
}

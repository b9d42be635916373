/*
 * Retrofit declarations for login, status check and logout, reached with config key 2. Each path
 * starts with a slash, so it resolves against the host root.
 */
package com.dranolio.reading.network;

import com.dranolio.reading.model.LoginInfo;
import com.dranolio.reading.model.ModeBase;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AccountApi {
    @GET("/api/oauth")
    Observable<ModeBase<LoginInfo>> getLoginInfo(@Query("code") String code, @Query("deviceId") String deviceId);

    @GET("/api/user/check")
    Observable<String> checkStatus();

    @GET("/api/user/logout")
    Observable<ModeBase<String>> logout();
}

/*
 * One tracking GET to the relative path tracker, carrying the caller's parameters plus those of
 * config key 1.
 */
package com.dranolio.reading.network;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface EventTrackApi {

    @GET("tracker")
    Observable<String> eventTrack(@QueryMap Map<String, String> params);
}

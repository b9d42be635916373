package com.dranolio.reading.network;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface GenericApi {
    /**
     * '.' keeps baseUrl only if it ends in '/'; otherwise its last segment drops.
     */
    @GET(".")
    Observable<String> get(@QueryMap Map<String, String> params);

    @POST(".")
    Observable<String> post(@QueryMap Map<String, String> params);
}

/*
 * Calls an arbitrary URL given per request through @Url. Both GET and POST send the parameter map
 * in the query string.
 */
package com.dranolio.reading.network;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

public interface GenericApi {
    @GET
    Observable<String> get(@Url String url, @QueryMap Map<String, String> params);

    @POST
    Observable<String> post(@Url String url, @QueryMap Map<String, String> params);
}

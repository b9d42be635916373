/*
 * Comment-service endpoints reached with config key 3. Each call takes a caller-built parameter
 * map and returns the raw body as a String. The paths have no leading slash, so they extend the
 * base URL's path.
 */
package com.dranolio.reading.network;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface CommentApi {
    @GET("review/v1/count")
    Observable<String> getCommentCount(@QueryMap Map<String, String> params);

    @GET("review/v2/listwithouthot")
    Observable<String> getCommentList(@QueryMap Map<String, String> params);

    /**
     * Form-encoded POSTs send the map as the request body, while the two GETs above put it in the
     * query string.
     */
    @FormUrlEncoded
    @POST("review/v1/support")
    Observable<String> sendSupport(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("review/v1/delete")
    Observable<String> delComment(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("review/v1/add")
    Observable<String> addComment(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("review/v1/report")
    Observable<String> sendReport(@FieldMap Map<String, String> params);

}

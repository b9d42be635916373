/*
 * Declares the tab, personal-center item and update-package requests. Gson parses each response
 * into a ModeBase wrapper around the listed model.
 */
package com.dranolio.reading.network;

import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.model.TabsModel;
import com.dranolio.reading.model.UpdateModel;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

/**
 * Reached through ApiServices.getConfigApi with key 0.
 */
public interface ConfigApi {
    /**
     * The fixed test query stays in the path, and the interceptor appends the config parameters
     * after it.
     */
    @GET("api/v1/tab/bottom/?test=true")
    Observable<ModeBase<TabsModel>> getTabs();

    @GET("api/v1/management/my/center")
    Observable<ModeBase<List<ItemModel>>> getItems();

    @GET("api/v1/management/ota/pkg/latest/get/version")
    Observable<ModeBase<UpdateModel>> updateApk(@Query("id") int id);
}

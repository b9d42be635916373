/*
 * Fires a request and ignores its result: a JSON object string is parsed into flat string
 * parameters, sent as GET or POST on an IO thread, and any error is only printed.
 */
package com.dranolio.reading.utils;

import android.annotation.SuppressLint;

import com.dranolio.reading.network.GenericApi;
import com.dranolio.reading.network.GenericApiFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class JsonRequestUtils {

    @SuppressLint("CheckResult")
    public static void sendJsonRequest(final String url, final String jsonRequestBody, final boolean isPost) {

        Gson gson = new Gson();
        // The body has to be a JSON object whose values read as strings; its keys become the
        // request parameters.
        Map<String, String> params = gson.fromJson(jsonRequestBody, new TypeToken<Map<String, String>>() {
        }.getType());

        GenericApi genericApi = GenericApiFactory.create(url);
        (isPost ? genericApi.post(url, params) : genericApi.get(url, params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                }, Throwable::printStackTrace);
    }
}

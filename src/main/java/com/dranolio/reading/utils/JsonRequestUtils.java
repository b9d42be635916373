package com.dranolio.reading.utils;

import android.annotation.SuppressLint;

import com.dranolio.reading.network.GenericApi;
import com.dranolio.reading.network.GenericApiFactory;

import java.util.Map;

public class JsonRequestUtils {

    @SuppressLint("CheckResult")
    public static void sendJsonRequest(final String url, final String jsonRequestBody, final boolean isPost) {

        com.c.a.e_2 gson = new com.c.a.e_2();
        Map<String, String> result = (Map<String, String>) gson.a(jsonRequestBody, new com.c.a.c.a_2<Map<String, String>>() {
        }.b());

        GenericApi genericApi = GenericApiFactory.create(url);
        (isPost ? genericApi.post(result) : genericApi.get(result))
                .b(a.a.i.a_2.a())
                .a(a.a.a.b.a_2.a())
                .a(response -> {
                }, Throwable::printStackTrace);
    }
}

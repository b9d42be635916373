/*
 * Builds a fresh GenericApi on every call, with no caching, common parameters, cookies, host
 * rewriting or custom timeouts, and with logging switched off.
 */
package com.dranolio.reading.network;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class GenericApiFactory {

    public static GenericApi create(String baseUrl) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // 添加日志拦截器
        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClientBuilder.addInterceptor(log);

        // resolve("/") keeps only the scheme, host and port, so an address with path /a/b becomes
        // its site root, and relative @Url values resolve from there. HttpUrl.get throws
        // IllegalArgumentException on a malformed address.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpUrl.get(baseUrl).resolve("/"))
                .client(httpClientBuilder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(GenericApi.class);
    }
}

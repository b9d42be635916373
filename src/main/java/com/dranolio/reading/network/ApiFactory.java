/*
 * Builds and caches Retrofit service instances, each tied to a numbered BaseConfig that supplies
 * the base URL, extra query parameters and whether the host is rewritten. getService looks in a
 * per-key, per-class cache under one lock and calls createService on a miss. The OkHttp client
 * that createService builds has interceptors that read the config again on every request. The base
 * URL, however, is read only when the service is built. So registering a new config for a key
 * later changes the query parameters and host handling of cached services, but not their base URL.
 */
package com.dranolio.reading.network;

import io.reactivex.functions.Function;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import com.dranolio.reading.DebugHelper;
import com.dranolio.reading.config.ServerConfig;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ApiFactory {
    private static final Object LOCK = new Object();
    /**
     * The outer map is keyed by config key and the inner map by interface class, so the same
     * interface under two keys yields two separate instances.
     */
    private static final HashMap<Integer, HashMap<Class, Object>> SERVICE_CACHE = new HashMap<>();
    private static final HashMap<Integer, BaseConfig> CONFIGS = new HashMap<>();

    static {
        //以下为默认配置
        registerConfig(0, new FeedConfig());

        registerConfig(1, new CommonParamsConfig());

        registerConfig(2, new FeedConfigNoSign());

        registerConfig(3, new HotCommentConfig());
    }

    /**
     * 注册配置
     */
    public static void registerConfig(int configKey, BaseConfig config) {
        // Writes take LOCK because interceptors read CONFIGS from OkHttp threads through
        // getConfig.
        synchronized (LOCK) {
            CONFIGS.put(configKey, config);
        }
    }

    private static <T> T createService(int configKey, Class<T> clazz) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // 添加公共参数拦截器
        httpClientBuilder.addInterceptor(chain -> proceedRequest(chain, u -> {
            HttpUrl httpUrl = u.request().url();
            HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
            // The config is fetched on every request, so a map built per call gives each request
            // fresh values; a null map appends nothing.
            Map<String, String> params = getConfig(configKey).getQueryParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // addQueryParameter appends, so a name already present in the request URL
                    // appears twice rather than being replaced.
                    httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            return httpBuilder.build();
        }));
        // 添加超时
        httpClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(10, TimeUnit.SECONDS);
        // 添加Cookie
        httpClientBuilder.cookieJar(CookieJarImpl.getInstance());
        // 添加日志拦截器
        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(DebugHelper.isDebugMode() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Added after the parameter interceptor and before host replacement, so logs show the
        // appended parameters but still the host from the base URL.
        httpClientBuilder.addInterceptor(log);
        // 添加host替换拦截器
        httpClientBuilder.addInterceptor(chain -> proceedRequest(chain, u -> {
            HttpUrl httpUrl = u.request().url();
            HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
            if (getConfig(configKey).isSignRequired()) {
                // The host is swapped only when isSignRequired returns true; keys 2 and 3 return
                // false and keep the host of their own base URL.
                httpBuilder.host(ServerConfig.getInstance().getDefaultHost());
            }

            return httpBuilder.build();
        }));
        // Scalars is registered before Gson, so Observable<String> methods receive the raw body
        // text while model types fall through to Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClientBuilder.build())
                .baseUrl(getBaseUrl(configKey))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(clazz);
    }

    private static Response proceedRequest(Interceptor.Chain chain, Function<Interceptor.Chain, HttpUrl> transform) throws IOException {
        Response response = null;
        try {
            // transform is an RxJava Function whose apply may throw any Exception, which is why
            // the call sits inside the try.
            HttpUrl httpUrl = transform.apply(chain);
            response = chain.proceed(chain.request().newBuilder().url(httpUrl).build());
        } catch (Throwable tr) {
            // 请求失败时把原因交给调用方
            throw tr instanceof IOException ? (IOException) tr : new IOException(tr);
        }

        return response;
    }

    private static String getBaseUrl(int configKey) {
        return getConfig(configKey).getBaseUrl();
    }

    public static BaseConfig getConfig(int key) {
        synchronized (LOCK) {
            // Returns null for an unregistered key; createService then fails with a
            // NullPointerException.
            return CONFIGS.get(key);
        }
    }

    /**
     * 根据clazz和key获取服务实例（有缓存）
     */
    public static <T> T getService(Class<T> clazz) {
        return getService(0, clazz);
    }

    /**
     * 根据clazz和key获取服务实例（有缓存）
     */
    public static <T> T getService(int key, Class<T> clazz) {
        synchronized (LOCK) {
            // The inner map is created first so that the second cacheIfAbsent always has a map to
            // write into.
            cacheIfAbsent(SERVICE_CACHE,
                    key,
                    HashMap::new);
            // createService runs while LOCK is held, and its getConfig call re-enters the same
            // monitor, which Java allows. For example, the first getService(2, AccountApi.class)
            // builds the client, and later calls return the cached object.
            cacheIfAbsent(SERVICE_CACHE.get(key),
                    clazz,
                    () -> createService(key, clazz));
            return (T) SERVICE_CACHE.get(key).get(clazz);
        }
    }

    private static <K, V> void cacheIfAbsent(HashMap<K, V> map, K key, Callable<V> callable) {
        // A failing factory is only printed and nothing is stored, so getService returns null and
        // the next call tries again.
        if (map.get(key) == null) {
            try {
                map.put(key, callable.call());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

package com.dranolio.reading.network;

import c.ac;
import c.u;
import c.x;

import com.dranolio.reading.DebugHelper;
import com.dranolio.reading.config.ServerConfig;

import e.n;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ApiFactory {
    private static final Object LOCK = new Object();
    /**
     * Services are cached per config key, then per interface class; LOCK guards this map together
     * with CONFIGS.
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
        // Replacing a key changes the added entries and host swap on the next request of already
        // cached services, but not their base URL, which is fixed at creation.
        synchronized (LOCK) {
            CONFIGS.put(configKey, config);
        }
    }

    /**
     * Called under LOCK from getService; getConfig re-enters the same monitor, which Java allows.
     */
    private static <T> T createService(int configKey, Class<T> clazz) {
        x.a_2 httpClientBuilder = new x.a_2();
        // 添加公共参数拦截器
        httpClientBuilder.a(chain -> proceedRequest(chain, u -> {
            c.t httpUrl = u.a().a();
            c.t.a_2 httpBuilder = httpUrl.o();
            // Config is read per request, not at build time; a null map adds nothing.
            Map<String, String> headers = getConfig(configKey).getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httpBuilder.a(entry.getKey(), entry.getValue());
                }
            }

            return httpBuilder.c();
        }));
        // 添加超时
        httpClientBuilder.a(10, TimeUnit.SECONDS);
        httpClientBuilder.b(10, TimeUnit.SECONDS);
        // 添加Cookie
        httpClientBuilder.a(CookieJarImpl.getInstance());
        // 添加日志拦截器
        c.b.a_2 log = new c.b.a_2();
        log.a(DebugHelper.isDebugMode() ? c.b.a_2.a_3.BODY : c.b.a_2.a_3.NONE);
        httpClientBuilder.a(log);
        // 添加host替换拦截器
        httpClientBuilder.a(chain -> proceedRequest(chain, u -> {
            c.t httpUrl = u.a().a();
            c.t.a_2 httpBuilder = httpUrl.o();
            // Only configs reporting true get ServerConfig's default host; keys 2 and 3 keep their
            // own.
            if (getConfig(configKey).isSignRequired()) {
                httpBuilder.d(ServerConfig.getInstance().getDefaultHost());
            }

            return httpBuilder.c();
        }));
        n retrofit = new n.a_2()
                .a(httpClientBuilder.a())
                .a(getBaseUrl(configKey))
                .a(e.b.b.c_2.a())
                .a(e.b.a.a_2.a())
                .a(e.a.a.h.a())
                .a();
        return retrofit.a(clazz);
    }

    private static ac proceedRequest(u.a_2 chain, a.a.d.e_2<u.a_2, c.t> transform) {
        ac ret = null;
        try {
            c.t httpUrl = transform.a(chain);
            ret = chain.a(chain.a().e().a(httpUrl).a());
        } catch (Throwable tr) {
            // 请求失败时返回 null
        }

        return ret;
    }

    private static String getBaseUrl(int configKey) {
        return getConfig(configKey).getBaseUrl();
    }

    public static BaseConfig getConfig(int key) {
        synchronized (LOCK) {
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
            cacheIfAbsent(SERVICE_CACHE,
                    key,
                    HashMap::new);
            // If creation throws, the error is printed, nothing is cached, null is returned and
            // the next call retries; an unregistered key ends this way.
            cacheIfAbsent(SERVICE_CACHE.get(key),
                    clazz,
                    () -> createService(key, clazz));
            return (T) SERVICE_CACHE.get(key).get(clazz);
        }
    }

    private static <K, V> void cacheIfAbsent(HashMap<K, V> map, K key, Callable<V> callable) {
        // A stored null counts as absent, so the callable runs again.
        if (map.get(key) == null) {
            try {
                map.put(key, callable.call());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

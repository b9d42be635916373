package com.dranolio.reading.network;

import c.x;

import e.n;

public class GenericApiFactory {

    /**
     * Builds a new client on every call: no caching, cookies, added entries or host swap, and
     * logging is off.
     */
    public static GenericApi create(String baseUrl) {
        x.a_2 httpClientBuilder = new x.a_2();
        // 添加日志拦截器
        c.b.a_2 log = new c.b.a_2();
        log.a(c.b.a_2.a_3.NONE);
        httpClientBuilder.a(log);

        n retrofit = new n.a_2()
                .a(baseUrl)
                .a(httpClientBuilder.a())
                .a(e.b.b.c_2.a())
                .a(e.b.a.a_2.a())
                .a(e.a.a.h.a())
                .a();

        return retrofit.a(GenericApi.class);
    }
}

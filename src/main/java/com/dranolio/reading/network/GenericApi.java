package com.dranolio.reading.network;

import e.c.o;
import e.c.u;

import java.util.Map;

public interface GenericApi {
    /**
     * '.' keeps baseUrl only if it ends in '/'; otherwise its last segment drops.
     */
    @e.c.f(a = ".")
    a.a.e_2<String> get(@u Map<String, String> params);

    @o(a = ".")
    a.a.e_2<String> post(@u Map<String, String> params);
}

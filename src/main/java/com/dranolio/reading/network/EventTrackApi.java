package com.dranolio.reading.network;

import e.c.u;

import java.util.Map;

public interface EventTrackApi {

    /**
     * Reached through key 1, so CommonParamsConfig's entries are added to each call.
     */
    @e.c.f(a = "tracker")
    a.a.e_2<String> eventTrack(@u Map<String, String> params);
}

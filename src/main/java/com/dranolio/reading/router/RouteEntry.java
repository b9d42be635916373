/*
 * Holds one route: the activity class to start, the path it is registered under, and fixed string
 * extras copied into every intent for it. addParams ignores null or empty input, and a later pair
 * with the same key overwrites an earlier one. getParams returns that live map.
 */
package com.dranolio.reading.router;

import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class RouteEntry {
    private Class<?> targetClass;
    private String path;
    private Map<String, String> params = new HashMap<>();

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addParams(Pair<String, String>... newParams) {
        if (newParams == null || newParams.length == 0) {
            return;
        }
        for (Pair<String, String> param : newParams) {
            params.put(param.first, param.second);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }
}

/*
 * Base class for per-service settings. Subclasses give the base URL and may override
 * getQueryParams, for example by returning getCommonParams(), to have parameters added to every
 * request.
 */
package com.dranolio.reading.network;

import java.util.Map;

/**
 * Settings of one ApiFactory service. getQueryParams() is added to every request URL as query
 * parameters; null adds nothing.
 */
public abstract class BaseConfig {

    public abstract String getBaseUrl();

    public Map<String, String> getQueryParams() {
        return null;
    }

    /**
     * True lets ApiFactory swap in ServerConfig's default host.
     */
    public boolean isSignRequired() {
        return true;
    }

    /**
     * The common query parameters, the same set CommonParamsConfig sends, built fresh each call.
     */
    protected Map<String, String> getCommonParams() {
        return new CommonParamsConfig().getQueryParams();
    }
}

/*
 * Stand-in for com.miui.webkit_api.WebSettings of the MIUI web renderer's API, which no registry
 * serves. Written from its caller (webview/MiuiWebView).
 */
package com.miui.webkit_api;

import android.os.Build;

/**
 * Keeps the values set on it. Only the user agent is read back by the app.
 */
public class WebSettings {

    private boolean javaScriptEnabled;
    private boolean appCacheEnabled;
    private String appCachePath;
    private boolean databaseEnabled;
    private boolean domStorageEnabled;
    private int defaultFontSize = 16;
    private int defaultFixedFontSize = 13;
    private int textZoom = 100;
    private int mixedContentMode = 1;
    private String userAgentString = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; "
            + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    WebSettings() {
    }

    public void setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
    }

    public void setAppCacheEnabled(boolean enabled) {
        appCacheEnabled = enabled;
    }

    public void setAppCachePath(String path) {
        appCachePath = path;
    }

    public void setDatabaseEnabled(boolean enabled) {
        databaseEnabled = enabled;
    }

    public void setDomStorageEnabled(boolean enabled) {
        domStorageEnabled = enabled;
    }

    public void setDefaultFontSize(int size) {
        defaultFontSize = size;
    }

    public void setDefaultFixedFontSize(int size) {
        defaultFixedFontSize = size;
    }

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    /**
     * 0 always allow, 1 never allow, 2 compatibility mode.
     */
    public void setMixedContentMode(int mode) {
        mixedContentMode = mode;
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    public void setUserAgentString(String ua) {
        userAgentString = ua;
    }
}

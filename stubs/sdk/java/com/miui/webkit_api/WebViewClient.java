/*
 * Stand-in for com.miui.webkit_api.WebViewClient of the MIUI web renderer's API, which no registry
 * serves. Written from its caller (webview/MiuiWebView, which overrides these methods).
 */
package com.miui.webkit_api;

import android.graphics.Bitmap;

/**
 * Page events of a {@link WebView}. Every method does nothing unless overridden.
 */
public class WebViewClient {

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    /**
     * False lets the web view load the URL itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}

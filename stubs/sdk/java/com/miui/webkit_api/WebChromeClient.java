/*
 * Stand-in for com.miui.webkit_api.WebChromeClient of the MIUI web renderer's API, which no
 * registry serves. Written from its caller (webview/MiuiWebView, which overrides these methods).
 */
package com.miui.webkit_api;

/**
 * Progress and title events of a {@link WebView}. Every method does nothing unless overridden.
 */
public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}

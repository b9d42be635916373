/*
 * Stand-in for com.miui.webkit_api.ValueCallback of the MIUI web renderer's API, which no registry
 * serves. Written from the app's callers (webview/MiuiValueCallback, MiuiWebView, AccountManager).
 */
package com.miui.webkit_api;

/**
 * Receives one value from the web view, e.g. the result of evaluateJavascript.
 */
public interface ValueCallback<T> {

    void onReceiveValue(T value);
}

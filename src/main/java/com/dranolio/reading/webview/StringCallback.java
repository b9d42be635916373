/*
 * Receives the result of evaluateJavascript as a string.
 */
package com.dranolio.reading.webview;

public interface StringCallback {
    void onResult(String result);
}

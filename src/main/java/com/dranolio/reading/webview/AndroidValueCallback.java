/*
 * Adapts a StringCallback to the platform's ValueCallback, casting each value it receives to
 * String and passing it on.
 */
package com.dranolio.reading.webview;

import android.webkit.ValueCallback;

final class AndroidValueCallback implements ValueCallback {

    private final StringCallback callback;

    private AndroidValueCallback(StringCallback callback) {
        this.callback = callback;
    }

    static ValueCallback create(StringCallback callback) {
        return new AndroidValueCallback(callback);
    }

    @Override
    public void onReceiveValue(Object o) {
        callback.onResult((String) o);
    }
}

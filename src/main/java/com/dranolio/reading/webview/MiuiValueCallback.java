/*
 * Adapts a StringCallback to the MIUI ValueCallback, casting each value it receives to String and
 * passing it on.
 */
package com.dranolio.reading.webview;

import com.miui.webkit_api.ValueCallback;

final class MiuiValueCallback implements ValueCallback {

    private final StringCallback callback;

    private MiuiValueCallback(StringCallback callback) {
        this.callback = callback;
    }

    static ValueCallback create(StringCallback callback) {
        return new MiuiValueCallback(callback);
    }

    @Override
    public void onReceiveValue(Object o) {
        callback.onResult((String) o);
    }
}

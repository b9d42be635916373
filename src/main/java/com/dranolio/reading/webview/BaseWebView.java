package com.dranolio.reading.webview;

import android.content.Context;
import android.view.View;

import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.miui.webkit_api.VersionInfo;

/**
 * Common API over the MIUI and platform WebViews, so callers never touch either core directly.
 */
public abstract class BaseWebView {

    /**
     * The returned implementation is fixed for the object's lifetime.
     */
    public static BaseWebView create(Context context) {
        // use the MIUI WebView core when it is recent enough, else the system WebView
        if (VersionInfo.getCoreIntVersion() >= 65538) {
            return new MiuiWebView(context);
        } else {
            return new AndroidWebView(context);
        }
    }

    /**
     * Text zoom percentages chosen by setTextZoom(index); only indexes 0 to 3 are valid, and any
     * other index throws.
     */
    protected int[] zoomLevels = {90, 100, 130, 180};

    protected Context context;

    protected WebViewListener listener;

    public BaseWebView(Context context) {
        this.context = context;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public abstract void setTextZoom(int index);

    public abstract void addJavascriptInterface(MiuiJsApiImpl jsApi, String name);

    public abstract void loadUrl(String url);

    public abstract void reload();

    public abstract void evaluateJavascript(String script, StringCallback callback);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDetach();

    public abstract boolean goBack();

    public abstract void destroy();
}

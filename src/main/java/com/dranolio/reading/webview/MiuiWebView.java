/*
 * Puts the MIUI webkit view behind the BaseWebView interface, with the same listener forwarding,
 * pause and resume, and teardown as the platform version. Cookies are flushed on a background
 * thread after every finished page and on every pause, with no API-level branch. loadUrl replaces
 * the host with the configured default host when the server config is in debug mode. The user
 * agent gets the app version added, and the app cache is stored in a private app directory.
 */
package com.dranolio.reading.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dranolio.reading.DebugHelper;
import com.dranolio.reading.config.ServerConfig;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.utils.PackageUtils;
import com.miui.webkit_api.CookieManager;
import com.miui.webkit_api.WebChromeClient;
import com.miui.webkit_api.WebSettings;
import com.miui.webkit_api.WebView;
import com.miui.webkit_api.WebViewClient;

import java.net.URI;

class MiuiWebView extends BaseWebView {

    /**
     * Null after destroy; evaluateJavascript is the only method that checks for that.
     */
    protected WebView webView;

    /**
     * Created on the first flushCookies call, so it may still be null when destroy runs.
     */
    private HandlerThread handlerThread;

    private Handler handler;

    private MiuiJsApiImpl jsBridge;

    public MiuiWebView(Context context) {
        super(context);
        initWebView();
    }

    private void initWebView() {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                if (MiuiWebView.this.listener != null) {
                    MiuiWebView.this.listener.onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The listener is told first, and the cookie flush is queued afterwards.
                if (MiuiWebView.this.listener != null) {
                    MiuiWebView.this.listener.onPageFinished(url);
                }
                flushCookies();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (MiuiWebView.this.listener != null) {
                    return MiuiWebView.this.listener.shouldOverrideUrl(url);
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (MiuiWebView.this.listener != null) {
                    MiuiWebView.this.listener.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (MiuiWebView.this.listener != null) {
                    MiuiWebView.this.listener.onReceivedTitle(title);
                }
            }
        });
        // The view's own context is passed so that the app cache directory can be found.
        configureSettings(webView.getSettings(), webView.getContext());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView = webView;
    }

    @Override
    public void addJavascriptInterface(MiuiJsApiImpl jsBridge, String name) {
        this.jsBridge = jsBridge;
        webView.addJavascriptInterface(jsBridge, name);
    }

    protected void configureSettings(WebSettings settings, Context context) {
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // MODE_PRIVATE keeps the cache in the app's private directory.
        settings.setAppCachePath(context.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(13);
        settings.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setUserAgentString(settings.getUserAgentString() + " agatha XiaoMi/MiuiBrowser/4.3" + getUserAgentSuffix());
        // Debugging here follows DebugHelper instead of the build type.
        WebView.setWebContentsDebuggingEnabled(DebugHelper.isDebugMode());
    }

    @Override
    public void setTextZoom(int index) {
        webView.getSettings().setTextZoom(zoomLevels[index]);
    }

    @Override
    public void loadUrl(String url) {
        if (ServerConfig.getInstance().isDebugMode()) {
            String host = URI.create(url).getHost();
            // URLs without a host, such as "about:blank", are loaded unchanged.
            if (!TextUtils.isEmpty(host)) {
                url = url.replaceFirst(host, ServerConfig.getInstance().getDefaultHost());
            }
        }
        webView.loadUrl(url);
    }

    @Override
    public void reload() {
        // Posting puts the reload on the view's thread, so callers on other threads can use it. The
        // view is bound now, so a destroy() before the task runs leaves it nothing to read.
        webView.post(webView::reload);
    }

    @Override
    public void evaluateJavascript(String script, StringCallback callback) {
        if (webView == null) {
            LogManager.log("WebView has been destroyed!!!");
        } else {
            // When the callback is null, null is passed and the result is thrown away.
            webView.evaluateJavascript(script, callback == null ? null : MiuiValueCallback.create(callback));
        }
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void onPause() {
        // The flush is queued before the view pauses, so cookies from the current page are saved.
        flushCookies();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    public void onDetach() {

    }

    @Override
    public boolean goBack() {
        // Returns true only when a page in the history handled the back press.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Releases the bridge, detaches the view from its parent, destroys it and quits the cookie
     * thread. Call this once, as webView is null afterwards.
     */
    @Override
    public void destroy() {
        if (jsBridge != null) {
            jsBridge.release();
        }
        if (webView.getParent() != null) {
            ViewGroup container = (ViewGroup) webView.getParent();
            container.removeView(webView);
        }
        webView.destroy();
        webView = null;
        if (handlerThread != null) {
            // Stops the cookie thread after it has run any flush messages already due.
            handlerThread.quitSafely();
        }
    }

    /**
     * Starts the background thread and handler the first time it is called, then each call posts
     * message 1, which makes the MIUI CookieManager flush on that thread.
     */
    private void flushCookies() {
        if (handler == null) {
            handlerThread = new HandlerThread("background",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        CookieManager.getInstance().flush();
                    }
                }
            };
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * For example, version 1.2 gives " dranolio/1.2 ".
     */
    public static String getUserAgentSuffix() {
        // Relies on PackageUtils for the version name.
        return " dranolio/" + PackageUtils.getVersionName() + " ";
    }
}

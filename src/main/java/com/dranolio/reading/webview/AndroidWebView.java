/*
 * Puts the platform WebView behind the BaseWebView interface. The constructor builds the view,
 * adds clients that pass page events to the listener, applies the settings and prepares cookie
 * storage. Cookies are saved after each page finishes: below Lollipop through CookieSyncManager,
 * and from Lollipop on by a flush on a background thread that is also requested on pause. When
 * there is no network, pages load from cache only until the first one finishes. After destroy the
 * view field is null, and evaluateJavascript is the only method that checks for that.
 */
package com.dranolio.reading.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranolio.reading.BuildConfig;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.utils.NetworkUtils;

class AndroidWebView extends BaseWebView {

    protected WebView webView;

    /**
     * Set by configureSettings when the device is offline, and cleared by the first
     * onPageFinished, which then puts the normal cache mode back.
     */
    private boolean needsCacheReset;

    /**
     * True on API 21 and above, where CookieManager.flush() replaces CookieSyncManager.
     */
    private boolean isModernCookieManager;

    /**
     * handlerThread and handler are created together on the first flushCookies call and stay null
     * until then, which is why destroy checks for null.
     */
    private HandlerThread handlerThread;

    private Handler handler;

    /**
     * Kept only so destroy can release it.
     */
    private MiuiJsApiImpl jsBridge;

    public AndroidWebView(Context context) {
        super(context);
        initWebView();
    }

    @SuppressLint({"NewApi", "JavascriptInterface"})
    private void initWebView() {
        // A local view is configured completely and only then stored in the field.
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                if (AndroidWebView.this.listener != null) {
                    AndroidWebView.this.listener.onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The reset happens once, on the first finished page after an offline start, so
                // later loads can use the network again.
                if (needsCacheReset) {
                    needsCacheReset = false;
                    view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
                if (!isModernCookieManager) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    flushCookies();
                }
                if (AndroidWebView.this.listener != null) {
                    AndroidWebView.this.listener.onPageFinished(url);
                }
            }

            // When there is no listener, returning false lets the WebView load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (AndroidWebView.this.listener != null) {
                    return AndroidWebView.this.listener.shouldOverrideUrl(url);
                }
                return false;
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (AndroidWebView.this.listener != null) {
                    AndroidWebView.this.listener.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (AndroidWebView.this.listener != null) {
                    AndroidWebView.this.listener.onReceivedTitle(title);
                }
            }
        });
        configureSettings(webView.getSettings());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView = webView;
        // The cookie branches in onPageFinished and onPause depend on this flag.
        isModernCookieManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (!isModernCookieManager) {
            // noinspection deprecation
            CookieSyncManager.createInstance(context.getApplicationContext());
        } else {
            // Lets this view store third-party cookies; before Lollipop there is no such call.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    @Override
    public void addJavascriptInterface(MiuiJsApiImpl jsBridge, String name) {
        // The bridge is added under the given name, which is the name page scripts use to reach
        // it.
        this.jsBridge = jsBridge;
        webView.addJavascriptInterface(jsBridge, name);
    }

    /**
     * Protected so a subclass can change settings; the constructor calls it before the view is
     * stored in the field.
     */
    protected void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(13);
        settings.setTextZoom(100);
        settings.setNeedInitialFocus(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets pages loaded over HTTPS load some HTTP content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // without network, load from cache only until the first page has finished
        if (!NetworkUtils.isNetworkConnected()) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            needsCacheReset = true;
        }
        // Adds a fixed suffix to the default user agent that the server can detect.
        settings.setUserAgentString(settings.getUserAgentString() + " agatha XiaoMi/MiuiBrowser/4.3");
        // Debug builds enable debugging, whatever the case of the build type's name.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.BUILD_TYPE.equalsIgnoreCase("Debug"));
    }

    @Override
    public void setTextZoom(int index) {
        // Example: index 2 sets text zoom to 130 percent.
        webView.getSettings().setTextZoom(zoomLevels[index]);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void reload() {
        // Queues the reload on the view's message queue instead of running it at once.
        webView.post(webView::reload);
    }

    @Override
    public void evaluateJavascript(String script, StringCallback callback) {
        if (webView == null) {
            LogManager.log("WebView has been destroyed!!!");
        } else {
            // A null callback is passed as null, so the script runs and its result is thrown away.
            webView.evaluateJavascript(script, callback == null ? null : AndroidValueCallback.create(callback));
        }
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void onPause() {
        // Only Lollipop and above flush on pause; older versions only sync cookies when a page
        // finishes.
        if (isModernCookieManager) {
            flushCookies();
        }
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
        // The return value tells the caller whether the back press was handled through the page
        // history.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        // The steps are: release the bridge, take the view out of its parent, destroy it, and
        // clear the field.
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
            // quitSafely still runs flush messages that were already due, so a flush just queued
            // is not lost.
            handlerThread.quitSafely();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void flushCookies() {
        // Each call sends a message with what 1, and the background looper runs the flush so the
        // caller's thread doesn't block on disk writes.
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
}

/*
 * Stand-in for com.miui.webkit_api.WebView of the MIUI web renderer's API, which no registry
 * serves. Written from its caller (webview/MiuiWebView) and the callers of BaseWebView.getView().
 */
package com.miui.webkit_api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A view that stands where the MIUI renderer would draw. It renders nothing and fetches nothing: it
 * keeps its settings, JavaScript interfaces, evaluated scripts and the URLs it loaded (the history
 * behind canGoBack/goBack), and tells its clients that each page started and finished. Those events
 * are posted to the main thread's handler, so they arrive after loadUrl, reload or goBack returns.
 */
public class WebView extends FrameLayout {

    private static volatile boolean sWebContentsDebuggingEnabled;

    /**
     * Timers are process-wide, as pauseTimers/resumeTimers act on every web view.
     */
    private static volatile boolean sTimersPaused;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final WebSettings settings = new WebSettings();

    private final Map<String, Object> javascriptInterfaces = new LinkedHashMap<>();

    private final List<String> evaluatedScripts = Collections.synchronizedList(new ArrayList<String>());

    private final List<String> history = new ArrayList<>();

    private int historyIndex = -1;

    private WebViewClient webViewClient = new WebViewClient();

    private WebChromeClient webChromeClient = new WebChromeClient();

    private boolean paused;

    private boolean destroyed;

    public WebView(Context context) {
        super(context);
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        sWebContentsDebuggingEnabled = enabled;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client != null ? client : new WebViewClient();
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client != null ? client : new WebChromeClient();
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /**
     * Adds the URL to the history (dropping any forward entries) and announces the page.
     */
    public void loadUrl(String url) {
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(url);
        historyIndex = history.size() - 1;
        announce(url);
    }

    /**
     * Announces the current page again.
     */
    public void reload() {
        String url = getUrl();
        if (url != null) {
            announce(url);
        }
    }

    public boolean canGoBack() {
        return historyIndex > 0;
    }

    public void goBack() {
        if (canGoBack()) {
            historyIndex--;
            announce(history.get(historyIndex));
        }
    }

    /**
     * Keeps the script; there is no page to run it in, so the callback (when given) hears null,
     * posted like the page events.
     */
    public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        evaluatedScripts.add(script);
        if (resultCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onReceiveValue(null);
                }
            });
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void pauseTimers() {
        sTimersPaused = true;
    }

    public void resumeTimers() {
        sTimersPaused = false;
    }

    /**
     * Drops pending events; no event is sent afterwards.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    /**
     * The URL of the current history entry, or null before the first loadUrl.
     */
    public String getUrl() {
        return historyIndex >= 0 ? history.get(historyIndex) : null;
    }

    /**
     * For tests and observers: every script passed to evaluateJavascript, in order.
     */
    public List<String> getEvaluatedScripts() {
        synchronized (evaluatedScripts) {
            return new ArrayList<>(evaluatedScripts);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public static boolean isWebContentsDebuggingEnabled() {
        return sWebContentsDebuggingEnabled;
    }

    public static boolean areTimersPaused() {
        return sTimersPaused;
    }

    private void announce(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                webViewClient.onPageStarted(WebView.this, url, null);
                webChromeClient.onProgressChanged(WebView.this, 100);
                webViewClient.onPageFinished(WebView.this, url);
            }
        });
    }
}

/*
 * Shows a given URL in a BaseWebView under an optional action bar and exposes a MiuiJsApiImpl to
 * the page under the JavaScript name miui. start passes the title, URL and show-title flag as
 * extras. initContent builds the web view, reads the extras and loads the URL last. The lifecycle
 * methods forward resume, pause and destroy to the web view, and link taps go through Router or
 * DetailActivity instead of loading in place.
 */
package com.dranolio.reading.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranolio.reading.R;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.router.Router;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.view.ActionBarView;
import com.dranolio.reading.webview.BaseWebView;
import com.dranolio.reading.webview.WebViewListener;

public class CommonWebViewActivity extends SwipeBackActivity {
    private LinearLayout contentLayout;
    private BaseWebView webView;
    private ActionBarView actionBar;

    /**
     * Read from the intent; if titleShown is true and no title was passed, the page title fills
     * the bar later.
     */
    private boolean titleShown;
    private String title;
    private String url;

    public static void start(Context context, CharSequence title, String url, boolean isTitleShown) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("general_title", title);
        intent.putExtra("general_url", url);
        intent.putExtra("general_show_title", isTitleShown);
        context.startActivity(intent);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_common_web_view);
        actionBar = findViewById(R.id.general_action_bar);
        contentLayout = findViewById(R.id.content_layout);

        webView = BaseWebView.create(this);
        View webviewView = webView.getView();
        webView.setListener(new WebViewListener() {
            @Override
            public void onReceivedTitle(String pageTitle) {
                // A page title is used only if the bar is meant to show and no title was passed
                // in, so a caller-supplied title always wins. The bar is made visible here because
                // initContent does not show it in this case.
                if (titleShown && TextUtils.isEmpty(title)) {
                    title = pageTitle;
                    actionBar.setVisibility(View.VISIBLE);
                    actionBar.setTitle(title);
                }
            }

            @Override
            public boolean shouldOverrideUrl(String url) {
                // Taps within the throttle window are swallowed; returning true keeps the web view
                // from loading them.
                if (ClickThrottle.isRapidClick()) {
                    return true;
                }
                // App routes with the feed or dranolio scheme are tried first, then any remaining
                // http or https link opens in DetailActivity. Everything else is left to the web
                // view.
                if (Router.open(CommonWebViewActivity.this, url)) {
                    return true;
                }
                if (null != url && (url.startsWith("http"))) {
                    DetailActivity.launch(CommonWebViewActivity.this, url, "false");
                    return true;
                }
                return false;
            }
        });

        webView.addJavascriptInterface(new MiuiJsApiImpl(this, webView), "miui");

        webviewView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentLayout.addView(webviewView);

        // The extras are read before loadUrl, so onReceivedTitle already sees the final titleShown
        // and title.
        titleShown = getIntent().getBooleanExtra("general_show_title", false);
        title = getIntent().getStringExtra("general_title");
        url = getIntent().getStringExtra("general_url");
        if (!titleShown) {
            // hide title bar
            actionBar.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(title)) {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.setTitle(title);
        }

        webView.loadUrl(url);
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(contentLayout);
        StatusBarUtils.setStatusBarLightMode(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroys the web view once and clears the field so the view is not used again.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

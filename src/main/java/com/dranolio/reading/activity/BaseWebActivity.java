/*
 * Base for activities that host a single web view and expose the JS bridge to pages as "miui".
 * Links the page tries to open are handled in the app by the router, opened in a DetailActivity
 * when they are http(s), or otherwise left to the web view. On each pause the page is asked for
 * its pending request data through the bridge. On destroy that JSON array is replayed as JSON
 * requests, so requests queued by the page are still sent after the screen closes. Subclasses
 * supply only the start URL.
 */
package com.dranolio.reading.activity;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.router.Router;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.JsonRequestUtils;
import com.dranolio.reading.webview.BaseWebView;
import com.dranolio.reading.webview.WebViewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebActivity extends SwipeBackActivity {

    protected BaseWebView webDelegate;
    protected MiuiJsApiImpl jsBridge;
    private String delegateRequestData;

    @Override
    protected void initContent() {
        webDelegate = BaseWebView.create(this);
        webDelegate.setListener(new WebViewListener() {
            @Override
            public boolean shouldOverrideUrl(String url) {
                // Returning true during a rapid click drops the navigation completely, so a double
                // tap does not open two screens.
                if (ClickThrottle.isRapidClick()) {
                    return true;
                }
                if (Router.open(BaseWebActivity.this, url)) {
                    return true;
                } else if (url != null && url.startsWith("http")) {
                    DetailActivity.launch(BaseWebActivity.this, url, "false");
                    return true;
                }
                return false;
            }
        });

        jsBridge = new MiuiJsApiImpl(this, webDelegate);
        webDelegate.addJavascriptInterface(jsBridge, "miui");
        webDelegate.loadUrl(initUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        webDelegate.onResume();
    }

    @Override
    public void onPause() {
        // The reply arrives asynchronously, and only the last value received before onDestroy is
        // reported.
        jsBridge.callJs("getDelegateRequestData", data -> delegateRequestData = data);
        super.onPause();
        webDelegate.onPause();
    }

    @Override
    public void onStop() {
        webDelegate.onDetach();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Sends the data captured at the last pause. If the page never answered, the field is
        // still empty and nothing is sent.
        reportRequests();
        if (webDelegate != null) {
            webDelegate.destroy();
            webDelegate = null;
        }
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    private void reportRequests() {
        try {
            if (TextUtils.isEmpty(delegateRequestData)) {
                return;
            }
            // Each element needs "type", "url" and "data". A type of "post" in any letter case
            // sends a POST, and any other type does not. For example,
            // [{"type":"POST","url":"u","data":"{}"}] sends one POST to u. A missing key throws
            // JSONException, which ends the loop and skips the remaining entries.
            JSONArray array = new JSONArray(delegateRequestData);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject object = array.getJSONObject(i);
                boolean isPost = "post".equalsIgnoreCase(object.getString("type"));
                JsonRequestUtils.sendJsonRequest(object.getString("url"), object.getString("data"), isPost);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected abstract String initUrl();
}

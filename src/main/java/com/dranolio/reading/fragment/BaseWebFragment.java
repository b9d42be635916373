package com.dranolio.reading.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.router.Router;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.JsonRequestUtils;
import com.dranolio.reading.webview.BaseWebView;
import com.dranolio.reading.webview.WebViewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebFragment extends BaseFragment {

    protected MiuiJsApiImpl jsBridge;
    private BaseWebView webDelegate;
    private String delegateRequestData;
    private boolean delegateReady;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (webDelegate != null) {
            webDelegate.destroy();
        }
        webDelegate = BaseWebView.create(g());
        webDelegate.setListener(new WebViewListener() {
            @Override
            public boolean shouldOverrideUrl(String url) {
                if (ClickThrottle.isRapidClick()) {
                    return true;
                }
                if (Router.open(g(), url)) {
                    return true;
                } else if (url != null && url.startsWith("http")) {
                    Intent intent = new Intent(g(), DetailActivity.class);
                    intent.putExtra("url", url);
                    BaseWebFragment.this.a(intent);
                    return true;
                }
                return false;
            }
        });

        jsBridge = new MiuiJsApiImpl(g(), webDelegate);
        webDelegate.addJavascriptInterface(jsBridge, "miui");
        delegateReady = true;
        return super.a(inflater, container, savedInstanceState);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        webDelegate.loadUrl(getUrl());
    }

    protected abstract String getUrl();

    @Override
    public void q() {
        super.q();
        webDelegate.onResume();
    }

    @Override
    public void r() {
        jsBridge.callJs("getDelegateRequestData", data -> delegateRequestData = data);
        super.r();
        webDelegate.onPause();
    }

    @Override
    public void b(boolean isVisibleToUser) {
        super.b(isVisibleToUser);
        if (isVisibleToUser) {
            if (webDelegate != null) {
                webDelegate.onResume();
            }
        } else {
            if (webDelegate != null) {
                webDelegate.onPause();
            }
        }
    }

    @Override
    public void s() {
        super.s();
        webDelegate.onDetach();
    }

    @Override
    public void t() {
        reportRequests();
        delegateReady = false;
        super.t();
    }

    @Override
    public void u() {
        if (webDelegate != null) {
            webDelegate.destroy();
            webDelegate = null;
        }
        super.u();
    }

    public BaseWebView getWebDelegate() {
        return delegateReady ? webDelegate : null;
    }

    @Override
    public void j(Bundle outState) {
        super.j(outState);
    }

    public void updateTabChannel(String url) {
        jsBridge.callJsWithArg("tabUpdateChannel", url, null);
    }

    public void notifyEnterTab() {
        jsBridge.callJs("enterTab", null);
    }

    public void notifyLeaveTab() {
        jsBridge.callJs("leaveTab", null);
    }

    public void notifyClickCurrentTab() {
        jsBridge.callJs("clickCurrentTab", null);
    }

    @SuppressLint("CheckResult")
    private void reportRequests() {
        try {
            if (TextUtils.isEmpty(delegateRequestData)) {
                return;
            }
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
}

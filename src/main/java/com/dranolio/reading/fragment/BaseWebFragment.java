/*
 * Base fragment that hosts a web view with the JS bridge exposed as "miui", using the same link
 * routing and pending-request replay as BaseWebActivity. The web view is created in onCreateView,
 * loaded in onViewCreated and kept until onDestroy. getWebDelegate hides it between onDestroyView
 * and the next onCreateView through delegateReady. Tab hosts drive the page through the notify and
 * update methods, which call named JavaScript functions. Visibility hints pause or resume the web
 * view when FragmentSwitcher hides or shows the fragment.
 */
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
    /**
     * True only from onCreateView until onDestroyView, that is, while a view exists.
     */
    private boolean delegateReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is created again, the previous web view is destroyed first so only one
        // stays alive.
        if (webDelegate != null) {
            webDelegate.destroy();
        }
        webDelegate = BaseWebView.create(getActivity());
        webDelegate.setListener(new WebViewListener() {
            @Override
            public boolean shouldOverrideUrl(String url) {
                if (ClickThrottle.isRapidClick()) {
                    return true;
                }
                if (Router.open(getActivity(), url)) {
                    return true;
                } else if (url != null && url.startsWith("http")) {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("url", url);
                    // Unlike BaseWebActivity, this starts DetailActivity with only the "url"
                    // extra.
                    BaseWebFragment.this.startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        jsBridge = new MiuiJsApiImpl(getActivity(), webDelegate);
        webDelegate.addJavascriptInterface(jsBridge, "miui");
        delegateReady = true;
        // Subclasses call this first and then build their own view around
        // getWebDelegate().getView(), as MainFragment does.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webDelegate.loadUrl(getUrl());
    }

    protected abstract String getUrl();

    @Override
    public void onResume() {
        super.onResume();
        webDelegate.onResume();
    }

    @Override
    public void onPause() {
        // The page replies asynchronously, and the last reply is what onDestroyView replays.
        jsBridge.callJs("getDelegateRequestData", data -> delegateRequestData = data);
        super.onPause();
        webDelegate.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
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
    public void onStop() {
        super.onStop();
        webDelegate.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Replays what the page reported at the last pause. The web view itself lives on until
        // onDestroy.
        reportRequests();
        delegateReady = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webDelegate != null) {
            webDelegate.destroy();
            webDelegate = null;
        }
        super.onDestroy();
    }

    public BaseWebView getWebDelegate() {
        // Returns null before the first onCreateView and after each onDestroyView, even while the
        // web view object still exists.
        return delegateReady ? webDelegate : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void updateTabChannel(String url) {
        // Passes url as the argument to the page's tabUpdateChannel function; a null callback
        // ignores any reply.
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

/*
 * Web tab fragment that places BaseWebFragment's web view in a tab layout and lays a placeholder
 * view over it to hide page reloads and screen transitions. Tab 0, taken from the fragment's tag,
 * gets a home layout with a search bar and a loading drawable that covers the page until the first
 * finish, then fades out over 800 ms. Other tabs get a plain layout padded below the status bar.
 * Before leaving for search, a detail page or a routed link, a snapshot of the web view is put on
 * the placeholder so the page does not flash, and onResume removes it shortly after return. The
 * loaded flag records that the page finished and the first reveal is done.
 */
package com.dranolio.reading.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import com.dranolio.reading.R;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.SearchActivity;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.router.Router;
import com.dranolio.reading.webview.WebViewListener;


public class MainFragment extends BaseWebFragment {

    private ViewGroup container;
    private View placeholderView;
    private ViewPropertyAnimator fadeAnimator;

    /**
     * Set false at every page start. Set true once the placeholder is revealed on tab 0, or when
     * the page finishes on other tabs.
     */
    private boolean loaded = false;

    /**
     * Runs 900 ms after the first finish on tab 0, 100 ms after the 800 ms fade ends. It hides the
     * placeholder, restores full alpha for the next snapshot and tells the page enterApp once.
     */
    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!loaded) {
                placeholderView.setVisibility(View.INVISIBLE);
                placeholderView.setAlpha(1.0f);
                jsBridge.callJs("enterApp", null);

                loaded = true;
            }
        }
    };

    /**
     * Hides the placeholder only after the initial load, so resuming during the first load keeps
     * the loading cover in place.
     */
    private Runnable hidePlaceholderRunnable = new Runnable() {
        @Override
        public void run() {
            if (loaded) {
                placeholderView.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super creates the web view and sets delegateReady, so getWebDelegate is non-null below.
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() == null) {
            // The bare web view is returned with no tab layout, and the listener installed by
            // BaseWebFragment stays in effect.
            return getWebDelegate().getView();
        } else {
            String indexStr = getTag();
            // The tag is the tab index as text, so tag "2" gives index 2. A non-numeric tag throws
            // NumberFormatException.
            int tabIndex = indexStr != null ? Integer.valueOf(indexStr) : 0;
            ViewGroup rootView;
            if (tabIndex == 0) {
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
                ViewGroup webLayout = rootView.findViewById(R.id.web_container);
                this.container = webLayout;

                View webView = getWebDelegate().getView();
                webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webLayout.addView(webView);

                //set listener for search icon
                rootView.findViewById(R.id.tv_home_search).setOnClickListener(v -> {
                    showSnapshot();
                    startActivity(new Intent(getActivity(), SearchActivity.class));

                    EventTracker.trackEvent("顶部搜索框", "搜索", "点击", "首页搜索框", null, null);
                });

            } else {
                ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);
                mainLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(), 0, 0);
                rootView = mainLayout;

                View webView = getWebDelegate().getView();
                webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mainLayout.addView(webView);
                this.container = mainLayout;
            }
            placeholderView = new View(getContext());
            // Added after the web view, so it is drawn on top of it.
            this.container.addView(placeholderView);
            placeholderView.setVisibility(View.INVISIBLE);


            // Replaces the listener set by BaseWebFragment, so the routing below is what this
            // fragment uses.
            getWebDelegate().setListener(new WebViewListener() {
                // Stops a page that finishes twice from restarting the fade; it is reset at each
                // page start.
                boolean finished = false;

                @Override
                public void onPageStarted(String url) {
                    if (tabIndex == 0) {
                        placeholderView.setBackground(getResources().getDrawable(R.drawable.main_fragment_loading_view));
                        placeholderView.setVisibility(View.VISIBLE);
                    }

                    loaded = false;
                    finished = false;
                }

                @Override
                public void onPageFinished(String url) {
                    // Only the first finish after a start animates. Later finishes, and every
                    // finish on other tabs, only mark the page loaded.
                    if (tabIndex == 0 && !finished) {
                        fadeAnimator = placeholderView.animate().alpha(0).setDuration(800);
                        fadeAnimator.start();
                        MainFragment.this.container.postDelayed(hideLoadingRunnable, 900);
                    } else {
                        loaded = true;
                    }
                    finished = true;
                }

                @Override
                public boolean shouldOverrideUrl(String url) {
                    if (ClickThrottle.isRapidClick()) {
                        return true;
                    }
                    Uri uri = Uri.parse(url == null ? "" : url);
                    if ("feed".equals(uri.getScheme()) || "dranolio".equals(uri.getScheme())) {
                        if ("web.goto".equals(uri.getHost())) {
                            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                            uriBuilder.appendQueryParameter("from_feed_encode", "true");
                            Router.open(getActivity(), uriBuilder.toString());

                            showSnapshot();
                            return true;
                        }
                    } else if (url != null && url.startsWith("http")) {
                        // The snapshot is placed before DetailActivity starts, so the departing
                        // screen shows a still image.
                        showSnapshot();
                        DetailActivity.launch(getActivity(), url, "true");
                        return true;
                    }
                    return false;
                }
            });
            return rootView;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Covers the web view with a full-opacity still of the current page. If capture fails the
     * drawable is null, the placeholder has no background and the web view shows through.
     */
    private void showSnapshot() {
        placeholderView.setAlpha(1.0f);
        Drawable drawable = captureSnapshot(getWebDelegate().getView());
        placeholderView.setBackground(drawable);
        placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * The bitmap is copied before the drawing cache is disabled, because disabling the cache
     * releases the cached bitmap.
     */
    private Drawable captureSnapshot(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap cache = view.getDrawingCache();
        Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
        view.setDrawingCacheEnabled(false);
        if (bitmap == null) {
            return null;
        }

        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    protected String getUrl() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("fragment_url");
        } else {
            LogManager.log("MainFragment", "getUrl :: url is null.");
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without arguments the view is the bare web view, with no container or placeholder.
        if (!isHidden() && container != null) {
            // Removes a snapshot left over from leaving the screen 80 ms after return. The
            // container is only non-null when arguments were given.
            container.postDelayed(hidePlaceholderRunnable, 80);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.error("MainFragment", "onActivityResult: resultCode " + resultCode);
        // Request code 1 with RESULT_OK passes the "selected_url" extra to the page's tab channel
        // update.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            updateTabChannel(data.getStringExtra("selected_url"));
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the fade and any pending runnables so nothing touches the placeholder after the
        // view is gone.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        if (container != null) {
            container.removeCallbacks(hidePlaceholderRunnable);
            container.removeCallbacks(hideLoadingRunnable);
        }
        super.onDestroyView();
    }
}

/*
 * Runs the search screen on the inherited web view: the view sits in the search container, its
 * start URL opens the search page with an optional keyword from the intent, and searches go to the
 * page through jsBridge.callSearch. The same intent keyword prefills the edit box. A text watcher
 * keeps the clear and search buttons in step with the text, and location permission is requested
 * on entry so a location fix can start.
 */
package com.dranolio.reading.activity;

import android.Manifest;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.manager.LocationManager;
import com.dranolio.reading.utils.FeedUrls;
import com.dranolio.reading.utils.KeyboardUtils;
import com.dranolio.reading.utils.PermissionUtils;
import com.dranolio.reading.utils.StatusBarUtils;

public class SearchActivity extends BaseWebActivity implements View.OnClickListener {
    private EditText searchEditText;
    private TextView searchButton;
    private ImageView exitButton;
    private ImageView clearButton;

    @Override
    protected void initContent() {
        // Base setup runs first; webDelegate and jsBridge used below are inherited from
        // BaseWebActivity.
        super.initContent();
        setContentView(R.layout.activity_search);

        //装载WebView
        FrameLayout webContainer = findViewById(R.id.search_container);
        View webView = webDelegate.getView();
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the web view beneath the container's other children, since a FrameLayout
        // draws children in index order.
        webContainer.addView(webView, 0);

        initViews();

        //请求位置权限
        PermissionUtils.of(Manifest.permission.ACCESS_COARSE_LOCATION)
                .setAllGrantedListener(new PermissionUtils.AllGrantedListener() {
                    // Location is requested only when the permission is granted; a denial is
                    // ignored.
                    @Override
                    public void onAllGranted() {
                        LocationManager.getInstance().requestLocation(null);
                    }

                    @Override
                    public void onSomeDenied() {
                    }
                })
                .request();
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.search_bar_layout));
        StatusBarUtils.setStatusBarLightMode(this, true);
    }

    @Override
    protected String initUrl() {
        // The keyword goes URI-encoded inside the fragment after #page=search: "a b" gives
        // ...#page=search&keyword=a%20b, and a null or empty extra leaves the plain search page.
        String url = FeedUrls.getFeedBaseUrl() + "#page=search";

        //填充默认的搜索词
        String keyWords = getIntent().getStringExtra("search_key_words");
        if (!TextUtils.isEmpty(keyWords)) {
            url += "&keyword=" + Uri.encode(keyWords);
        }
        return url;
    }

    private void initViews() {
        // bindSearchViews must run first, and the button lookups must precede setText below,
        // because setText fires afterTextChanged, which touches clearButton and searchButton.
        bindSearchViews();
        searchButton = findViewById(R.id.tv_search_button);
        exitButton = findViewById(R.id.iv_exit_search);
        clearButton = findViewById(R.id.iv_clear_search_text);
        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        String keyWords = getIntent().getStringExtra("search_key_words");
        if (!TextUtils.isEmpty(keyWords)) {
            searchEditText.setText(keyWords);
            searchEditText.setSelection(keyWords.length());
            // The cursor goes to the end of the prefilled text, and the keyboard is hidden by a
            // post 100 ms later.
            searchEditText.postDelayed(() -> KeyboardUtils.hideSoftInput(searchEditText), 100);
        }
    }

    private void bindSearchViews() {
        searchEditText = findViewById(R.id.et_search_edit);
        searchEditText.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clear shows for any text, even spaces, but search needs non-blank text: "  "
                // shows clear and keeps search disabled.
                clearButton.setVisibility(s.length() != 0 ? View.VISIBLE : View.GONE);
                searchButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action hides the keyboard, searches the trimmed text and
                // returns true to consume the action; other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideSoftInput(v);
                    doSearch(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void doSearch(String keyword) {
        jsBridge.callSearch(keyword);
    }

    public void setSearchText(String key) {
        // Replacing the text runs the same watcher, so the button states follow.
        searchEditText.setText(key);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the edit box only logs an event; clearing empties the text, which through
            // the watcher hides clear and disables search.
            case R.id.et_search_edit:
                EventTracker.trackEvent("\u9876\u90e8\u641c\u7d22\u6846", "\u641c\u7d22", "\u70b9\u51fb",
                        "\u641c\u7d22\u7ed3\u679c\u9875\u641c\u7d22\u6846", null, null);
                break;
            case R.id.iv_clear_search_text:
                searchEditText.setText("");
                break;
            case R.id.iv_exit_search:
                finish();
                break;
            case R.id.tv_search_button:
                KeyboardUtils.hideSoftInput(v);
                doSearch(searchEditText.getText().toString().trim());
                EventTracker.trackEvent("\u9876\u90e8\u641c\u7d22\u6846", "\u641c\u7d22", "\u70b9\u51fb",
                        "\u641c\u7d22\u6309\u94ae", null, null);
                break;
        }
    }
}

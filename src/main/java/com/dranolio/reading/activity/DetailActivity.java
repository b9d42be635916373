/*
 * Hosts one article, video or atlas page in a web view and adds a bottom comment bar with comment,
 * share and collect actions. The web delegate's listener drives the flow: links are routed to new
 * screens, and a snapshot overlay freezes the old page behind them. When the page first finishes
 * loading, atlas pages fade out their overlay and video pages darken the status bar. Pages opened
 * with from_feed fetch session data from the page script, time the visit through ActivityTracker
 * stack states, and report the duration when the activity leaves the top or is destroyed.
 */
package com.dranolio.reading.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.router.Router;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.CommentUtils;
import com.dranolio.reading.utils.JsonRequestUtils;
import com.dranolio.reading.utils.KeyboardUtils;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.utils.UrlUtils;
import com.dranolio.reading.view.CommentBar;
import com.dranolio.reading.view.ShareDialogView;
import com.dranolio.reading.webview.WebViewListener;
import com.dranolio.reading.widget.ThemedDialogBuilder;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overlay view sits above the web view in the container and is shared by the link handler, the
 * atlas fade-in, onResume and the click handlers; pageFinished gates every hide of it.
 */
public class DetailActivity extends BaseWebActivity implements View.OnClickListener {
    private boolean pageFinished = false;
    private FrameLayout container;
    private View contentView;
    private View overlayView;
    private CommentBar commentBar;
    private ImageView collectButton;
    private ViewPropertyAnimator overlayAnimator;
    private String sessionData;
    private long enterTime;
    private boolean isVideo = false;
    private boolean isAtlas = false;
    private boolean fromFeed = false;
    private Map<String, String> urlParams;
    private int stackState;

    /**
     * The "url" and "from_feed" extras set here are read back by initUrl and initViews; fromFeed
     * must be the text "true" to turn on duration tracking.
     */
    public static void launch(Activity activity, String url, String fromFeed) {
        Intent intent = new Intent(activity, DetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("from_feed", fromFeed);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bga_sbl_activity_forward_enter, R.anim.bga_sbl_activity_forward_exit);
    }

    @Override
    protected void initContent() {
        super.initContent();
        setContentView(R.layout.activity_detail);
        webDelegate.setTextZoom(NewsSettingsPrefs.getTextScaleSize());
        container = findViewById(R.id.detail_container);
        // The web view is inserted at index 0 so the overlay added next always draws above it.
        contentView = webDelegate.getView();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        container.addView(contentView, 0);
        overlayView = new View(getBaseContext());
        container.addView(overlayView);
        overlayView.setVisibility(View.INVISIBLE);
        webDelegate.setListener(new WebViewListener() {
            @Override
            public boolean shouldOverrideUrl(String url) {
                if (ClickThrottle.isRapidClick()) {
                    return true;
                }

                if (Router.open(DetailActivity.this, url)) {
                    showSnapshotOverlay();

                    return true;
                } else if (url != null && url.startsWith("http")) {
                    if (url.contains("comment-detail")) {
                        CommentDetailActivity.start(DetailActivity.this, url);
                    } else {
                        launch(DetailActivity.this, url, "false");
                    }
                    // The current page is frozen under a snapshot so the web view does not show
                    // its own navigation while the next screen animates in; onResume clears it.
                    showSnapshotOverlay();

                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(String url) {
                // Runs its body only once, so later loads inside the same web view do not refire
                // the fade or restart the timer.
                if (pageFinished) {
                    return;
                }
                pageFinished = true;

                if (isAtlas) {
                    overlayAnimator = overlayView.animate().alpha(0f).setDuration(100L);
                    overlayAnimator.start();
                    // The 200 ms delay outlasts the 100 ms fade, so hideOverlayTask hides the
                    // faded overlay and restores alpha 1 for the next snapshot.
                    container.postDelayed(hideOverlayTask, 200L);
                } else if (isVideo) {
                    StatusBarUtils.setStatusBarColor(DetailActivity.this, Color.parseColor("#1A1A1A"), 0);
                    StatusBarUtils.setStatusBarLightMode(DetailActivity.this, false);
                }

                if (fromFeed) {
                    // sessionData arrives asynchronously; until it does, reportDuration does
                    // nothing.
                    jsBridge.callJs("getSessionData", data -> sessionData = data);
                    enterTime = System.currentTimeMillis();
                }
            }
        });
        initViews();
    }

    private Runnable hideOverlayTask = new Runnable() {
        @Override
        public void run() {
            overlayView.setVisibility(View.INVISIBLE);
            overlayView.setAlpha(1f);
        }
    };

    /**
     * Hides the overlay only after the first load finished, so an atlas page's solid cover is not
     * removed while its content is still loading.
     */
    private Runnable resumeHideTask = new Runnable() {
        @Override
        public void run() {
            if (pageFinished) {
                overlayView.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The 80 ms delay lets the activity become visible again before the snapshot disappears.
        container.postDelayed(resumeHideTask, 80L);
    }

    /**
     * If captureView returns null the overlay gets no background and shows through as empty.
     */
    private void showSnapshotOverlay() {
        overlayView.setAlpha(1f);
        overlayView.setBackground(captureView(webDelegate.getView()));
        overlayView.setVisibility(View.VISIBLE);
    }

    private Drawable captureView(View captureView) {
        captureView.setDrawingCacheEnabled(true);
        captureView.buildDrawingCache();

        Bitmap cache = captureView.getDrawingCache();
        // The cache bitmap is copied before the drawing cache is disabled, so the drawable does
        // not rely on the cache that is turned off on the next line.
        Bitmap drawingCache = cache == null ? null : Bitmap.createBitmap(cache);
        captureView.setDrawingCacheEnabled(false);
        if (drawingCache == null) {
            return null;
        }

        return new BitmapDrawable(getResources(), drawingCache);
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.addMarginTopEqualStatusBarHeight(container);
        if (isAtlas) {
            StatusBarUtils.setStatusBarColor(this, Color.parseColor("#1A1A1A"), 0);
            StatusBarUtils.setStatusBarLightMode(this, false);
            commentBar.setColorMode(1);

            // Atlas pages start covered by a solid gallery-colored overlay, which onPageFinished
            // fades out once content is ready.
            overlayView.setBackgroundColor(getResources().getColor(R.color.detail_gallery_background_color));
            overlayView.setVisibility(View.VISIBLE);
        } else {
            StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
            StatusBarUtils.setStatusBarLightMode(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Web history is consumed first; the activity closes only when the web view cannot go
        // back.
        if (webDelegate.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected String initUrl() {
        String url = getIntent().getStringExtra("url");
        // initViews falls back to the "type" fragment parameter stored here when the intent has no
        // explicit video or atlas extra.
        urlParams = UrlUtils.parseFragmentParams(url);
        return url;
    }

    private void initViews() {
        commentBar = findViewById(R.id.comment_bar_layout);
        TextView addComments = findViewById(R.id.add_comments);
        ImageView enterComments = findViewById(R.id.enter_comments_detail);
        ImageView commentBarShare = findViewById(R.id.comment_bar_share);
        collectButton = findViewById(R.id.comment_bar_collect);

        // Explicit "videoDetail"/"atlasDetail" extras override the URL's type; if the extras
        // bundle is null the exception is caught and both flags stay false.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle.keySet().contains("videoDetail")) {
                isVideo = Objects.equals(bundle.getString("videoDetail", "0"), "1");
            } else {
                isVideo = "video".equals(urlParams.get("type"));
            }
            if (bundle.keySet().contains("atlasDetail")) {
                isAtlas = Objects.equals(bundle.getString("atlasDetail", "0"), "1");
            } else {
                isAtlas = "atlas".equals(urlParams.get("type"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Boolean.valueOf yields true only for "true" (ignoring case); a missing extra gives
        // false.
        fromFeed = Boolean.valueOf(getIntent().getStringExtra("from_feed"));
        if (fromFeed) {
            registerStateListener();
            stackState = ActivityTracker.getStackState();
        }

        addComments.setOnClickListener(this);
        enterComments.setOnClickListener(this);
        commentBarShare.setOnClickListener(this);
        collectButton.setOnClickListener(this);
    }

    public String getPageName() {
        // Atlas wins over video when both flags are set; the result names the page in every
        // tracking event.
        return isAtlas ? "图集详情页" : (isVideo ? "视频详情页" : "新闻详情页");
    }

    /**
     * Tracks stack-state changes while fromFeed is set: state 2 is ignored entirely, a change to 3
     * reports the elapsed time, and a change to 1 restarts the timer. For example, 1→3 reports,
     * 3→2 is ignored, and 2→1 restarts.
     */
    private void registerStateListener() {
        stateListener = (state) -> {
            if (state == 2) {
                return;
            }
            if (stackState != state) {
                if (state == 3) {
                    reportDuration();
                } else if (state == 1) {
                    enterTime = System.currentTimeMillis();
                }
            }
            // Stored even when unchanged, so repeated states trigger nothing.
            stackState = state;
        };
        ActivityTracker.addStackListener(stateListener);
    }

    @Override
    public void onClick(View view) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.add_comments:
                openComment();
                break;

            case R.id.enter_comments_detail:
                if (isAtlas) {
                    // For atlas pages the comment screen is built from the page's own params: its
                    // commentUrl gets the whole params JSON appended as init_encode.
                    // AtlasCommentActivity is the fallback when the Router cannot open that URL. A
                    // missing commentUrl throws and is only logged.
                    String initJson = jsBridge.getPageParams();
                    if (!TextUtils.isEmpty(initJson)) {
                        try {
                            JSONObject jsonObject = new JSONObject(initJson);
                            String commentUrl = jsonObject.getString("commentUrl");
                            Uri.Builder builder = Uri.parse(commentUrl).buildUpon();
                            builder.appendQueryParameter("init_encode", initJson);
                            if (!Router.open(this, builder.toString())) {
                                AtlasCommentActivity.start(this, commentUrl, initJson);
                            }
                            showSnapshotOverlay();
                        } catch (Throwable ex) {
                            LogManager.logException("DetailActivity", ex);
                        }
                    }
                } else {
                    jsBridge.callJs("clickCommentIcon", null);
                }

                EventTracker.trackEvent(getPageName(), "评论相关点击", "点击", "评论数按钮", null, null);
                break;

            case R.id.comment_bar_share:
                showShareDialog();
                break;

            case R.id.comment_bar_collect:
                // The bar is toggled before the JSON is built, so "status" and the tracking label
                // both reflect the new collected state.
                commentBar.toggleCollect(true);
                try {
                    JSONObject extraParams = new JSONObject();
                    String initJson = jsBridge.getPageParams();
                    if (!TextUtils.isEmpty(initJson)) {
                        JSONObject initJsonObject = new JSONObject(initJson);
                        // getString throws when docid or item_type is absent; the catch then skips
                        // the JS call, but the bar stays toggled.
                        extraParams.put("docid", initJsonObject.getString("docid"));
                        extraParams.put("item_type", initJsonObject.getString("item_type"));
                    }
                    extraParams.put("user_id", AccountManager.getInstance().getUserInfo().getUserId());
                    extraParams.put("status", commentBar.isCollected());

                    jsBridge.callJsWithArg("collect", extraParams, null);
                } catch (Throwable ex) {
                    LogManager.logException(ex);
                }
                EventTracker.trackEvent(getPageName(), "底部评论栏操作", "点击", (commentBar.isCollected() ? "收藏" : "取消收藏"), null, null);
                break;
        }
    }

    public void openComment() {
        // The login prompt leads to the comment dialog only when login succeeds; the click is
        // tracked whether or not the user is logged in.
        if (!AccountManager.getInstance().isLoggedIn()) {
            new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.ALERT)
                    .setMessage(getString(R.string.comment_login_alert_dialog_message))
                    .setPositiveButton("登录", (dialog, i) -> {
                        LoginManager.getInstance().login(this).subscribe((response) -> {
                            showCommentDialog();
                        }, error -> {
                            error.printStackTrace();
                            ToastUtils.show("登录失败！");
                        });
                        dialog.dismiss();
                    })
                    .setNegativeButton("取消", (final DialogInterface dialog, int i) -> dialog.dismiss())
                    .setPositiveTextColor(getResources().getColor(R.color.button_text_color_light_guide))
                    .setNegativeTextColor(getResources().getColor(R.color.dialog_delete_positive_button_text_color))
                    .show();
        } else {
            showCommentDialog();
        }

        EventTracker.trackEvent(getPageName(), "评论相关点击", "点击", "评论框按钮", null, null);
    }

    private void showShareDialog() {
        // Share data comes back asynchronously from the page; if it is empty, no dialog appears.
        jsBridge.callJs("getShareData", shareData -> {
            if (TextUtils.isEmpty(shareData)) {
                return;
            }
            ShareDialogView shareDialog = new ShareDialogView(this);
            shareDialog.bind(jsBridge, shareData);
            shareDialog.showDialog();
        });
    }

    public CommentBar getCommentBar() {
        return commentBar;
    }

    private void showCommentDialog() {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.NO_BORDER);
        View dialogView = getLayoutInflater().inflate(R.layout.comment_dialog_layout, null);
        AlertDialog commentDialog = builder.addCustomView(dialogView).show();
        // Keeps the soft keyboard open as soon as the dialog shows, so the user can type right
        // away.
        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setupCommentDialog(commentDialog, dialogView);
    }

    public void setupCommentDialog(final AlertDialog commentDialog, View dialogView) {
        final EditText etComment = dialogView.findViewById(R.id.et_comment);
        final TextView cancelCommit = dialogView.findViewById(R.id.tv_cancel_comment);
        final TextView currentTextNum = dialogView.findViewById(R.id.tv_current_text_num);
        final TextView commitComment = dialogView.findViewById(R.id.tv_commit_comment);
        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the text at 200 chars by cutting the excess from the end of the
                // just-inserted segment. For example, pasting 5 chars at start 10 into 198 gives
                // length 203 and len = 200 - 198 = 2. That deletes 12..15 and leaves 200 chars. If
                // chars 1 and 2 of the segment form a surrogate pair, index drops to 11 and 199
                // chars remain.
                if (s.length() > 200) {
                    StringBuilder newStr = new StringBuilder(s);
                    int len = 200 - (s.length() - count);
                    int segmentEnd = start + count;
                    CharSequence segment = s.subSequence(start, segmentEnd);
                    int index = start + len;
                    // Do not cut a surrogate pair in half
                    if (len > 0 && Character.isHighSurrogate(segment.charAt(len - 1)) && Character.isLowSurrogate(segment.charAt(len))) {
                        index--;
                    }
                    newStr.delete(index, segmentEnd);
                    // setText re-enters this watcher, but the new length is at most 200, so it
                    // does not trim again.
                    etComment.setText(newStr);
                    etComment.setSelection(index);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentTextNum.setText(String.valueOf(etComment.getText().length()));
                // An empty text disables both the counter and the send button.
                currentTextNum.setEnabled(etComment.getText().length() == 0 ? false : true);
                commitComment.setEnabled(etComment.getText().length() == 0 ? false : true);
            }
        });
        cancelCommit.setOnClickListener((view) -> commentDialog.dismiss());
        commitComment.setOnClickListener((view) -> {
            String initJson = jsBridge.getPageParams();
            // Without page params the comment cannot be tied to the article, so the dialog closes
            // without sending.
            if (TextUtils.isEmpty(initJson)) {
                commentDialog.dismiss();
                LogManager.log("DetailActivity", "commit comment: initJson is null");

                return;
            }
            CommentUtils.sendComment(DetailActivity.this, jsBridge, initJson, etComment.getText().toString(), commentBar);
            commentDialog.dismiss();
        });
        commentDialog.setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                KeyboardUtils.hideSoftInput(etComment);
                // The keyboard is hidden first and the dismissal is delayed 100 ms so it closes
                // before the dialog; returning true stops the default back handling.
                getCommentBar().postDelayed(commentDialog::dismiss, 100L);
                return true;
            }

            return false;
        });
    }

    @Override
    public void onDestroy() {
        // Pending overlay work is cancelled so no animation or posted task touches views after
        // destruction.
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }

        container.removeCallbacks(hideOverlayTask);
        container.removeCallbacks(resumeHideTask);
        if (null != stateListener) {
            ActivityTracker.removeStackListener(stateListener);
        }

        // Reports only if this screen was still in state 1 at the end; otherwise the listener
        // already reported it or a restart has not happened.
        if (fromFeed && ActivityTracker.getStackState() == 1) {
            reportDuration();
        }

        super.onDestroy();
    }

    private void reportDuration() {
        if (null == sessionData) {
            return;
        }

        // For example, enterTime 10000 and a current time of 25000 send a duration of 15000 ms.
        long durationMills = System.currentTimeMillis() - enterTime;
        try {
            JSONObject sessionObj = new JSONObject(sessionData);
            // Any type other than "post", ignoring case, sends the request as non-POST.
            boolean isPostRequest = "post".equalsIgnoreCase(sessionObj.getString("type"));
            String url = sessionObj.getString("url");
            JSONObject data = sessionObj.getJSONObject("data");
            data.put("duration", durationMills);
            JsonRequestUtils.sendJsonRequest(url, data.toString(), isPostRequest);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set only when fromFeed is true; onDestroy checks it for null before unregistering.
     */
    private ActivityTracker.ActivityStackListener stateListener;
}

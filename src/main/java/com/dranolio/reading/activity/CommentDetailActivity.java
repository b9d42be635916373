/*
 * Shows a comment thread in a web page and bridges it to native controls: a toolbar title with the
 * comment count, a thumb-up button, a comment input dialog and a multi-choice report dialog.
 * Native actions reach the page by evaluating javascript: URLs through jsBridge. The page drives
 * the native side through the public updateFromJson, replyToComment and showReportDialogFromJson.
 * UI changes triggered from JSON are posted to the main thread with
 * AndroidSchedulers.mainThread().
 */
package com.dranolio.reading.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.view.ActionBarView;
import com.dranolio.reading.view.CommentBar;
import com.dranolio.reading.webview.WebViewListener;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends BaseWebActivity {

    private CommentBar commentBar;
    private ImageView thumbUpView;

    private ActionBarView toolbar;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CommentDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void initContent() {
        super.initContent();
        setContentView(R.layout.activity_comment_detail);
        webDelegate.setTextZoom(NewsSettingsPrefs.getTextScaleSize());
        FrameLayout container = findViewById(R.id.container);
        View view = webDelegate.getView();
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 0 keeps the web view behind the container's other children.
        container.addView(view, 0);

        initViews();
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        StatusBarUtils.setStatusBarLightMode(this, true);
    }

    @Override
    public void onBackPressed() {
        // When webDelegate.goBack() reports true the back press is consumed; otherwise the
        // activity handles it normally.
        if (webDelegate.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected String initUrl() {
        return getIntent().getStringExtra("url");
    }

    private void initViews() {
        commentBar = findViewById(R.id.comment_bar_layout);
        TextView postCommentsView = findViewById(R.id.add_comments);
        thumbUpView = findViewById(R.id.img_thumbUP);
        toolbar = findViewById(R.id.toolbar);

        // A top-level comment passes no reply target, so the dialog later sends through the page's
        // sendComment function.
        postCommentsView.setOnClickListener(v -> onCommentClicked(null, null));
        thumbUpView.setOnClickListener(v -> onThumbUpClicked());

        webDelegate.setListener(new WebViewListener());
        // Placeholder title until the page reports a count through updateFromJson.
        toolbar.setTitle("暂无评论");
    }

    /**
     * The state is read before toggling, so the script receives the previous value: tapping while
     * not thumbed up toggles the bar and evaluates thumbUp(false).
     */
    private void onThumbUpClicked() {
        boolean isThumbUp = commentBar.isThumbedUp();
        commentBar.toggleThumbUp(true);
        String callbackJs = "javascript:thumbUp(" + isThumbUp + ")";
        jsBridge.evaluateScript(callbackJs, null);
    }

    /**
     * replyToUser and divId are null for a new comment and set when replying through
     * replyToComment; both are carried unchanged into the dialog.
     */
    private void onCommentClicked(String replyToUser, String divId) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            // Logged-out users see a confirm dialog. The login result is observed on the main
            // thread, because success opens the comment dialog and failure shows a toast.
            new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.ALERT)
                    .setMessage(getString(R.string.comment_login_alert_dialog_message))
                    .setPositiveButton("登录", (dialog, which) -> LoginManager.getInstance().login(this)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                showCommentDialog(replyToUser, divId);
                            }, e -> {
                                e.printStackTrace();
                                ToastUtils.show("登录失败！");
                            }))
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            showCommentDialog(replyToUser, divId);
        }
        EventTracker.trackEvent("回复评论页", "评论相关点击", "点击", "评论框按钮", null, null);
    }

    private void showCommentDialog(String replyToUser, String divId) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.NO_BORDER);
        View view = getLayoutInflater().inflate(R.layout.comment_dialog_layout, null);
        AlertDialog dialog = builder.addCustomView(view).show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final int TEXT_LIMIT = 200;
        EditText etComment = view.findViewById(R.id.et_comment);
        TextView tvCancel = view.findViewById(R.id.tv_cancel_comment);
        TextView tvTextNum = view.findViewById(R.id.tv_current_text_num);
        TextView tvCommit = view.findViewById(R.id.tv_commit_comment);

        // For a reply, the hint names the user being replied to.
        if (!TextUtils.isEmpty(replyToUser)) {
            etComment.setHint(String.format(Locale.getDefault(), "回复 %s:", replyToUser));
        }

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the text at 200 chars by trimming the inserted part. With 198 chars and a
                // 5-char insertion at start 198, allowCount is 200 - (203 - 5) = 2, so chars 200
                // to 203 are removed.
                if (s.length() > TEXT_LIMIT) {
                    StringBuilder builder = new StringBuilder(s);
                    int allowCount = TEXT_LIMIT - (s.length() - count);
                    int replaceIndex = start + count;
                    String replaceStr = s.subSequence(start, replaceIndex).toString();
                    int deleteIndex;
                    // A surrogate pair straddling the cut is dropped whole, one char earlier, so
                    // no half character is left behind.
                    if (allowCount > 0 &&
                            Character.isHighSurrogate(replaceStr.charAt(allowCount - 1)) &&
                            Character.isLowSurrogate(replaceStr.charAt(allowCount))) {
                        deleteIndex = allowCount - 1;
                        builder.delete(start + deleteIndex, replaceIndex);
                    } else {
                        deleteIndex = allowCount;
                        builder.delete(start + deleteIndex, replaceIndex);
                    }
                    // setText re-enters the watcher with text within the limit, so the second pass
                    // does nothing; the cursor lands after the kept part.
                    etComment.setText(builder);
                    etComment.setSelection(start + deleteIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts UTF-16 chars; the counter and the submit button are disabled while the
                // field is empty.
                tvTextNum.setText(String.valueOf(etComment.getText().length()));
                tvTextNum.setEnabled(etComment.getText().length() != 0);
                tvCommit.setEnabled(etComment.getText().length() != 0);
            }
        });

        tvCancel.setOnClickListener(v -> dialog.dismiss());

        tvCommit.setOnClickListener(v -> {
            // The text is trimmed, so whitespace-only input passes the enabled check but is sent
            // as an empty string.
            String text = etComment.getText().toString().trim();
            StringBuilder callback = new StringBuilder();
            callback.append("javascript:");
            // The comment text is passed as a quoted JavaScript string literal
            if (TextUtils.isEmpty(replyToUser)) {
                // JSONObject.quote escapes quotes and control characters, so typing He said "hi"
                // produces javascript:sendComment("He said \"hi\"").
                callback.append("sendComment(")
                        .append(JSONObject.quote(text))
                        .append(")");
            } else {
                // For a reply, divId is used directly as the name of the page function to call; a
                // divId of replyBox gives javascript:replyBox("text").
                callback.append(divId)
                        .append("(")
                        .append(JSONObject.quote(text))
                        .append(")");
            }
            jsBridge.evaluateScript(callback.toString(), null);
            dialog.dismiss();
        });
    }

    /**
     * Applies only the fields the page sent: {"commentNum":3} updates just the title,
     * {"isThumbUp":true} just the thumb state. A parse error or a wrongly typed field is printed
     * and stops further updates, so isThumbUp is skipped if commentNum fails.
     */
    public void updateFromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("commentNum")) {
                setCommentCount(jsonObject.getInt("commentNum"));
            }
            if (jsonObject.has("isThumbUp")) {
                setThumbUpState(jsonObject.getBoolean("isThumbUp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCommentCount(int count) {
        // Zero shows the fixed no-comments title and any other count the formatted one, so 12
        // becomes 12条评论.
        String title = count == 0 ? "暂无评论" : String.format(Locale.getDefault(), "%d条评论", count);
        // The title is built on the calling thread; only the setTitle call is posted to the main
        // thread.
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle(title);
            }
        });
    }

    private void setThumbUpState(boolean isThumbUp) {
        // The comparison with the bar's current state runs on the calling thread. A toggle is
        // posted only when the states differ, so repeated identical updates do nothing.
        if (isThumbUp == commentBar.isThumbedUp()) {
            return;
        }
        AndroidSchedulers.mainThread().scheduleDirect(() -> commentBar.toggleThumbUp(false));
    }

    /**
     * Entry point for the page to open the reply dialog, with the same login check as the comment
     * button.
     */
    public void replyToComment(String replyToUser, String divId) {
        onCommentClicked(replyToUser, divId);
    }

    /**
     * Items lacking id or name are skipped and the rest keep their array order, so list positions
     * match dialog positions when the result is built. Invalid JSON is printed and no dialog
     * opens.
     */
    public void showReportDialogFromJson(String arrayJson, String methodId) {
        try {
            List<Pair<String, String>> itemList = new ArrayList<>();
            JSONArray array = new JSONArray(arrayJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("id") && object.has("name")) {
                    itemList.add(new Pair<>(object.getString("id"), object.getString("name")));
                }
            }
            showReportDialog(itemList, methodId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showReportDialog(List<Pair<String, String>> itemList, String methodId) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.LIST);
        String[] itemTitles = new String[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            itemTitles[i] = itemList.get(i).second;
        }
        builder.setTitle(R.string.dialog_report_title)
                .setMultiChoiceItems(itemTitles, new boolean[itemTitles.length])
                .setPositiveButton("完成", (dialog, which) -> {
                    JsonArray jsonArray = new JsonArray();
                    boolean[] checked = builder.getCheckedItems();
                    for (int i = 0, itemTitlesLength = itemTitles.length; i < itemTitlesLength; i++) {
                        // Only checked entries are sent. With items b/Spam and c/Abuse and only
                        // the second checked, the page gets its methodId function called with
                        // [{"id":"c","name":"Abuse"}]. With none checked it gets an empty array.
                        if (checked[i]) {
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("id", itemList.get(i).first);
                            jsonObject.addProperty("name", itemList.get(i).second);
                            jsonArray.add(jsonObject);
                        }
                    }
                    String callback = "javascript:" + methodId + "(" + jsonArray.toString() + ")";
                    jsBridge.evaluateScript(callback, null);
                })
                .show();
    }
}

/*
 * Hosts a comment web page with a native add-comment button that opens a 200-character input
 * dialog. The page URL and an init JSON string arrive as intent extras set by start. A submit
 * hands that JSON, the typed text and the JS bridge to CommentUtils.sendComment. Logged-out users
 * are first offered a login, and the dialog opens only after it succeeds.
 */
package com.dranolio.reading.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.utils.CommentUtils;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.widget.ThemedDialogBuilder;

public class AtlasCommentActivity extends BaseWebActivity {
    private String initJson;

    public static void start(Context context, String url, String initJson) {
        Intent intent = new Intent(context, AtlasCommentActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("init", initJson);
        context.startActivity(intent);
    }

    @Override
    protected String initUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    protected void initContent() {
        super.initContent();
        setContentView(R.layout.activity_atlas_comment);
        FrameLayout frameLayout = findViewById(R.id.web_container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webDelegate.getView().setLayoutParams(lp);
        // Index 0 puts the web view first in the FrameLayout, so the layout's own children draw
        // over it.
        frameLayout.addView(webDelegate.getView(), 0);
        initJson = getIntent().getStringExtra("init");
        findViewById(R.id.add_comments).setOnClickListener(v -> openComment());
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.atlas_container));
        StatusBarUtils.setStatusBarLightMode(this, true);
    }

    public void openComment() {
        // Logged-out users get a confirm dialog whose positive button starts login. The comment
        // dialog opens only when the login observable emits a result; errors are just printed and
        // nothing opens.
        if (!AccountManager.getInstance().isLoggedIn()) {
            new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.ALERT)
                    .setMessage(getString(R.string.comment_login_alert_dialog_message))
                    .setPositiveButton("登录", (dialog, which) -> LoginManager.getInstance().login(this)
                            .subscribe(result -> showCommentDialog(), Throwable::printStackTrace))
                    .setNegativeButton("取消", null)
                    .setPositiveTextColor(getResources().getColor(R.color.button_text_color_light_guide))
                    .setNegativeTextColor(getResources().getColor(R.color.dialog_delete_positive_button_text_color))
                    .show();
        } else {
            showCommentDialog();
        }
        // The tap is tracked every time, whether or not a dialog ends up shown.
        EventTracker.trackEvent("评论列表页", "评论相关点击", "点击", "评论框按钮", null, null);
    }

    private void showCommentDialog() {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this, ThemedDialogBuilder.DialogStyle.NO_BORDER);
        View view = getLayoutInflater().inflate(R.layout.comment_dialog_layout, null);
        AlertDialog dialog = builder.addCustomView(view).show();
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE brings the keyboard up as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        bindCommentDialog(dialog, view);
    }

    /**
     * Wires the inflated comment layout: a length cap on the input, a live character counter,
     * cancel, and submit.
     */
    public void bindCommentDialog(AlertDialog dialog, View view) {
        final int TEXT_LIMIT = 200;
        EditText etComment = view.findViewById(R.id.et_comment);
        TextView tvCancel = view.findViewById(R.id.tv_cancel_comment);
        TextView tvTextNum = view.findViewById(R.id.tv_current_text_num);
        TextView tvCommit = view.findViewById(R.id.tv_commit_comment);

        etComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When an edit pushes the text past 200 chars, only the part of the insertion that
                // fits is kept. Example: 195 chars plus a 10-char paste at start 195 gives length
                // 205 and allowCount = 200 - (205 - 10) = 5, so chars 200 to 205 are deleted and
                // 200 remain.
                if (s.length() > TEXT_LIMIT) {
                    StringBuilder builder = new StringBuilder(s);
                    int allowCount = TEXT_LIMIT - (s.length() - count);
                    int replaceIndex = start + count;
                    String replaceStr = s.subSequence(start, replaceIndex).toString();
                    int deleteIndex;
                    // If the cut would fall between a high and a low surrogate, one more char is
                    // dropped so a supplementary character is never split; in the example above
                    // the text would then end at 199.
                    if (allowCount > 0 &&
                            Character.isHighSurrogate(replaceStr.charAt(allowCount - 1)) &&
                            Character.isLowSurrogate(replaceStr.charAt(allowCount))) {
                        deleteIndex = allowCount - 1;
                        builder.delete(start + deleteIndex, replaceIndex);
                    } else {
                        deleteIndex = allowCount;
                        builder.delete(start + deleteIndex, replaceIndex);
                    }
                    // setText fires this watcher again, but that text is within the limit, so the
                    // second pass changes nothing. The cursor is then placed right after the kept
                    // part of the insertion.
                    etComment.setText(builder);
                    etComment.setSelection(start + deleteIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the length in UTF-16 chars, so a supplementary character
                // counts as two. The counter and the submit button are disabled while the field is
                // empty.
                tvTextNum.setText(String.valueOf(etComment.getText().length()));
                tvTextNum.setEnabled(etComment.getText().length() != 0);
                tvCommit.setEnabled(etComment.getText().length() != 0);
            }
        });



        tvCancel.setOnClickListener(v -> dialog.dismiss());

        tvCommit.setOnClickListener(v -> {
            String text = etComment.getText().toString();
            // Without an init payload the dialog just closes and the event is logged; nothing is
            // sent.
            if (TextUtils.isEmpty(initJson)) {
                dialog.dismiss();
                LogManager.log("AtlasCommentActivity", "initJson is empty");
                return;
            }
            // The text is sent as typed, without trimming.
            CommentUtils.sendComment(this, jsBridge, initJson, text, null);
            dialog.dismiss();
        });
    }
}

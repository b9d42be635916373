/*
 * Builds a comment bar whose variant comes from the `cbType` attribute. Type 0 has share, detail
 * and collect icons plus a count badge. Other types inflate the reply layout, and type 1 also
 * binds a thumb-up icon. `cbColorMode` selects a light theme (0) or a dark theme (anything else),
 * which `applyTheme` applies. The collect and thumb-up toggles drive frame animations and flip
 * boolean flags that the bar keeps itself; it notifies no one.
 */
package com.dranolio.reading.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.ResourceIds;

public class CommentBar extends LinearLayout {

    private TextView commentText;
    private CornerNumView commentNumView;
    private ImageView shareIcon;
    private ImageView detailIcon;
    private ImageView collectIcon;
    private AnimationDrawable collectAnim;
    private ImageView thumbUpIcon;
    private AnimationDrawable thumbUpAnim;

    /**
     * `mode` 0 is the light theme and any other value the dark one. `type` 0 is the article bar, 1
     * the reply bar with thumb-up.
     */
    private int mode;
    private int type;
    private boolean collected = false;
    private boolean thumbedUp = false;
    private boolean reserved = false;

    private int commentCount = 0;

    public CommentBar(Context context) {
        this(context, null);
    }

    public CommentBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CommentBar);
        mode = typedArray.getInt(R.styleable.CommentBar_cbColorMode, 0);
        type = typedArray.getInt(R.styleable.CommentBar_cbType, 0);
        typedArray.recycle();
        // Type 0 is the article comment bar, any other type the reply bar
        if (type == 0) {
            LayoutInflater.from(context).inflate(R.layout.comment_bar_layout, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.comment_bar_reply_layout, this);
        }
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        initViews();
    }

    private void initViews() {
        commentText = findViewById(R.id.add_comments);
        shareIcon = findViewById(R.id.comment_bar_share);
        // The views of the variant that is not inflated stay null, which is why the type-0 methods
        // return early for other types.
        if (type == 0){
            detailIcon = findViewById(R.id.enter_comments_detail);
            collectIcon = findViewById(R.id.comment_bar_collect);
            commentNumView = findViewById(R.id.comment_num_view);

            // The cast requires the resource to be an animation-list, otherwise it throws
            // `ClassCastException`.
            collectAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.comment_bar_collect_anim);
            collectIcon.setImageDrawable(collectAnim);
        } else if (type == 1){
            thumbUpIcon = findViewById(R.id.img_thumbUP);
            thumbUpAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_thumb_up_anim);
            thumbUpIcon.setImageDrawable(thumbUpAnim);
        }
        // Must run after the views are bound, because it touches `commentText` and, for type 0,
        // `commentNumView`.
        applyTheme();
    }

    public void setColorMode(int colorMode) {
        // Repeated calls with the current mode skip re-theming.
        if (colorMode != mode) {
            mode = colorMode;
            applyTheme();
        }
    }

    public void applyTheme() {
        if (mode == 0) {
            setBackground(getResources().getDrawable(R.drawable.top_line_background));
            // The badge ring is white in mode 0 and the same #1A1A1A as the bar in other modes.
            if(type == 0) commentNumView.setStrokeColor(Color.WHITE);
            commentText.setBackground(getResources().getDrawable(R.drawable.search_edit_text_background));
        } else {
            int commentBgColor = Color.parseColor("#1A1A1A");
            setBackgroundColor(commentBgColor);
            if(type == 0) commentNumView.setStrokeColor(commentBgColor);
            commentText.setBackground(getResources().getDrawable(R.drawable.black_text_background));
        }
    }

    public void setHint(CharSequence hint) {
        commentText.setHint(hint);
    }

    /**
     * A collected bar stops its animation and resets to frame 0. Otherwise the bar either plays
     * the animation or jumps straight to the last frame. Either way the flag flips. For example,
     * with `collected` false and `withAnim` false, the bar shows the last frame and `collected`
     * becomes true.
     */
    public void toggleCollect(boolean withAnim) {
        if(type != 0) return;
        if (collected) {
            collectAnim.stop();
            collectAnim.selectDrawable(0);
        } else {
            if(withAnim){
                collectAnim.start();
            } else {
                collectAnim.selectDrawable(collectAnim.getNumberOfFrames() - 1);
            }
        }
        collected = !collected;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCommentCount(int commentCount){
        if(type != 0) return;
        // Zero or negative counts hide the badge, but the value is still stored, so
        // `getCommentCount` returns it. On non-zero types the count stays 0.
        if(commentCount > 0){
            commentNumView.setVisibility(VISIBLE);
            commentNumView.updateCount(commentCount);
        } else {
            commentNumView.setVisibility(GONE);
        }
        this.commentCount = commentCount;
    }

    public int getCommentCount(){
        return commentCount;
    }

    /**
     * Requires a type-1 bar, the only type that sets `thumbUpAnim`.
     */
    public void toggleThumbUp(boolean withAnim) {
        if (thumbedUp) {
            thumbUpAnim.stop();
            thumbUpAnim.selectDrawable(0);
        } else {
            if(withAnim){
                thumbUpAnim.start();
            } else {
                thumbUpAnim.selectDrawable(thumbUpAnim.getNumberOfFrames() - 1);
            }
        }
        thumbedUp = !thumbedUp;
    }

    public boolean isThumbedUp() {
        return thumbedUp;
    }

}

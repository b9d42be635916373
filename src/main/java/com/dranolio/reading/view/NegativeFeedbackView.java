/*
 * Builds a popup panel where the user toggles feedback reasons and then confirms or dismisses
 * them. setNegativeData rebuilds the children: child 0 is an inflated title bar and each later
 * child is one selectable text chip, and every toggle refreshes the title text through
 * updateTitle. onMeasure flows the chips left to right within a fixed width and records in
 * lineBreakIndices which child starts a new row; onLayout reads that set, so a measure pass must
 * come before layout. show works out the position and animation, then showAt wraps this view in a
 * PopupWindow and adds a dimming mask to the activity's decor view. On dismissal the mask is
 * removed and onCancel is reported unless the confirm action set the shared confirmed flag first.
 */
package com.dranolio.reading.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.utils.ScreenUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NegativeFeedbackView extends ViewGroup {

    private PopupWindow popupWindow;
    private View maskView;
    private ArrayList<String> feedbackItems = new ArrayList<>();
    /**
     * Child indexes, never 0, that begin a new chip row; onMeasure fills it and onLayout reads it.
     */
    private HashSet<Integer> lineBreakIndices = new HashSet<>();
    private TextView descriptionView = null;
    private TextView actionView = null;
    private NegativeFeedbackListener negativeListener;
    /**
     * The action click sets this so the dismiss listener skips onCancel; the listener resets it
     * after each dismissal.
     */
    private boolean confirmed = false;
    /**
     * computeAnchorPosition writes this and getAnimationStyle reads it, so show calls them in that
     * order.
     */
    private boolean aboveAnchor = false;

    public interface NegativeFeedbackListener {
        void onCancel();

        void onConfirm(String reasons);
    }

    public NegativeFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyPadding(context);
    }

    public void setNegativeListener(NegativeFeedbackListener listener) {
        negativeListener = listener;
    }

    public NegativeFeedbackView(Context context) {
        this(context, null);
    }

    public NegativeFeedbackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void applyPadding(Context context) {
        setPadding(dp2px(20), dp2px(23), dp2px(20), dp2px(26));
    }

    private void addTitleBar(Context context) {
        View titleBar = LayoutInflater.from(context).inflate(R.layout.negative_feedback_title_bar, this, false);
        descriptionView = titleBar.findViewById(R.id.negative_feedback_title_bar_des);
        actionView = titleBar.findViewById(R.id.negative_feedback_title_bar_action);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss so the dismiss listener sees it and does not also report a
                // cancel.
                confirmed = true;
                if (negativeListener != null) {
                    negativeListener.onConfirm(getSelectedItems());
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    confirmed = false;
                }
            }
        });
        addView(titleBar);
    }

    private void updateTitle() {
        int childCount = getChildCount();
        int selectedCount = 0;
        // Starts at 1 to skip the title bar at child 0.
        for (int i = 1; i < childCount; i++) {
            View itemView = getChildAt(i);
            if (itemView.isSelected()) {
                selectedCount++;
            }
        }
        // For example, with two chips selected the description is formatted with 2 and the action
        // switches to the confirm text; with none, both fall back to the normal texts.
        if (selectedCount > 0) {
            descriptionView.setText(getResources().getString(R.string.negative_feedback_selected_description, selectedCount));
            actionView.setText(R.string.negative_feedback_action_confirm);
        } else {
            descriptionView.setText(R.string.negative_feedback_normal_description);
            actionView.setText(R.string.negative_feedback_action_no_feel);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is fixed at 333.33dp whatever spec the parent passes. Children get it as an
        // exact parent spec, so wrap-content chips are capped at that width less this view's
        // padding.
        int width = dp2px(333.33f);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        int gapX = dp2px(13);
        int gapY = dp2px(14);
        int childCount = getChildCount();
        int lineWidth = 0;
        lineBreakIndices.clear();

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            // The title height, a 20dp gap and the first chip row's height, taken from child 1,
            // are added up front. The loop adds height only when a later row starts, which assumes
            // all chips share one height.
            if (i == 0) {
                height += view.getMeasuredHeight();
                if (childCount > 1) {
                    height += dp2px(20) + getChildAt(1).getMeasuredHeight();
                }
            } else {
                // A break happens only when the row already holds a chip, so a chip wider than
                // maxWidth still sits alone on a row. Example: maxWidth 800px, row at 700px, gap
                // 36px, next chip 120px: 700+36+120=856 > 800, so the chip opens a new row and
                // height grows by its height plus gapY.
                if (lineWidth != 0 && lineWidth + gapX + view.getMeasuredWidth() > maxWidth) {
                    height += view.getMeasuredHeight() + gapY;
                    lineWidth = 0;
                    lineBreakIndices.add(i);
                }
                // The first chip on a row adds no leading gap.
                if (lineWidth == 0) {
                    lineWidth += view.getMeasuredWidth();
                } else {
                    lineWidth += view.getMeasuredWidth() + gapX;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Returns the popup's top-left screen position {x, y} for a point offset dp below the anchor's
     * top. An offset of -1 returns {-1, -1}, which showAt and getAnimationStyle treat as centred.
     */
    public int[] computeAnchorPosition(View anchorView, int offset) {
        if (offset == -1) {
            return new int[]{-1, -1};
        }
        int[] result = new int[2];
        int[] inScreen = new int[2];
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        anchorView.getLocationOnScreen(inScreen);
        // Trims 20px from the top and bottom of the anchor's screen bounds to keep the panel
        // inside them.
        int anchorTop = inScreen[1] + 20;
        int anchorBottom = inScreen[1] + anchorView.getMeasuredHeight() - 20;
        // The zero specs are UNSPECIFIED; onMeasure ignores the width spec, so this yields the
        // fixed width and the flowed height.
        measure(0, 0);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Goes above the point only when the space below (point plus a 70px gap down to the
        // trimmed bottom) is smaller than the panel and the space above is larger. Example: anchor
        // top 0, height 1000, point 800, panel 400: below 980-800-70=110 < 400 and above
        // 800-20=780 > 400, so y = 800-400 = 400.
        aboveAnchor = (anchorBottom - inScreen[1] - dp2px(offset) - 70 < height) &&
                (inScreen[1] + dp2px(offset) - anchorTop > height);
        if (aboveAnchor) {
            result[1] = inScreen[1] + dp2px(offset) - height;
        } else {
            // Placed 70px below the point, then pulled up so the bottom does not pass the trimmed
            // anchor bottom.
            result[1] = inScreen[1] + dp2px(offset) + 70;
            if (result[1] + height > anchorBottom) {
                result[1] = anchorBottom - height;
            }
        }
        // Centred horizontally on the screen.
        result[0] = (screenWidth - width) >> 1;
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingStartX = getPaddingLeft();
        int startX = paddingStartX;
        int startY = getPaddingTop();
        int gapX = dp2px(13);
        int gapY = dp2px(14);
        int titleGap = dp2px(20);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (i == 0) {
                startX = paddingStartX;
                view.layout(startX, startY, startX + view.getMeasuredWidth(), startY + view.getMeasuredHeight());
                startY += view.getMeasuredHeight() + titleGap;
            } else {
                // Row breaks come from the last measure pass. Stepping down by the chip's own
                // height plus gapY matches the height sum in onMeasure.
                if (lineBreakIndices.contains(i)) {
                    startX = paddingStartX;
                    startY += view.getMeasuredHeight() + gapY;
                }
                view.layout(startX, startY, startX + view.getMeasuredWidth(), startY + view.getMeasuredHeight());
                startX += view.getMeasuredWidth() + gapX;
            }
        }
    }

    /**
     * Replaces every child, so earlier selections are lost. The title bar is created here, so
     * updateTitle, getSelectedItems and the confirm action depend on this having run; the title
     * texts are not set until the first toggle.
     */
    public void setNegativeData(List<String> items) {
        feedbackItems.clear();
        feedbackItems.addAll(items);

        removeAllViews();
        addTitleBar(getContext());
        int itemSize = feedbackItems.size();
        for (int i = 0; i < itemSize; i++) {
            FeedbackItemView itemView = new FeedbackItemView(getContext());
            itemView.setText(feedbackItems.get(i));
            itemView.setTag(i);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemView.setSelected(!itemView.isSelected());
                    updateTitle();
                }
            });
            addView(itemView);
        }
        requestLayout();
    }

    /**
     * Skips child 0 and casts the rest to FeedbackItemView, relying on setNegativeData having
     * added only chips after the title bar.
     */
    private String getSelectedItems() {
        List<String> selectedList = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 1; i < childCount; i++) {
            FeedbackItemView item = (FeedbackItemView) getChildAt(i);
            if (item.isSelected()) {
                selectedList.add((String) item.getText());
            }
        }
        // The selected texts, in child order, go through Gson.toJson to form the string passed to
        // onConfirm.
        return new Gson().toJson(selectedList);
    }

    /**
     * y is the dp offset passed to computeAnchorPosition, and x and y together pick the animation.
     * The position is computed first because it sets aboveAnchor.
     */
    public void show(Activity activity, View anchorView, int x, int y) {
        int[] anchorPosition = computeAnchorPosition(anchorView, y);
        int animationStyle = getAnimationStyle(x, y);
        showAt(activity, anchorView, anchorPosition[0], anchorPosition[1], animationStyle);
    }

    public void showAt(Activity activity, View anchorView, int x, int y, int animationStyle) {
        // A new window is made on each call. The last argument makes it focusable, and with a
        // background and outside touches enabled, a tap outside dismisses it.
        popupWindow = new PopupWindow(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.negative_feedback_background));
        popupWindow.setOutsideTouchable(true);
        // -1 keeps the window's default animation.
        if (animationStyle != -1) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideMask();
                if (negativeListener != null && !confirmed) {
                    negativeListener.onCancel();
                }
                confirmed = false;
            }
        });
        // y == -1 comes from computeAnchorPosition's no-anchor result and centres the popup in the
        // anchor's window.
        if (y == -1) {
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        }
        showMask(activity);
    }

    /**
     * Either coordinate at -1 gives the centred animation. Otherwise x, in dp, is converted and
     * compared with 70% of the screen width: x=250dp at density 2.75 gives 688px, and 688/1080 ≈
     * 0.64 picks the centre variants. aboveAnchor chooses the direction.
     */
    private int getAnimationStyle(int x, int y) {
        if (y == -1 || x == -1) {
            return R.style.window_animation_center;
        }
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        if (1f * dp2px(x) / screenWidth < 0.7f) {
            return aboveAnchor ? R.style.window_animation_center_bottom_to_top : R.style.window_animation_center_top_to_bottom;
        } else {
            return aboveAnchor ? R.style.window_animation_right_bottom_to_top : R.style.window_animation_right_top_to_bottom;
        }
    }

    private void showMask(Activity activity) {
        // Created once and reused; hideMask only detaches it, so the next show can add it again.
        if (maskView == null) {
            maskView = new View(activity.getBaseContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            maskView.setLayoutParams(layoutParams);
            maskView.setBackgroundColor(Color.parseColor("#66000000"));
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(maskView);
    }

    private void hideMask() {
        if (maskView != null) {
            ViewGroup parent = (ViewGroup) maskView.getParent();
            if (parent != null) {
                parent.removeView(maskView);
            }
        }
    }

    /**
     * The background and text colour come from resources, which the chip's selected state can
     * switch; a single line with an end ellipsis keeps long reasons to one row.
     */
    @SuppressLint({"AppCompatCustomView"})
    private class FeedbackItemView extends TextView {

        public FeedbackItemView(Context context) {
            super(context);
            setBackground(context.getResources().getDrawable(R.drawable.negative_feedback_item_background));
            setTextColor(getResources().getColorStateList(R.color.negative_feedback_item_text_color));
            setTextSize(13f);
            setSingleLine();
            setEllipsize(TextUtils.TruncateAt.END);
            setPadding(dp2px(18), dp2px(8), dp2px(18), dp2px(8));
        }
    }

    /**
     * Rounds to the nearest pixel: 13dp at density 2.75 gives 35.75+0.5=36.25, which is cast to
     * 36.
     */
    protected int dp2px(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

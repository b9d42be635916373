/*
 * Shows a count badge on a rounded `GradientDrawable` whose fill, radius, stroke width and stroke
 * color come from XML. The color setters store a value and rebuild the drawable. `updateCount`
 * formats the number, sizes the view and its right margin by digit count, and abbreviates counts
 * of 10000 or more with "w". It requires a `FrameLayout` parent.
 */
package com.dranolio.reading.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.ResourceIds;

@SuppressLint("AppCompatCustomView")
public class CornerNumView extends TextView {

    private int fillColor;
    private int strokeColor;
    private int cornerRadius;
    private int strokeWidth;

    /**
     * A single drawable instance; `refreshBackground` mutates it and reassigns it each time.
     */
    private GradientDrawable background = new GradientDrawable();

    private Context context;

    public CornerNumView(Context context) {
        this(context, null);
    }


    public CornerNumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerNumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The attributes are only stored here; no background is built until the first
        // `refreshBackground` call.
        readAttrs(context, attrs);
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CornerNumView);
        fillColor = typedArray.getColor(R.styleable.CornerNumView_cnvFillColor, 0);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.CornerNumView_cnvRadius, 0);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.CornerNumView_cnvStrokeWidth, 0);
        strokeColor = typedArray.getColor(R.styleable.CornerNumView_cnvStrokeColor, 0);
        typedArray.recycle();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Routes plain color requests into the fill color, so the rounded shape and stroke are
        // kept.
        fillColor = color;
        refreshBackground();
    }

    protected int dpToPx(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 14 dp at density
        // 2.75 gives 38.5 + 0.5 = 39.
        return (int) (dp * scale + 0.5f);
    }



    public void refreshBackground() {
        background.setColor(fillColor);
        background.setCornerRadius(cornerRadius);
        background.setStroke(strokeWidth, strokeColor);
        setBackground(background);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        refreshBackground();
    }

    public void updateCount(int count){
        // A non-positive count hides the badge and leaves the text and layout params untouched.
        if(count <= 0){
            setVisibility(View.GONE);
            return;
        }
        // The cast throws `ClassCastException` unless the parent supplies
        // `FrameLayout.LayoutParams`.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        setVisibility(View.VISIBLE);
        String text = "";
        // These are the defaults used for four or more digits: wrap width, 14 dp height, 4 dp side
        // padding and no right margin. The branches below override them.
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = dpToPx(14);
        layoutParams.rightMargin = 0;
        setPadding(dpToPx(4),  0, dpToPx(4), 0);
        if(count < 10){
            layoutParams.width = dpToPx(14);
            layoutParams.rightMargin = dpToPx(7);
            setPadding(0,  0, 0, 0);
            text = count+"";
        } else if(count < 100){
            text = count+"";
            layoutParams.rightMargin = dpToPx(5);
        }  else if(count < 1000){
            text = count+"";
            layoutParams.rightMargin = dpToPx(3);
        } else if(count < 10000){
            text = count+"";
        } else if(count < 100000){
            // Shown in units of ten thousand ("w") with one decimal place
            int thousands = count / 1000;
            // For example, 23456 gives 23 thousand, tenths digit 3, and the text "2.3w". For 20456
            // the tenths digit is 0, so the text is "2w" with a 4 dp margin.
            int tenthsDigit = thousands % 10;
            if(0 == tenthsDigit){
                layoutParams.rightMargin = dpToPx(4);
            }
            text = 0 == tenthsDigit?thousands/10 + "w" : (thousands/10.0f) + "w";
        } else {
            // Integer division drops the rest, so 123456 shows "12w".
            text = count/10000 + "w";
        }
        setText(text);
        this.setLayoutParams(layoutParams);
        refreshBackground();
    }
}

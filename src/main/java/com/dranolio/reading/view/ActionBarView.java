/*
 * Builds a title bar from a layout holding a title and a back button, reading the initial title
 * from the `abvTitle` XML attribute. The back button finishes the hosting Activity, found by
 * walking the context chain. `onDraw` draws a one-pixel divider along the bottom edge with a paint
 * created in the constructor.
 */
package com.dranolio.reading.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.ResourceIds;

public class ActionBarView extends LinearLayout {

    private Paint dividerPaint;

    private TextView titleView;

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(1.0f);
        dividerPaint.setColor(getResources().getColor(R.color.search_bar_divider_color));
        dividerPaint.setAntiAlias(true);
    }

    private void initView(AttributeSet attrs) {
        // A LinearLayout with no background skips `onDraw` by default; without this line the
        // divider would never be painted.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        // Leave one pixel at the bottom for the divider line
        setPadding(0, 0, 0, 1);
        LayoutInflater.from(getContext()).inflate(R.layout.action_bar_layout, this);
        titleView = findViewById(R.id.action_bar_title);
        View backBtn = findViewById(R.id.action_bar_back);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        // `getString` yields null when the attribute is absent, and `setText(null)` then shows an
        // empty title.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.ActionBarView);
        String title = typedArray.getString(R.styleable.ActionBarView_abvTitle);
        typedArray.recycle();
        titleView.setText(title);
    }

    /**
     * Unwraps each `ContextWrapper` through its base context until an Activity turns up. It
     * returns null when the chain ends at a non-wrapper first, and the back button then does
     * nothing.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line sits in the last pixel row, which the one-pixel bottom padding keeps free of
        // children; with a measured height of 48 it is drawn at y = 47.
        canvas.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, dividerPaint);
    }

    public void setTitle(String title) {
        titleView.setText(title); 
    }

}

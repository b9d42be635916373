/*
 * Treats its second child as a popup. When a touch goes down while that child is visible and the
 * touch lies outside the child's bounds, the child is hidden. The event is then dispatched
 * normally.
 */
package com.dranolio.reading.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PopWindowContainer extends FrameLayout {

    private Rect hitRect = new Rect();

    public PopWindowContainer(Context context) {
        this(context, null);
    }

    public PopWindowContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopWindowContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hide the second child when a touch starts outside of it
        if (getChildCount() > 1) {
            View toolbar = getChildAt(1);
            if (toolbar.getVisibility() == VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN) {
                // The event coordinates are relative to this container, the same frame that
                // `getHitRect` uses for a child.
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                toolbar.getHitRect(hitRect);
                if (!hitRect.contains(x, y)) {
                    toolbar.setVisibility(GONE);
                }
            }
        }
        // The event is never consumed here, so the tap that closes the popup still reaches the
        // views beneath.
        return super.dispatchTouchEvent(ev);
    }
}

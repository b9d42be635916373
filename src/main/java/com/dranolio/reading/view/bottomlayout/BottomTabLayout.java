/*
 * Lays out a horizontal row of BottomTabItem views, one per TabModel, each with an equal share of
 * the width, and draws a hairline divider across the top. The layout owns which tab is current.
 * Clicks, selectTab and state restore all update currentPosition and previousPosition, then
 * updateTabStates pushes the selection to every item. A SelectionListener is told about tab
 * changes and repeat taps. setTabData must run before the tab getters or setTipVisible have
 * children to act on.
 */
package com.dranolio.reading.view.bottomlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dranolio.reading.R;
import com.dranolio.reading.SelectionListener;
import com.dranolio.reading.model.TabsModel;

import java.util.ArrayList;
import java.util.List;

public class BottomTabLayout extends LinearLayout {

    private SelectionListener tabSelectListener;
    private int tabCount;
    private int currentPosition = 0;
    /**
     * -1 means there is no earlier tab; the same -1 is reported to the listener after a state
     * restore.
     */
    private int previousPosition = -1;
    private Paint dividerPaint;
    private List<TabsModel.TabModel> tabModels = new ArrayList<>();

    public BottomTabLayout(Context context) {
        this(context, null);
    }

    public BottomTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // LinearLayout skips onDraw by default, so without this the top divider would never be
        // drawn.
        setWillNotDraw(false);
        setClipToPadding(false);
        setClipChildren(false);

        // A one-pixel top padding keeps the children below the divider line drawn at y = 0.
        setPadding(getPaddingLeft(), 1, getPaddingRight(),
                getPaddingBottom());

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A stroke width of 0 draws a hairline, one pixel wide at any canvas scale.
        dividerPaint.setStrokeWidth(0);
        dividerPaint.setColor(getResources().getColor(R.color.default_bottom_tab_divider_color));
        setOrientation(HORIZONTAL);
    }

    public void setOnTabSelectListener(SelectionListener tabSelectListener) {
        this.tabSelectListener = tabSelectListener;
    }

    public void setTabData(List<TabsModel.TabModel> tabModelList) {
        // The models are copied into this layout's own list, so later changes to the caller's list
        // do not affect the tabs until setTabData is called again.
        tabModels.clear();
        tabModels.addAll(tabModelList);
        populateTabs();
    }

    private void populateTabs() {
        // Old tabs are removed first so that a rebuild does not append a second set.
        this.removeAllViews();

        this.tabCount = tabModels.size();

        for (int i = 0; i < this.tabCount; i++) {
            TabsModel.TabModel tabModel = tabModels.get(i);

            BottomTabItem tabView = new BottomTabItem(getContext());
            // The index stored as the tag is what the click listener reads back as the tab
            // position.
            tabView.setTag(i);
            tabView.setName(tabModel.getName());
            tabView.setDefaultIcon(tabModel.getDefaultBitmap());
            tabView.setSelectedIcon(tabModel.getSelectedBitmap());
            tabView.setTextColor(getResources().getColorStateList(R.color.bottom_tab_text_color));
            addTab(tabView);
        }

        // currentPosition is not reset by a rebuild, so the same index is selected again, without
        // animation.
        updateTabStates(currentPosition, false);
    }

    private void addTab(BottomTabItem tabView) {
        // Width 0 with weight 1 splits the row evenly; for example, 4 tabs in 1080 px get 270 px
        // each.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        tabView.setLayoutParams(lp);
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                if (currentPosition != position) {
                    // selectTab runs first so currentPosition and previousPosition already hold
                    // the new and old tabs when the listener reads them. Tapping the current tab
                    // again reports onPageReselected instead.
                    selectTab(position, true);
                    if (tabSelectListener != null) {
                        tabSelectListener.onPageChanged(currentPosition, previousPosition);
                    }
                } else if (tabSelectListener != null) {
                    tabSelectListener.onPageReselected(position);
                }
            }
        });
        addView(tabView);
    }

    public BottomTabItem getTab(int position) {
        // getChildAt returns null for an index outside the children, so an out-of-range position
        // yields null.
        return (BottomTabItem) getChildAt(position);
    }

    public BottomTabItem getCurrentTab() {
        return (BottomTabItem) getChildAt(currentPosition);
    }


    public void selectTab(int position, boolean animate) {
        // previousPosition is overwritten even when position equals the current tab. Only the
        // click path guards against that case.
        previousPosition = currentPosition;
        currentPosition = position;
        updateTabStates(currentPosition, animate);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private void updateTabStates(int position, boolean animate) {
        // Loops over tabCount set by populateTabs, so it does nothing before setTabData.
        for (int i = 0; i < tabCount; i++) {
            BottomTabItem tabView = (BottomTabItem) getChildAt(i);
            tabView.updateSelection(i == position, animate);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw top divider
        canvas.drawLine(0, 0, getWidth(), 0, dividerPaint);
    }

    public void setTipVisible(int position, boolean visible) {
        // Positions past the end are clamped to the last tab; with 4 tabs, position 7 becomes 3.
        // Values below zero are passed through unchanged.
        position = position >= tabCount ? (tabCount - 1) : position;

        BottomTabItem tabView = (BottomTabItem) getChildAt(position);
        tabView.setTipVisible(visible);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under "instanceState" so the bundle can also carry the
        // current tab.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("mCurrentTab", currentPosition);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            currentPosition = bundle.getInt("mCurrentTab");
            // The state is unwrapped so the superclass receives the object it saved itself.
            state = bundle.getParcelable("instanceState");
            // If the tabs are not built yet, populateTabs applies the restored currentPosition
            // later. Position 0 is not refreshed here.
            if (currentPosition != 0 && getChildCount() > 0) {
                updateTabStates(currentPosition, false);
            }
            // The listener is notified after a 10 ms delay, with -1 as the previous page; the
            // previousPosition field itself is not changed.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tabSelectListener != null) {
                        tabSelectListener.onPageChanged(currentPosition, -1);
                    }
                }
            }, 10);
        }
        super.onRestoreInstanceState(state);
    }
}

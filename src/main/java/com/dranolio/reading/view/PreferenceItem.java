/*
 * Builds a settings row with a title, an optional summary and a red dot, initialised from XML
 * attributes. The setters update these views later without re-reading the attributes.
 */
package com.dranolio.reading.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.ResourceIds;

public class PreferenceItem extends LinearLayout {

    private TextView titleView;
    private TextView summaryView;
    private View redDot;

    public PreferenceItem(Context context) {
        this(context, null);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.preference_item_layout, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(getResources().getDrawable(R.drawable.pref_item_background));
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.PreferenceItem);
        String title = typedArray.getString(R.styleable.PreferenceItem_piTitle);
        String summary = typedArray.getString(R.styleable.PreferenceItem_piSummary);
        boolean showRedDot = typedArray.getBoolean(R.styleable.PreferenceItem_piRedDot, false);
        typedArray.recycle();

        titleView = findViewById(R.id.pref_item_title);
        redDot = findViewById(R.id.pref_item_red_dot);
        summaryView = findViewById(R.id.pref_item_summary);
        titleView.setText(title);
        redDot.setVisibility(showRedDot ? VISIBLE : GONE);
        // At inflation the dot shows only when `piRedDot` is true and the summary is non-empty; an
        // empty summary hides both.
        if (TextUtils.isEmpty(summary)) {
            summaryView.setVisibility(GONE);
            redDot.setVisibility(GONE);
        } else {
            summaryView.setText(summary);
        }
    }

    /**
     * A null or empty title hides the whole row instead of clearing the text. A later non-empty
     * title sets the text but does not make the row visible again.
     */
    public void setTitle(CharSequence title){
        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setSummary(CharSequence summary){
        // This leaves the red dot as it is; `setRedDotVisible` controls the dot on its own,
        // whatever the summary.
        if (!TextUtils.isEmpty(summary)) {
            summaryView.setVisibility(VISIBLE);
            summaryView.setText(summary);
        } else {
            summaryView.setVisibility(GONE);
        }
    }

    public String getTitle(){
        // `TextView.getText` gives empty text rather than null, so this returns "" when no title
        // is set.
        return titleView.getText().toString();
    }

    public String getSummary(){
        return summaryView.getText().toString();
    }

    public void setRedDotVisible(boolean visible) {
        redDot.setVisibility(visible ? VISIBLE : GONE);
    }
}

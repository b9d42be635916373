/*
 * Builds a settings row with a title, an optional summary and a checkbox, all initialised from XML
 * attributes. `setExpanded` shows or hides the summary and switches the row height. `setChecked`
 * only sets the box.
 */
package com.dranolio.reading.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.ResourceIds;
import com.dranolio.reading.utils.ScreenUtils;

public class PreferenceCheckItem extends LinearLayout {

    private TextView titleView;
    private CheckBox checkBox;
    private TextView summaryView;

    public PreferenceCheckItem(Context context) {
        this(context, null);
    }

    public PreferenceCheckItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceCheckItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.pref_check_item_layout, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(getResources().getDrawable(R.drawable.pref_item_background));
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.PreferenceCheckItem);
        String title = typedArray.getString(R.styleable.PreferenceCheckItem_pciTitle);
        String summary = typedArray.getString(R.styleable.PreferenceCheckItem_pciSummary);
        boolean checked = typedArray.getBoolean(R.styleable.PreferenceCheckItem_pciValue, false);
        typedArray.recycle();

        titleView = findViewById(R.id.pref_check_item_title);
        checkBox = findViewById(R.id.pref_check_item_checkbox);
        summaryView = findViewById(R.id.pref_check_item_summary);
        titleView.setText(title);
        // A missing or empty summary hides the summary view and leaves its text unset.
        if (TextUtils.isEmpty(summary)) {
            summaryView.setVisibility(GONE);
        } else {
            summaryView.setText(summary);
        }
        // The box is unchecked when the attribute is absent.
        checkBox.setChecked(checked);
    }

    public void setExpanded(boolean expanded) {
        summaryView.setVisibility(expanded ? VISIBLE : GONE);
        // Expanded rows are 66.67 dp tall and collapsed rows 50 dp. Layout params must already
        // exist, so call this only after the row has been added to a parent.
        getLayoutParams().height = ScreenUtils.dp2px(expanded ? 66.67f : 50.0f);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
}

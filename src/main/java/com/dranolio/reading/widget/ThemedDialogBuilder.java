/*
 * Builds AlertDialogs whose content is a wrapper layout: titles, messages, choice lists and custom
 * views are added in call order to the wrapper's container, and a two-button bar is inflated on
 * first use from a stub in that wrapper. The DialogStyle given at construction picks the theme and
 * the look of titles, messages and buttons. create builds the platform dialog and registers a show
 * listener that, once the window exists, docks it full width at the bottom and resets paddings on
 * platform panels, found through ids that WindowViews reads by reflection. Button and list clicks
 * pass the dialog stored by create to the caller's listeners, so create or show must run before
 * any click.
 */
package com.dranolio.reading.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranolio.reading.common.R;
import com.dranolio.reading.utils.LayoutUtils;

/**
 * A flexible dialog builder which helps showing some kinds of dialogs in different styles.
 */
public class ThemedDialogBuilder {

    /**
     * Styles steer choices across the class: NO_BORDER alone gets the no-border theme, LIST alone
     * gets the list title view, LOADING, ALERT, SAVE and PERMISSION each get their own message
     * view, and every other style gets the default message view. For buttons, DEFAULT keeps the
     * layout's look, ALERT recolors only, and the rest also set text size 15.
     */
    public enum DialogStyle {
        DEFAULT,
        ALERT,
        LIST,
        SAVE,
        LOADING,
        NO_BORDER,
        PERMISSION
    }

    /**
     * Holds the themed context returned by getContext and receives the wrapper as its view in
     * getWrapperView, before create is called.
     */
    private final AlertDialog.Builder builder;

    /**
     * Null until create assigns it; the button and list click listeners read this field at click
     * time, so each click acts on the dialog made by the latest create.
     */
    private AlertDialog dialog;

    /**
     * Inflated once and handed to the builder once; the null check in getWrapperView keeps a
     * second call from inflating a new wrapper.
     */
    private View wrapperView;

    private final LayoutInflater inflater;

    /**
     * Both are set together by inflateButtonBar, so when one is non-null the other is too, which
     * create relies on when it checks only negativeButton.
     */
    private Button positiveButton, negativeButton;

    /**
     * The view_container inside the wrapper; every title, message, list and custom view is added
     * here, in call order except titles, which go to index 0.
     */
    private ViewGroup container;

    /**
     * Points at the view made by the latest setMessage call; null before any call.
     */
    private TextView messageView;

    /**
     * Null until setupListView runs, which getCheckedItemPosition treats as no selection.
     */
    private ListView listView;

    /**
     * The caller's own array, kept by reference; multi-choice clicks write into it, so the caller
     * sees changes in the array it passed.
     */
    private boolean[] checkedItems;

    /**
     * Set by the two choice setters and read by setupListView to pick the row layout, the choice
     * mode and whether a click dismisses.
     */
    private boolean multiChoice = false, singleChoice = false;

    /**
     * -1 means no preset row; setupListView checks only values above -1.
     */
    private int checkedItem = -1;

    /**
     * Backs the list adapter and the lookup in getSelectedItem.
     */
    private CharSequence[] items;

    /**
     * Set only by setSingleChoiceItems; when present it takes the list's click handling.
     */
    private DialogInterface.OnClickListener itemClickListener;

    private DialogStyle style;

    /**
     * Field order matters. getContext reads the builder, so the builder must exist before the
     * inflater. The inflater must exist before getWrapperView inflates the wrapper into the
     * builder. Views built from this context pick up the dialog theme passed as themeResId.
     */
    public ThemedDialogBuilder(Context context, int themeResId, DialogStyle type) {
        this.style = type;
        builder = new AlertDialog.Builder(context, themeResId);
        inflater = LayoutInflater.from(getContext());
        // Looking up the container forces the wrapper to be inflated and set as the builder's view
        // here, so every dialog from this builder uses the wrapper as its content.
        container = getWrapperView().findViewById(R.id.view_container);
    }

    /**
     * Goes through the style constructor with DEFAULT, which selects the standard alert theme.
     */
    public ThemedDialogBuilder(Context context) {
        this(context, DialogStyle.DEFAULT);
    }

    public ThemedDialogBuilder(Context context, DialogStyle type) {
        // NO_BORDER gets the no-border dialog theme; every other style uses the standard one.
        this(context, type == DialogStyle.NO_BORDER ? R.style.Theme_Light_Dialog_Alert_NoBorder : R.style.Theme_Light_Dialog_Alert, type);
    }

    public Context getContext(){
        // The builder's context carries the dialog theme, so resources and views built through it
        // match the dialog.
        return builder.getContext();
    }

    /**
     * Inflates with a null parent, so the wrapper root's own layout attributes are not applied
     * from XML; the dialog decides its size.
     */
    private View getWrapperView() {
        if (wrapperView == null) {
            wrapperView = inflater.inflate(R.layout.dialog_view_wrapper, null);
            builder.setView(wrapperView);
        }
        return wrapperView;
    }

    /**
     * Inflates the button bar from its stub and keeps both buttons. A stub can be inflated once
     * and leaves the hierarchy afterwards, so a second run would find no stub; the getters call
     * this only while their button is still null.
     */
    private void inflateButtonBar() {
        ViewStub buttonBarStub = getWrapperView().findViewById(R.id.buttonstub);
        buttonBarStub.setLayoutResource(R.layout.dialog_button_bar);
        View buttonBar = buttonBarStub.inflate();
        // Clears any padding the bar layout brings so the buttons reach the bar's edges.
        buttonBar.setPaddingRelative(0, 0, 0, 0);
        positiveButton = buttonBar.findViewById(R.id.ok);
        negativeButton = buttonBar.findViewById(R.id.cancel);

        // In right-to-left layouts the button backgrounds are marked auto-mirrored so that
        // asymmetric drawables flip along with the layout.
        if (LayoutUtils.isRtl(getContext())) {
            positiveButton.getBackground().setAutoMirrored(true);
            negativeButton.getBackground().setAutoMirrored(true);
        }
    }

    /**
     * Inflates the bar on first use; until setPositiveButton runs, the button keeps whatever
     * visibility the bar layout gives it.
     */
    public Button getPositiveButton() {
        if (positiveButton == null) {
            inflateButtonBar();
        }
        return positiveButton;
    }

    /**
     * Same lazy inflation as the positive getter; both buttons come from the same bar.
     */
    public Button getNegativeButton() {
        if (negativeButton == null) {
            inflateButtonBar();
        }
        return negativeButton;
    }

    /**
     * Appended after anything added earlier; a title set later still goes above it at index 0.
     */
    public ThemedDialogBuilder addCustomView(View contentView) {
        container.addView(contentView);
        return this;
    }

    public ThemedDialogBuilder setTitle(int titleRes) {
        return setTitle(getContext().getString(titleRes));
    }

    /**
     * Inserts at index 0, so the title sits above content added before or after; calling it twice
     * puts the newer title above the older one.
     */
    public ThemedDialogBuilder setTitle(CharSequence title) {
        TextView tv = (style == DialogStyle.LIST) ? createListTitleView() : createTitleView();
        tv.setText(title);
        container.addView(tv, 0);
        return this;
    }

    /**
     * Default title: 14sp, bold drawn by the paint rather than a bold typeface, centered, with
     * horizontal and separate top and bottom padding from dimens.
     */
    private TextView createTitleView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextSize(14);
        tv.getPaint().setFakeBoldText(true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_default_title_text_padding_top),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_default_title_text_padding_bottom));
        tv.setTextColor(getContext().getResources().getColor(R.color.dialog_default_title_text_color));
        return tv;
    }

    /**
     * List title: fixed height from a dimen, centered, with horizontal padding only, and the alert
     * message color rather than the title color.
     */
    private TextView createListTitleView() {
        TextView title = new TextView(getContext());
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_list_title_height)));
        title.setTextSize(14);
        title.setGravity(Gravity.CENTER);
        title.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0,
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0);
        title.setTextColor(getContext().getResources().getColor(R.color.dialog_delete_message_text_color));
        return title;
    }

    public ThemedDialogBuilder setMessage(int messageRes) {
        return setMessage(getContext().getString(messageRes));
    }

    /**
     * Builds the message view that matches the style and records it in messageView. Each call adds
     * another view rather than replacing the last one.
     */
    public ThemedDialogBuilder setMessage(CharSequence message) {
        TextView tv;
        if (style == DialogStyle.LOADING) {
            // The loading layout is inflated straight into the container, so this branch returns
            // early; adding the found TextView again would fail because it already has a parent.
            inflater.inflate(R.layout.loading_layout, container);
            tv = container.findViewById(R.id.loading_text);
            tv.setText(message);
            messageView = tv;
            return this;
        } else if (style == DialogStyle.ALERT) {
            tv = createAlertMessageView();
        } else if (style == DialogStyle.SAVE) {
            tv = createSaveMessageView();
        } else if (style == DialogStyle.PERMISSION) {
            tv = createPermissionMessageView();
        } else {
            tv = createDefaultMessageView();
        }
        tv.setText(message);
        messageView = tv;
        container.addView(tv);
        return this;
    }

    /**
     * Null until setMessage has run; for LOADING it is the text view inside the loading layout.
     */
    public TextView getMessageView() {
        return messageView;
    }
    /**
     * Permission message: 14sp with equal top and bottom padding and the save message color, left
     * at the default gravity.
     */
    private TextView createPermissionMessageView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextSize(14);
        tv.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_vertical_padding),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_vertical_padding));
        tv.setTextColor(getContext().getResources().getColor(R.color.dialog_save_message_text_color));
        return tv;
    }

    /**
     * Default message: 12sp, extra line spacing from a dimen with multiplier 1, no top padding,
     * and a bottom padding of its own.
     */
    private TextView createDefaultMessageView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextSize(12);
        tv.setLineSpacing(getContext().getResources().getDimension(R.dimen.dialog_default_message_text_line_space_extra), 1);
        tv.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0,
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_default_message_text_padding_bottom));
        tv.setTextColor(getContext().getResources().getColor(R.color.dialog_default_message_text_color));
        return tv;
    }

    /**
     * Alert message: fixed height from a dimen with 13.33sp centered text; long text is limited to
     * that height.
     */
    public TextView createAlertMessageView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_delete_message_height)));
        tv.setTextSize(13.33f);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                0, getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.dialog_delete_message_text_color));
        return tv;
    }

    /**
     * Save message: like the alert view but 14sp, with its own height dimen and color.
     */
    public TextView createSaveMessageView(){
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_save_message_height)));
        tv.setTextSize(14f);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                0, getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.dialog_save_message_text_color));
        return tv;
    }

    /**
     * Builds and adds the list at once, so the list lands in the container where this call falls
     * in the call order. Clicks pass the row position to the listener and leave the dialog open;
     * the preset row is checked and scrolled to.
     */
    public ThemedDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        this.singleChoice = true;
        this.items = items;
        this.checkedItem = checkedItem;
        this.itemClickListener = listener;
        setupListView();
        return this;
    }

    /**
     * No click listener is taken; each click copies the row's checked state into the caller's
     * array instead.
     */
    public ThemedDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems) {
        this.multiChoice = true;
        this.items = items;
        this.checkedItems = checkedItems;
        setupListView();
        return this;
    }

    /**
     * Returns -1 before a list exists; otherwise the ListView's checked position, which is also -1
     * when nothing is checked.
     */
    public int getCheckedItemPosition() {
        return (listView != null) ? listView.getCheckedItemPosition() : -1;
    }

    /**
     * Returns null when no items were set or no row is checked. The index comes from
     * getCheckedItemPosition.
     */
    public CharSequence getSelectedItem() {
        return (items == null || getCheckedItemPosition() < 0) ? null : items[getCheckedItemPosition()];
    }

    /**
     * Returns the array passed to setMultiChoiceItems, updated in place by clicks, or null if that
     * was never called.
     */
    public boolean[] getCheckedItems() {
        return checkedItems;
    }

    /**
     * Null or empty text returns without touching the bar, so the button keeps the layout's
     * visibility. Otherwise the button is shown, marked selected so state-list drawables can tell
     * it apart, and styled by the style.
     */
    public ThemedDialogBuilder setPositiveButton(CharSequence positiveText, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(positiveText)) {
            return this;
        }
        Button positiveButton = getPositiveButton();
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setSelected(true);
        positiveButton.setText(positiveText);
        if (style != DialogStyle.DEFAULT) {
            if (style == DialogStyle.ALERT) {
                positiveButton.setTextColor(getContext().getResources().getColor(R.color.dialog_delete_positive_button_text_color));
            } else {
                positiveButton.setTextSize(15);
                positiveButton.setTextColor(getContext().getResources().getColor(R.color.dialog_delete_positive_button_text_color));
            }
        }
        // Calls the listener with the stored dialog and BUTTON_POSITIVE, then dismisses only if
        // the dialog is still showing, so a listener that already dismissed it causes no second
        // dismiss.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    /**
     * getText keeps any styling in the string resource, unlike getString used by the title and
     * message overloads.
     */
    public ThemedDialogBuilder setPositiveButton(int positiveResId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(getContext().getText(positiveResId), listener);
    }

    /**
     * Like setPositiveButton but does not mark the button selected. Non-DEFAULT styles other than
     * ALERT color it with the positive-button color id.
     */
    public ThemedDialogBuilder setNegativeButton(CharSequence negativeText, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(negativeText)) {
            return this;
        }
        Button negativeButton = getNegativeButton();
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(negativeText);
        if (style != DialogStyle.DEFAULT) {
            if (style == DialogStyle.ALERT) {
                negativeButton.setTextColor(getContext().getResources().getColor(R.color.dialog_delete_negative_button_text_color));
            } else {
                negativeButton.setTextSize(15);
                negativeButton.setTextColor(getContext().getResources().getColor(R.color.dialog_delete_positive_button_text_color));
            }
        }
        // Calls the listener with BUTTON_NEGATIVE, then dismisses without checking whether the
        // dialog is showing.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * Inflates the bar if needed and sets the color even on a hidden button. setPositiveButton
     * sets the text color again in non-DEFAULT styles, so call this after it for the color to
     * last.
     */
    public ThemedDialogBuilder setPositiveTextColor(int color) {
        getPositiveButton().setTextColor(color);
        return this;
    }

    /**
     * Same ordering rule as setPositiveTextColor, relative to setNegativeButton.
     */
    public ThemedDialogBuilder setNegativeTextColor(int color) {
        getNegativeButton().setTextColor(color);
        return this;
    }

    public ThemedDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    /**
     * When exactly one button is visible it gets the lone-button background. Example: negative
     * VISIBLE and positive GONE gives the negative button btn_bg_dialog_light; both visible, or
     * either INVISIBLE, changes nothing. Each call builds a new dialog and replaces the stored
     * one.
     */
    public AlertDialog create() {
        if (negativeButton != null) {
            if (negativeButton.getVisibility() == View.VISIBLE && positiveButton.getVisibility() == View.GONE) {
                negativeButton.setBackgroundResource(R.drawable.btn_bg_dialog_light);
            } else if (negativeButton.getVisibility() == View.GONE && positiveButton.getVisibility() == View.VISIBLE) {
                positiveButton.setBackgroundResource(R.drawable.btn_bg_dialog_light);
            }
        }
        dialog = builder.create();
        // The window views exist only once the dialog is shown, so the layout changes wait for
        // onShow. The listener passes the stored dialog, not the callback's argument.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog){
                applyWindowLayout(ThemedDialogBuilder.this.dialog);
            }
        });

        return dialog;
    }

    /**
     * Calls create, so every show builds and shows a fresh dialog from the same wrapper.
     */
    public AlertDialog show() {
        create().show();
        return dialog;
    }

    /**
     * Finds a button through the bar's id on any dialog. Returns null when the bar was never
     * inflated or when which is neither BUTTON_POSITIVE nor BUTTON_NEGATIVE.
     */
    public static View getButton(Dialog dialog, int which) {
        View buttonBar = dialog.findViewById(R.id.button_bar);
        if (buttonBar != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    return buttonBar.findViewById(R.id.ok);
                case DialogInterface.BUTTON_NEGATIVE:
                    return buttonBar.findViewById(R.id.cancel);
            }
        }
        return null;
    }

    /**
     * Builds the choice list inside the container rather than through the builder's own item
     * support. Layouts come from the theme's AlertDialog attributes, with the abc layouts as
     * defaults when the theme leaves one unset.
     */
    private void setupListView() {
        TypedArray ta = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, android.R.attr.alertDialogStyle, 0);
        int listLayout = ta.getResourceId(R.styleable.AlertDialog_listLayout,
                R.layout.abc_select_dialog);
        int multiChoiceItemLayout = ta.getResourceId(
                R.styleable.AlertDialog_multiChoiceItemLayout,
                R.layout.abc_select_dialog_multichoice);
        int singleChoiceItemLayout = ta.getResourceId(
                R.styleable.AlertDialog_singleChoiceItemLayout,
                R.layout.abc_select_dialog_singlechoice);
        int listItemLayout = ta.getResourceId(
                R.styleable.AlertDialog_listItemLayout,
                R.layout.abc_select_dialog_item);
        // The TypedArray must be recycled once the four ids have been read out.
        ta.recycle();

        // The container is given as parent so the list gets layout params that fit it, but it is
        // not attached here; the divider is added first, then the list.
        listView = (ListView) inflater.inflate(listLayout, container, false);
        // Multi choice uses a subclass that re-checks a row whenever it is bound and its array
        // entry is true, which applies the initial checks as rows appear; a click that unchecks a
        // row clears its entry, so later binds do not recheck it.
        ArrayAdapter listAdapter = multiChoice
                ? new ArrayAdapter<CharSequence>(getContext(), multiChoiceItemLayout, android.R.id.text1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        if (ThemedDialogBuilder.this.checkedItems != null && ThemedDialogBuilder.this.checkedItems[position]) {
                            listView.setItemChecked(position, true);
                        }
                        return view;
                    }
                } : new ArrayAdapter<>(getContext(), singleChoice ? singleChoiceItemLayout : listItemLayout,
                android.R.id.text1, items);

        // A supplied listener gets the dialog and row position, and the dialog closes unless this
        // is a single-choice list. Without a listener, multi-choice clicks only mirror the row's
        // checked state into the array.
        if (itemClickListener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemClickListener.onClick(dialog, position);
                    if (!singleChoice) {
                        dialog.dismiss();
                    }
                }
            });
        } else if (multiChoice) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    if (ThemedDialogBuilder.this.checkedItems != null) {
                        ThemedDialogBuilder.this.checkedItems[position] = listView.isItemChecked(position);
                    }
                }
            });
        }

        // Choice mode is set before the adapter and before the preset check, since setItemChecked
        // has no effect while choice mode is none.
        if (singleChoice) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else if (multiChoice) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        listView.setAdapter(listAdapter);

        // Checks the preset row and scrolls it into view; -1, the default, skips both.
        if (checkedItem > -1) {
            listView.setItemChecked(checkedItem, true);
            listView.setSelection(checkedItem);
        }

        // A 1px divider in the list divider color, added just above the list.
        View divider = new View(getContext());
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(getContext().getResources().getColor(R.color.list_divider_color_light));
        container.addView(divider);
        container.addView(listView);
    }

    /**
     * Reshapes a shown dialog: full width, docked at the bottom, with padding on the platform's
     * title, content, scroll and message views reset to the dimens used here. Returns at once when
     * the internal ids were not all read, leaving the platform layout unchanged.
     */
    private static void applyWindowLayout(final Dialog dialog) {
        if (!WindowViews.idsResolved) {
            return;
        }

        Resources resources = dialog.getContext().getResources();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        WindowViews views = new WindowViews(window);

        views.parentPanel.setPaddingRelative(0, 0, 0, 0);
        views.customPanel.setPaddingRelative(0, 0, 0, 0);

        // titleView
        views.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        views.titleView.setPaddingRelative(0, 0, 0, 0);

        // The title panel's margins are zeroed through its layout params object, and its top
        // gravity keeps it at the top of its parent.
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) views.titlePanel.getLayoutParams();
        titleParams.gravity = Gravity.TOP;
        titleParams.leftMargin = 0;
        titleParams.topMargin = 0;
        titleParams.rightMargin = 0;
        titleParams.bottomMargin = 0;

        AlertDialog alertDialog = (AlertDialog) dialog;

        // listView
        if (alertDialog.getListView() != null) {
            alertDialog.getListView().setPadding(0, 0, 0, 0);
            views.titlePanel.setPaddingRelative(resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_average_vertical_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_average_vertical_padding));
        } else {
            // titlePanel
            views.titlePanel.setPaddingRelative(resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_vertical_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding), 0);
            // contentPanel
            views.contentPanel.setPaddingRelative(0, resources.getDimensionPixelOffset(R.dimen.dialog_message_vertical_padding), 0, 0);
        }

        // scrollView
        if (views.scrollView != null) {
            // The scroll view id may be unreadable, so this view can be null and is checked.
            views.scrollView.setPaddingRelative(0, 0, 0, 0);
        }

        // messageView
        if (views.messageView != null) {
            // Makes links in the platform message text clickable.
            views.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            // The message gets bottom padding only when the wrapper container is missing or empty.
            // Example: after addCustomView the container has one child, so the bottom padding is 0
            // and the content below sets the spacing.
            if (views.viewContainer == null || views.viewContainer.getChildCount() == 0) {
                views.messageView.setPaddingRelative(resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0,
                        resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                        resources.getDimensionPixelOffset(R.dimen.dialog_message_vertical_padding));
            } else {
                views.messageView.setPaddingRelative(resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0,
                        resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding), 0);
            }
        }
    }

    /**
     * Resolves the platform's internal view ids once, when the class is first used, and for each
     * window looks up the views that applyWindowLayout reshapes.
     */
    static final class WindowViews {
        /**
         * Read by applyWindowLayout; stays false unless the static block finishes reading the
         * needed ids.
         */
        static boolean idsResolved = false;
        private static int parentPanelId;
        private static int titleId;
        private static int titleTemplateId;
        private static int contentPanelId;
        private static int scrollViewId;
        private static int messageId;
        private static int customPanelId;
        private static int viewContainerId;

        static {
            try {
                // Reads ids by reflection from the platform's internal resource id class; any
                // failure, including the class not loading, is caught so the flag keeps its false
                // default.
                Class<?> idClass = Class.forName("com.android.internal.R$id");
                parentPanelId = readIdField(idClass, "parentPanel");
                titleId = readIdField(idClass, "alertTitle");
                titleTemplateId = readIdField(idClass, "title_template");
                contentPanelId = readIdField(idClass, "contentPanel");
                scrollViewId = readIdField(idClass, "scrollView");
                // These three ids are public, from the platform and this module's R, so they need
                // no reflection.
                messageId = android.R.id.message;
                customPanelId = android.R.id.custom;
                viewContainerId = R.id.view_container;
                // Set only when the internal id class loads and the ids of the views that
                // applyWindowLayout uses without a null check were read. Otherwise the flag stays
                // false and applyWindowLayout leaves every dialog untouched.
                idsResolved = titleId != -1 && titleTemplateId != -1 && contentPanelId != -1;
            } catch (Throwable e) {
                // Ignore
            }
        }

        /**
         * Returns -1 when the field cannot be read. -1 equals View.NO_ID, so lookups with that id
         * find no view.
         */
        static int readIdField(Class<?> idClass, String name) {
            try {
                return idClass.getDeclaredField(name).getInt(null);
            } catch (Throwable e) {
                // Ignore value
                return -1;
            }
        }

        /**
         * Any of these can be null when an id was unreadable or a view is absent from the window;
         * parentPanel has a fallback.
         */
        final View parentPanel;
        final View titlePanel;
        final TextView titleView;
        final View contentPanel;
        final View scrollView;
        final TextView messageView;
        final View customPanel;
        final ViewGroup viewContainer;

        public WindowViews(Window window) {
            // With an unreadable parentPanel id the lookup finds nothing, so the first child of
            // the window's content frame is used instead.
            View parentPanel = window.findViewById(parentPanelId);
            if (parentPanel == null) {
                parentPanel = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
            }
            this.parentPanel = parentPanel;
            titlePanel = window.findViewById(titleTemplateId);
            titleView = window.findViewById(titleId);
            contentPanel = window.findViewById(contentPanelId);
            scrollView = window.findViewById(scrollViewId);
            messageView = window.findViewById(messageId);
            customPanel = window.findViewById(customPanelId);
            viewContainer = window.findViewById(viewContainerId);
        }
    }
}

/*
 * Builds the body of a share-and-actions dialog from a JSON description and handles taps on its
 * items. bind stores the JS bridge callback, parseJson fills the fields from the JSON, and
 * buildShareViews turns the parsed share targets and menu items into up to two horizontal lists
 * stacked in this vertical layout. showDialog then wraps the view in a themed AlertDialog. Every
 * tap on either list comes back to onShareClick, which starts a share, toggles like or collect and
 * reports it through the callback, opens a reason list, saves an image, copies the link or swaps
 * the menu row for a font-size bar. The dialog field is set only by showDialog, and most tap
 * branches dismiss it, so showDialog must run before any tap arrives.
 */
package com.dranolio.reading.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dranolio.reading.R;
import com.dranolio.reading.ShareAdapter;
import com.dranolio.reading.ShareItemDecoration;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.model.ShareItem;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.social.ShareManager;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both adapters and as the size listener of the seek bar, so
 * every tap and size change is routed through this one object.
 */
public class ShareDialogView extends LinearLayout implements ShareAdapter.OnShareClickListener, RangeSeekBar.OnFontSizeListener {

    /**
     * Set only by showDialog; the cancel-button listener and onShareClick use it to dismiss the
     * dialog or to look up its positive button.
     */
    private AlertDialog dialog;
    private RecyclerView shareRecyclerView;
    private ShareAdapter shareAdapter;

    /**
     * Holds the font-size bar and the menu list in one frame; toggleSwitcher inverts the
     * visibility of both.
     */
    private FrameLayout switcherLayout;
    private RangeSeekBar fontSizeSeekBar;
    private RecyclerView switcherList;
    private ShareAdapter menuAdapter;

    /**
     * Null until parsed; both parse helpers return null rather than an empty list for an empty
     * array, and buildShareViews skips a list that is null or empty.
     */
    private ArrayList<ShareItem> shareItems;
    private ArrayList<ShareItem> menuItems;
    private String shareTitle;
    private String shareUrl;
    private String shareText;
    private String shareDataUri;
    private String saveImageUrl;
    /**
     * Becomes true once a "menus" key is seen; in the share branches it picks which tracking event
     * is recorded.
     */
    private boolean hasMenus = false;
    /**
     * Read by parseMenuItems to choose the starting icon and text, then flipped by taps and by
     * refreshLike or refreshCollect.
     */
    private boolean liked;
    private boolean collected;
    /**
     * Raw JSON array text of reason strings; Gson parses it only when the matching item is tapped.
     */
    private String dislikeReasons;
    private String reportReasons;
    private String docId;
    private String itemType;

    private MiuiJsApiImpl callback;

    public ShareDialogView(Context context) {
        this(context, null);
    }

    public ShareDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Vertical so the share row, the divider and the switcher stack from top to bottom.
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns a full-width view one pixel high, filled with a fixed color, used to separate the
     * share row from the switcher.
     */
    private View createDivider() {
        View view = new View(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(Color.parseColor("#19000000"));
        return view;
    }

    /**
     * Must run before showDialog, since the callback it stores is used by the like, collect,
     * dislike, report, saveImage, link and font-size handlers. Calling it again rebuilds the
     * children, while fields for keys absent from the new JSON keep their earlier values.
     */
    public void bind(MiuiJsApiImpl jsCallback, String json) {
        this.callback = jsCallback;
        parseJson(json);
        buildShareViews();
    }

    /**
     * The first JSONException aborts the rest of the parse; a missing share title, url, text or
     * "dataUri" reads as "". Fields set before a failure keep their new values.
     */
    private void parseJson(String json) {
        LogManager.error("ShareDialogView", "parseJson: json " + json);
        JSONObject root;
        try {
            root = new JSONObject(json);
            // Each key is tested with has, so an absent key leaves its field untouched.
            if (root.has("docid")) {
                docId = root.getString("docid");
            }
            if (root.has("item_type")) {
                itemType = root.getString("item_type");
            }
            if (root.has("share")) {
                JSONObject shareObject = root.getJSONObject("share");
                // Once "share" is present, "target" is required: getJSONArray throws if it is
                // missing, which skips the title, url, text and dataUri reads and every later key.
                JSONArray shareTarget = shareObject.getJSONArray("target");
                shareItems = parseShareTargets(shareTarget);
                shareTitle = shareObject.optString("title");
                shareUrl = shareObject.optString("url");
                shareText = shareObject.optString("text");
                shareDataUri = shareObject.optString("dataUri");
            }

            // "like" and "collect" are read before "menus" so parseMenuItems can build those two
            // items in their current state; for example, a like status of true makes the like item
            // start with the liked icon and text.
            if (root.has("like")) {
                liked = root.getJSONObject("like").getBoolean("status");
            }

            if (root.has("collect")) {
                collected = root.getJSONObject("collect").getBoolean("status");
            }

            if (root.has("menus")) {
                // Set before the array is read, so it is true even when "menus" holds no items or
                // is not an array.
                hasMenus = true;
                JSONArray menus = root.getJSONArray("menus");
                menuItems = parseMenuItems(menus);
            }

            if (root.has("dislike")) {
                JSONObject dislikeObject = root.getJSONObject("dislike");
                // Kept as text here; the Gson parse into a list happens only in the dislike tap.
                dislikeReasons = dislikeObject.getString("reasons");
            }

            if (root.has("report")) {
                JSONObject reportObject = root.getJSONObject("report");
                reportReasons = reportObject.getString("reasons");
            }

            if (root.has("saveImage")) {
                JSONObject saveImage = root.getJSONObject("saveImage");
                saveImageUrl = saveImage.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void buildShareViews() {
        // Clears earlier children so a repeated bind does not stack duplicate rows.
        removeAllViews();

        if (shareItems != null && !shareItems.isEmpty()) {
            // Inflated with attachToRoot false so the layout params come from this parent, while
            // the addView call below does the attaching.
            shareRecyclerView = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_recycler_view, this, false);

            shareRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            shareRecyclerView.addItemDecoration(new ShareItemDecoration(getContext()));

            shareAdapter = new ShareAdapter(shareItems);
            shareRecyclerView.setAdapter(shareAdapter);
            shareAdapter.setOnShareClickListener(this);

            addView(shareRecyclerView);
        }

        if (menuItems != null && !menuItems.isEmpty()) {
            // A divider is added only when a share row already sits above the switcher.
            if (getChildCount() > 0) {
                addView(createDivider());
            }

            buildSwitcher();
        }
    }

    private void buildSwitcher() {
        switcherLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_switcher_layout, this, false);

        fontSizeSeekBar = switcherLayout.findViewById(R.id.switcher_seek_bar);
        fontSizeSeekBar.setOnFontSizeListener(this);

        switcherList = switcherLayout.findViewById(R.id.switcher_list);
        switcherList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        switcherList.addItemDecoration(new ShareItemDecoration(getContext()));

        menuAdapter = new ShareAdapter(menuItems);
        switcherList.setAdapter(menuAdapter);
        menuAdapter.setOnShareClickListener(this);

        // The seek bar starts hidden; toggleSwitcher later inverts it and the list together.
        fontSizeSeekBar.setVisibility(INVISIBLE);
        // Pre-selects the stored text scale so the bar matches the current setting when it is
        // shown.
        fontSizeSeekBar.setSelect(NewsSettingsPrefs.getTextScaleSize());

        addView(switcherLayout);
    }

    /**
     * Depends on buildSwitcher having run, since both fields are assigned only there; it is
     * reached from the fontSize tap and from the back press on the positive button.
     */
    public void toggleSwitcher() {
        fontSizeSeekBar.setVisibility(fontSizeSeekBar.getVisibility() == INVISIBLE ? VISIBLE : INVISIBLE);
        switcherList.setVisibility(switcherList.getVisibility() == INVISIBLE ? VISIBLE : INVISIBLE);
    }

    public void showDialog() {
        // Neither list had items, so no dialog is created and dialog stays null.
        if (getChildCount() == 0) {
            return;
        }
        ThemedDialogBuilder builder = new ThemedDialogBuilder(getContext());
        builder.addCustomView(this);
        // The positive button is labelled cancel with a null listener; the listener set below on
        // the button itself replaces its click handling, so the same button can act as back or as
        // cancel.
        dialog = builder
                .setPositiveButton(android.R.string.cancel, null).show();
        final Button cancelButton = (Button) ThemedDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label shows which mode is active: after a fontSize tap it reads as back,
                    // so a press restores the cancel label and toggles back to the menu list
                    // instead of closing the dialog.
                    if (cancelButton.getText().equals(getResources().getString(R.string.dialog_share_button_back))) {
                        cancelButton.setText(android.R.string.cancel);
                        toggleSwitcher();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    // Platform ids passed to ShareManager; 0 for tags without a platform.
    private int getPlatformId(String tag) {
        if ("qq".equals(tag)) {
            return 1;
        } else if ("qzone".equals(tag)) {
            return 2;
        } else if ("wechat".equals(tag)) {
            return 3;
        } else if ("moments".equals(tag)) {
            return 4;
        } else if ("weibo".equals(tag)) {
            return 5;
        }
        return 0;
    }

    @Override
    public void onShareClick(int position, String itemTag) {
        String name;
        // The context is cast to Activity, so this view must be created with an Activity context;
        // the tracking page name comes from DetailActivity, with a fixed label for any other
        // activity.
        Activity activity = (Activity) getContext();
        if (activity instanceof DetailActivity) {
            DetailActivity detailActivity = (DetailActivity) activity;
            name = detailActivity.getPageName();
        } else {
            name = "视频Tab页";
        }

        // Each tag maps to one case, and a tag without a case throws IllegalArgumentException;
        // both parse helpers create items only for tags that have a case here.
        switch (itemTag) {
            case "qq":
            case "qzone": {
                // When the required app is missing, a toast is shown and the dialog stays open.
                if (!PackageUtils.isPackageInstalled("com.tencent.mobileqq")) {
                    ToastUtils.show(String.format(getResources().getString(R.string.not_install_app), "QQ", "QQ"));
                    return;
                }

                // This pair also requires a non-empty url and dataUri; the other share targets
                // pass the parsed values with no such check.
                if (TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(shareDataUri)) {
                    LogManager.log("ShareDialogView", "url or dataUri is null!!! url=" + shareUrl + ", dataUri=" + shareDataUri);
                    return;
                }

                // getPlatformId maps the tag, so "qzone" is sent as 2 and "qq" as 1.
                ShareManager.share(getContext(), getPlatformId(itemTag), shareTitle, shareUrl,
                        shareText, shareDataUri, null);
                dialog.dismiss();

                // With menus parsed, the tag is also sent as the fifth tracking argument; without
                // menus a separate detail-page event is recorded.
                if (hasMenus) {
                    EventTracker.trackEvent(name, "菜单操作", "分享", itemTag, itemTag, null);
                } else {
                    EventTracker.trackEvent(name, "详情页分享事件", "点击", itemTag, null, null);
                }

                break;
            }
            case "wechat":
            case "moments": {
                if (!PackageUtils.isPackageInstalled("com.tencent.mm")) {
                    ToastUtils.show(String.format(getResources().getString(R.string.not_install_app), "微信", "微信"));
                    return;
                }

                ShareManager.share(getContext(), getPlatformId(itemTag),
                        shareTitle, shareUrl, shareText, shareDataUri, null);

                dialog.dismiss();
                if (hasMenus) {
                    EventTracker.trackEvent(name, "菜单操作", "分享", itemTag, itemTag, null);
                } else {
                    EventTracker.trackEvent(name, "详情页分享事件", "点击", itemTag, null, null);
                }

                break;
            }
            case "weibo": {
                if (!PackageUtils.isPackageInstalled("com.sina.weibo")) {
                    ToastUtils.show(String.format(getResources().getString(R.string.not_install_app), "微博", "微博"));
                    return;
                }

                ShareManager.share(getContext(), getPlatformId(itemTag), shareTitle, shareUrl, shareText, shareDataUri, null);
                dialog.dismiss();
                if (hasMenus) {
                    EventTracker.trackEvent(name, "菜单操作", "分享", itemTag, itemTag, null);
                } else {
                    EventTracker.trackEvent(name, "详情页分享事件", "点击", itemTag, null, null);
                }

                break;
            }
            // Leaves the dialog open: the seek bar replaces the menu list, and the positive button
            // is relabelled as back, the label that the cancel listener in showDialog checks.
            case "fontSize": {
                toggleSwitcher();
                Button button = (Button) ThemedDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setText(R.string.dialog_share_button_back);
                }

                EventTracker.trackEvent(name, "菜单操作", "点击", "字体大小", null, null);
                break;
            }
            case "like": {
                // The state flips and the item is redrawn before the JS call, so the icon changes
                // even if building or sending the JSON throws, because that exception is caught
                // and only printed. Example: liked false becomes true, the item shows the liked
                // icon and text, and the status sent is true.
                liked = !liked;
                menuItems.get(position).setDrawableResId(liked ? R.drawable.dialog_action_liked : R.drawable.dialog_action_like);
                menuItems.get(position).setTextResId(liked ? R.string.dialog_action_has_liked : R.string.dialog_action_like);
                menuAdapter.notifyItemChanged(position);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("docid", docId);
                    jsonObject.put("item_type", itemType);
                    jsonObject.put("user_id", AccountManager.getInstance().getUserInfo().getUserId());
                    jsonObject.put("status", liked);
                    callback.callJsWithArg("like", jsonObject, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventTracker.trackEvent(name, "菜单操作", "点击", liked ? "赞" : "取消赞", docId, null);
                break;
            }
            case "collect": {
                // Mirrors the like case for the collect state, its icons and the "collect" JS
                // call.
                collected = !collected;
                menuItems.get(position).setDrawableResId(collected ? R.drawable.dialog_action_favorited : R.drawable.dialog_action_favorite);
                menuItems.get(position).setTextResId(collected ? R.string.dialog_action_has_collected : R.string.dialog_action_collect);
                menuAdapter.notifyItemChanged(position);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("docid", docId);
                    jsonObject.put("item_type", itemType);
                    jsonObject.put("user_id", AccountManager.getInstance().getUserInfo().getUserId());
                    jsonObject.put("status", collected);
                    callback.callJsWithArg("collect", jsonObject, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventTracker.trackEvent(name, "菜单操作", "点击", collected ? "收藏" : "取消收藏", docId, null);
                break;
            }
            case "dislike": {
                if (TextUtils.isEmpty(dislikeReasons)) {
                    LogManager.log("ShareDialogView", "onItemClick: dislike array is empty!!!");
                    return;
                }
                Gson gson = new Gson();
                // Example: stored text ["a","b"] becomes a two-item list, passed to the callback
                // together with docId and itemType.
                List<String> reasons = gson.fromJson(dislikeReasons, new TypeToken<ArrayList<String>>() {
                }.getType());
                callback.showDislikeDialog(reasons, docId, itemType, -1, -1);
                dialog.dismiss();
                break;
            }
            case "report": {
                // Unlike dislike, empty reason text still dismisses the dialog and records the
                // tracking event.
                if (TextUtils.isEmpty(reportReasons)) {
                    LogManager.log("ShareDialogView", "onItemClick: report array is empty!!!");
                } else {
                    Gson gson = new Gson();
                    String[] reports = gson.fromJson(reportReasons, new TypeToken<String[]>() {
                    }.getType());
                    callback.showReportList(reports, docId, itemType);
                }
                dialog.dismiss();
                EventTracker.trackEvent(name, "菜单操作", "点击", "举报按钮", docId, null);
                break;
            }
            case "saveImage": {
                // The context is cast to Activity again for the save call; an empty url only logs,
                // and the dialog is dismissed either way.
                if (!TextUtils.isEmpty(this.saveImageUrl)) {
                    callback.saveImage((Activity) getContext(), this.saveImageUrl);
                } else {
                    LogManager.log("ShareDialogView", "saveImage url is null!!!");
                }
                dialog.dismiss();
                break;
            }
            case "link": {
                // Only shareUrl is copied, not the title or text.
                callback.copyText(shareUrl);
                dialog.dismiss();
                break;
            }
            case "more": {
                // A plain-text send intent with the title as subject and the url as body, wrapped
                // in a system chooser that has no title.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, shareTitle).putExtra(Intent.EXTRA_TEXT, shareUrl);
                getContext().startActivity(Intent.createChooser(send, null));
                dialog.dismiss();
                break;
            }
            default:
                throw new IllegalArgumentException("unknown item type: " + itemTag);
        }
    }

    /**
     * Flips the like state and redraws the like item without any JS call, for a change that comes
     * from outside the dialog. Each item tagged "like" flips the state once, and any Throwable is
     * swallowed.
     */
    public void refreshLike() {
        try {
            if (menuItems != null) {
                for (ShareItem item : menuItems) {
                    if ("like".equals(item.getTag())) {
                        liked = !liked;
                        item.setDrawableResId(liked ? R.drawable.dialog_action_liked : R.drawable.dialog_action_like);
                        item.setTextResId(liked ? R.string.dialog_action_has_liked : R.string.dialog_action_like);
                        menuAdapter.notifyItemChanged(menuItems.indexOf(item));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same as refreshLike, applied to the collect item and state.
     */
    public void refreshCollect() {
        try {
            if (menuItems != null) {
                for (ShareItem item : menuItems) {
                    if ("collect".equals(item.getTag())) {
                        collected = !collected;
                        item.setDrawableResId(collected ? R.drawable.dialog_action_favorited : R.drawable.dialog_action_favorite);
                        item.setTextResId(collected ? R.string.dialog_action_has_collected : R.string.dialog_action_collect);
                        menuAdapter.notifyItemChanged(menuItems.indexOf(item));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onFontSizeChanged(int size) {
        // The size is stored first so the next buildSwitcher pre-selects it, and the same int is
        // then applied as the text zoom of the callback's web view.
        NewsSettingsPrefs.setTextScaleSize(size);
        callback.getWebViewHost().setTextZoom(size);
    }

    private ArrayList<ShareItem> parseShareTargets(JSONArray array) throws JSONException {
        // An empty array yields null rather than an empty list, so buildShareViews adds no share
        // row.
        if (TextUtils.isEmpty(array.toString())) {
            return null;
        }

        final int length = array.length();
        if (length == 0) {
            return null;
        }
        ArrayList<ShareItem> results = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            // Each element is cast to String, and a non-string entry raises ClassCastException,
            // which is not a JSONException. Unknown strings are skipped and order is kept, so
            // ["wechat","x","qq"] gives two items, wechat then qq.
            String tag = (String) array.get(i);
            if ("qq".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_qq, R.string.dialog_share_qq, tag));
            } else if ("wechat".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_wechat, R.string.dialog_share_wechat, tag));
            } else if ("moments".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_moments, R.string.dialog_share_moments, tag));
            } else if ("qzone".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_qzone, R.string.dialog_share_qzone, tag));
            } else if ("weibo".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_weibo, R.string.dialog_share_weibo, tag));
            } else if ("link".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_copy_link, R.string.dialog_share_copy_link, tag));
            } else if ("more".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_share_more, R.string.dialog_share_more, tag));
            }
        }
        return results;
    }

    private ArrayList<ShareItem> parseMenuItems(JSONArray array) throws JSONException {
        if (TextUtils.isEmpty(array.toString())) {
            return null;
        }

        final int length = array.length();
        if (length == 0) {
            return null;
        }
        ArrayList<ShareItem> results = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            // Same cast and skipping as for share targets; results follow array order.
            String tag = (String) array.get(i);
            if ("fontSize".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_action_text_size, R.string.dialog_action_text_size, tag));
            } else if ("like".equals(tag)) {
                // Uses liked as already parsed, which depends on parseJson reading "like" before
                // "menus".
                results.add(new ShareItem(liked ? R.drawable.dialog_action_liked : R.drawable.dialog_action_like,
                        liked ? R.string.dialog_action_has_liked : R.string.dialog_action_like, tag));
            } else if ("collect".equals(tag)) {
                results.add(new ShareItem(collected ? R.drawable.dialog_action_favorited : R.drawable.dialog_action_favorite,
                        collected ? R.string.dialog_action_has_collected : R.string.dialog_action_collect, tag));
            } else if ("dislike".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_action_dislike, R.string.dialog_action_dislike, tag));
            } else if ("report".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_action_report, R.string.dialog_action_report, tag));
            } else if ("saveImage".equals(tag)) {
                results.add(new ShareItem(R.drawable.dialog_action_save, R.string.dialog_action_save, tag));
            }
        }
        return results;
    }
}

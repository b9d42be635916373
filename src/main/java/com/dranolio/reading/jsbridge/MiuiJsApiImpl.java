/*
 * Bridges a WebView page's JavaScript and the Android screen that hosts it. The page calls the
 * @JavascriptInterface methods, which run on the WebView's background bridge thread, and those
 * methods hand UI work to the main thread through the Handler or the RxJava main scheduler. Native
 * code calls back into the page through callJs, callJsWithArg and executeJs. These look up a
 * logical name in the map the page fills through registerFunctionList, build a "javascript:" call
 * string, and evaluate it on the main thread. The constructor subscribes to network,
 * activity-stack and login changes and forwards them to the page as events, and release undoes all
 * three subscriptions. Comment actions go to the comment API on the io scheduler and come back to
 * the page through named callbacks.
 */
package com.dranolio.reading.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.UserInfo;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.activity.AtlasCommentActivity;
import com.dranolio.reading.activity.ChannelActivity;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SearchActivity;
import com.dranolio.reading.activity.SwipeBackActivity;
import com.dranolio.reading.analytics.EventTracker;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.manager.LocationManager;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.social.ShareManager;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.utils.FeedUrls;
import com.dranolio.reading.utils.FileUtils;
import com.dranolio.reading.utils.NetworkMonitor;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.utils.PermissionUtils;
import com.dranolio.reading.utils.StatusBarUtils;
import com.dranolio.reading.utils.ToastUtils;
import com.dranolio.reading.utils.ValueHolder;
import com.dranolio.reading.utils.url.UrlParser;
import com.dranolio.reading.view.CommentBar;
import com.dranolio.reading.view.NegativeFeedbackView;
import com.dranolio.reading.view.ShareDialogView;
import com.dranolio.reading.webview.BaseWebView;
import com.dranolio.reading.webview.StringCallback;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one page host: it owns the registered function names, the listener
 * registrations and the paging offset for comments, so the object that is constructed is the one
 * that must later be released.
 */
public class MiuiJsApiImpl {
    /**
     * Held weakly so the bridge does not keep a finished Activity reachable; every get() may
     * return null, which is why most entry points check it before use.
     */
    private WeakReference<Activity> activityRef;
    private BaseWebView webViewHost;
    /**
     * Maps logical event names used by native code, such as "onLogin" or "dislikeConfirm", to the
     * function names the page registered. It is empty until registerFunctionList runs, and until a
     * name is registered buildJsCall returns null and the call is dropped.
     */
    private Map<String, String> jsFunctionMap = new HashMap<>();
    /**
     * The latest menu dialog opened by openMenu, replaced on every call; likeFinished and
     * collectFinished refresh it when the page reports a failure. It stays null until the first
     * openMenu.
     */
    private ShareDialogView actionMenu;
    /**
     * Raw JSON from the last initialDetailPage call; handleCommentList reads its "docid" to tag
     * comment lists, and getPageParams returns it unchanged.
     */
    private String pageParams;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs it, so posting
     * through it reaches the UI thread only when the bridge is built on the main thread.
     */
    private Handler handler;
    /**
     * Last activity-stack state reported by ActivityTracker; only the value 2 triggers anything,
     * the onDaemonLaunch page event.
     */
    private int daemonState;
    /**
     * Kept in a field so that the same listener instance is registered in the constructor and
     * removed in release.
     */
    private Consumer<Boolean> loginListener = this::onLoginChanged;

    /**
     * On every network change, sends the page its current network type and whether the no-WiFi
     * video tip should still show; the lambda's parameter is not used. The event is dropped if the
     * page has not registered "onNormalNetwork".
     */
    private NetworkMonitor.NetworkChangeListener networkListener = (connectedOld) -> {
        JSONObject param = new JSONObject();
        try {
            param.put("networkType", NetworkMonitor.getNetworkTypeName());
            // Same rule as getNoWIFINetworkVideoPlayTipStatus: true when the setting equals 1 or
            // the alert has not yet been shown. For example, a setting of 0 with the alert already
            // shown gives false.
            param.put("noWIFINetworkVideoPlayTip", NewsSettingsPrefs.getNoWifiVideoAlert() == 1 || !CommonPrefs.hasAlertedForNoWifiVideo());
            callJsWithArg("onNormalNetwork", param, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };

    /**
     * Records every state change, so daemonState always holds the newest value, but forwards only
     * state 2 to the page.
     */
    private ActivityTracker.ActivityStackListener daemonListener = (state) -> {
        daemonState = state;
        if (daemonState == 2) {
            callJs("onDaemonLaunch", null);
        }
    };

    /**
     * Turns each login transition into a no-argument page event, "onLogin" or "onLogout".
     */
    private void onLoginChanged(boolean loggedIn) {
        callJs(loggedIn ? "onLogin" : "onLogout", null);
    }

    /**
     * Registers three global listeners that forward events to the page; each is removed again in
     * release.
     */
    public MiuiJsApiImpl(Activity activity, BaseWebView webViewHost) {
        activityRef = new WeakReference<>(activity);
        this.webViewHost = webViewHost;
        handler = new Handler();
        // Seeds the state before the first change callback arrives, so daemonState is meaningful
        // from construction.
        daemonState = ActivityTracker.getStackState();
        NetworkMonitor.addListener(networkListener);
        ActivityTracker.addStackListener(daemonListener);
        AccountManager.getInstance().addLoginListener(loginListener);
    }

    /**
     * Removes only the listener registrations. It leaves the function map and the handler queue
     * untouched, so scripts that are already posted still run against the WebView.
     */
    public void release() {
        NetworkMonitor.removeListener(networkListener);
        AccountManager.getInstance().removeLoginListener(loginListener);
        ActivityTracker.removeStackListener(daemonListener);
    }

    public BaseWebView getWebViewHost() {
        return webViewHost;
    }

    /**
     * Merges the page's name-to-function JSON object into jsFunctionMap. A key that is sent again
     * overwrites its old function, and keys missing from a later call stay registered. For
     * example, {"onLogin":"app.login"} makes callJs("onLogin", null) emit javascript:app.login().
     * Null or empty input is ignored. Malformed JSON fails at parsing, before any key is stored.
     */
    @JavascriptInterface
    public void registerFunctionList(String jsonData) {
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jsFunctionMap.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public String getActiveNetworkTypeName() {
        // Falls back to "UNKNOWN" if the monitor throws, so the page always receives a string.
        String networkType = "UNKNOWN";
        try {
            networkType = NetworkMonitor.getNetworkTypeName();
        } catch (Exception e) {
            // ignore
        }
        return networkType;
    }

    /**
     * Expects clientX, clientY, a "reasons" value whose text Gson reads as a string list, and
     * confirmParams holding docid and item_type. Rapid repeat taps are dropped before parsing. A
     * missing key throws a JSONException, which is caught, so no dialog appears.
     */
    @JavascriptInterface
    public void dislike(String jsonData) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int x = jsonObject.getInt("clientX");
            int y = jsonObject.getInt("clientY");
            String reasons = jsonObject.getString("reasons");
            JSONObject confirmParams = jsonObject.getJSONObject("confirmParams");
            String docid = confirmParams.getString("docid");
            String type = confirmParams.getString("item_type");
            Gson gson = new Gson();
            List<String> reasonArray = gson.fromJson(reasons, new TypeToken<ArrayList<String>>() {
            }.getType());
            LogManager.error("MiuiJsApiImpl", "dislike: x " + x + ", y " + y);
            // An empty or absent reason list shows nothing and sends nothing to the page.
            if (reasonArray == null || reasonArray.size() == 0) {
                LogManager.log("MiuiJsApiImpl", "dislike array is empty!!!");
                return;
            }
            showDislikeDialog(reasonArray,docid,type,x,y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main thread because it is reached from the bridge thread, then anchors the
     * feedback view at the page coordinates x and y over the WebView. Confirm sends dislikeConfirm
     * with docid, item_type, the selected reasons and user_id. Cancel sends dislikeClose with only
     * docid and user_id. If the Activity is gone, nothing is shown or sent.
     */
    public void showDislikeDialog(final List<String> reasons, final String docId, final String itemType, int x, int y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if(activity != null) {
                    NegativeFeedbackView view = new NegativeFeedbackView(activity.getBaseContext());
                    view.setNegativeData(reasons);
                    view.setNegativeListener(new NegativeFeedbackView.NegativeFeedbackListener() {
                        @Override
                        public void onConfirm(String selectedReasons) {
                            try {
                                JSONObject info = new JSONObject();
                                info.put("docid", docId);
                                info.put("item_type", itemType);
                                info.put("reasons", selectedReasons);
                                // The user id is read when the user confirms, not when the dialog
                                // opens, so it reflects the account at that moment.
                                info.put("user_id",AccountManager.getInstance().getUserInfo().getUserId());
                                callJsWithArg("dislikeConfirm", info, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                            try {
                                JSONObject info = new JSONObject();
                                info.put("docid", docId);
                                info.put("user_id",AccountManager.getInstance().getUserInfo().getUserId());
                                callJsWithArg("dislikeClose", info, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Coordinates are passed as the page reported them; the view positions itself
                    // relative to the WebView's view.
                    view.show(activity, webViewHost.getView(), x, y);

                }

            }
        });

    }

    /**
     * Shared between the positive button and the dismiss listener in showReportList. Setting it on
     * confirm stops the dismissal that follows from also sending reportClose, and resetting it on
     * every dismiss makes the next dialog start unconfirmed.
     */
    boolean reportConfirmed = false;

    /**
     * Shows a multi-choice report dialog. Confirm sends reportConfirm and records an analytics
     * event. Any other dismissal sends reportClose with only user_id. It builds a dialog, so it
     * must run on the main thread, which is why openReportDialog posts it. A null or empty reason
     * array logs and returns without any page callback.
     */
    public void showReportList(final CharSequence[] reasonArray, final String docId, final String itemType) {
        if (reasonArray == null || reasonArray.length == 0) {
            LogManager.log("MiuiJsApiImpl", "showReport: array is empty");
            return;
        }
        final Context context = webViewHost.getView().getContext();
        // The array starts all false, so no reason is pre-checked.
        final boolean[] choices = new boolean[reasonArray.length];
        final ThemedDialogBuilder builder = new ThemedDialogBuilder(context, ThemedDialogBuilder.DialogStyle.LIST);
        builder.setTitle(R.string.dialog_report_title)
                .setMultiChoiceItems(reasonArray, choices)
                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reportConfirmed = true;
                        List<String> selectedReasonArray = new ArrayList<>();
                        // Checked state is read back from the builder; its indices line up with
                        // reasonArray, so index i selects reasonArray[i].
                        boolean checked[] = builder.getCheckedItems();
                        for (int index = 0; index < reasonArray.length; index++) {
                            if (checked[index] == true) {
                                selectedReasonArray.add(reasonArray[index].toString());
                            }
                        }
                        try {
                            // The selected reasons become JSON array text, for example ["a","b"],
                            // stored as a string value under "reasons", so the page receives the
                            // array quoted inside the object rather than as a nested array.
                            String jsonReasons = new Gson().toJson(selectedReasonArray);
                            JSONObject info = new JSONObject();
                            info.put("docid", docId);
                            info.put("item_type", itemType);
                            info.put("user_id", AccountManager.getInstance().getUserInfo().getUserId());
                            info.put("reasons", jsonReasons);
                            MiuiJsApiImpl.this.callJsWithArg("reportConfirm", info, null);
                            JSONObject params = new JSONObject();
                            params.put("docid", docId);
                            params.put("reasons", jsonReasons);
                            // The page name comes from the DetailActivity when that is the host;
                            // any other host uses a fixed tab label.
                            EventTracker.trackEvent(activityRef.get() instanceof DetailActivity ? ((DetailActivity)activityRef.get()).getPageName() : "视频Tab页", "菜单操作", "点击", "完成举报", params.toString(), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The dismiss listener is attached to the shown dialog. Dismissal also follows the
        // positive button, which is why it checks reportConfirmed.
        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!reportConfirmed) {
                    try {
                        JSONObject info = new JSONObject();
                        info.put("user_id",AccountManager.getInstance().getUserInfo().getUserId());
                        callJsWithArg("reportClose", info, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                reportConfirmed = false;
            }
        });
    }

    /**
     * Same multi-choice dialog as showReportList, but the selected reasons go straight to the
     * comment API's sendReport with docId, reviewId, reasons and the fixed appId, and the server's
     * reply is forwarded to reportCommentCallback. Closing without confirming sends nothing to the
     * page.
     */
    private void showCommentReportList(final String[] reasonArray, final String reviewId, final String docId) {
        if (reasonArray == null || reasonArray.length == 0) {
            LogManager.log("MiuiJsApiImpl", "showReport: array is empty");
            return;
        }
        // The dialog context comes from the WebView's view, not from activityRef, so it does not
        // depend on the weak reference.
        final Context context = webViewHost.getView().getContext();
        final boolean[] choices = new boolean[reasonArray.length];
        final ThemedDialogBuilder builder = new ThemedDialogBuilder(context, ThemedDialogBuilder.DialogStyle.LIST);
        builder.setTitle(R.string.dialog_report_title)
                .setMultiChoiceItems(reasonArray, choices)
                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        List<String> selectedReasonArray = new ArrayList<>();
                        boolean checked[] = builder.getCheckedItems();
                        for (int index = 0; index < reasonArray.length; index++) {
                            if (checked[index] == true) {
                                selectedReasonArray.add(reasonArray[index]);
                            }
                        }
                        try {
                            String jsonReasons = new Gson().toJson(selectedReasonArray);
                            Map<String, String> params = new HashMap<>();
                            params.put("docId", docId);
                            params.put("reviewId", reviewId);
                            params.put("reasons", jsonReasons);
                            params.put("appId", "dranolio");
                            // The request runs on the io scheduler and there is no observeOn, so
                            // the result handler also runs off the main thread.
                            ApiServices.getCommentApi()
                                    .sendReport(params)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(result -> {
                                        LogManager.debug("reportComment", result);
                                        // Calling the page from the io thread works because
                                        // evaluateScript posts to the handler. A String reply goes
                                        // through appendJsArg, so JSON object text is inlined as
                                        // an object.
                                        MiuiJsApiImpl.this.callJsWithArg("reportCommentCallback", result, null);
                                    }, Throwable::printStackTrace);
                        } catch (Throwable throwable) {
                            LogManager.logException(throwable);
                        }
                    }
                }).show();
    }

    /**
     * The argument is appended to the feed base URL, so the page passes a path or query suffix
     * rather than JSON despite the parameter name. The host is cast to FragmentActivity, and the
     * channel screen is started from the fragment tagged "0" with request code 1. If that fragment
     * is absent, nothing opens.
     */
    @JavascriptInterface
    public void openChannelPage(String jsonData) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        LogManager.error("MiuiJsApiImpl", "openChannelPage: " + jsonData);
        if (jsonData != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                Intent intent = new Intent(activity, ChannelActivity.class);
                intent.putExtra("channel_url", FeedUrls.getFeedBaseUrl() + jsonData);
                Fragment currentFragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(String.valueOf(0));
                if (currentFragment != null) {
                    currentFragment.startActivityForResult(intent, 1);
                }
            }
        }
    }

    /**
     * Returns the selection to the caller of openChannelPage as the "selected_url" extra with
     * RESULT_OK, then finishes the channel screen.
     */
    @JavascriptInterface
    public void closeChannelPage(String jsonData) {
        LogManager.error("MiuiJsApiImpl", "closeChannelPage: " + jsonData);
        Intent intent = new Intent();
        intent.putExtra("selected_url", jsonData);
        activityRef.get().setResult(Activity.RESULT_OK, intent);
        activityRef.get().finish();
    }

    @JavascriptInterface
    public String getImeiMD5() {
        return NetworkUtils.getImeiMD5();
    }

    @JavascriptInterface
    public void reload() {
        webViewHost.reload();
    }

    /**
     * Posted so that ShareManager runs on the main thread. A type of "wechat" selects social id 3,
     * and every other value, including null, selects 4. ShareManager receives title, url, text and
     * image in that order, which differs from this method's parameter order.
     */
    @JavascriptInterface
    public void share(String title, String text, String url, String image, String type) {
        handler.post(() -> {
            Activity activity = activityRef.get();
            if (activity != null) {
                int socialId = "wechat".equals(type) ? 3 : 4;
                ShareManager.share(activity, socialId, title, url, text, image, null);
            }
        });
    }

    /**
     * Each call builds a new menu dialog bound to this bridge and the raw JSON, replaces
     * actionMenu with it, and shows it on the main thread. A menu-click event is recorded only
     * when the host is a DetailActivity or a MainActivity.
     */
    @JavascriptInterface
    public void openMenu(String jsonData) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        handler.post(() -> {
            LogManager.error("MiuiJsApiImpl", "openMenu: " + jsonData);
            actionMenu = new ShareDialogView(activityRef.get());
            actionMenu.bind(this, jsonData);
            actionMenu.showDialog();
            Activity activity = activityRef.get();
            if(activity instanceof DetailActivity){
                EventTracker.trackEvent(((DetailActivity)activity).getPageName(), "菜单操作", "点击", "菜单按钮", null, null);
            } else if(activity instanceof MainActivity) {
                EventTracker.trackEvent("视频Tab页", "菜单操作", "点击", "菜单按钮", null, null);
            }
        });
    }

    @JavascriptInterface
    public void toast(String message) {
        ToastUtils.show(message);
    }

    /**
     * Closes the hosting screen; it does nothing once the Activity has been collected.
     */
    @JavascriptInterface
    public void quitCurrentWebview() {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Throttled like the other navigation calls. It opens the search screen with no keywords,
     * unlike tagSearch.
     */
    @JavascriptInterface
    public void openSearchPage() {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        Intent intent = new Intent(activityRef.get(), SearchActivity.class);
        activityRef.get().startActivity(intent);
    }

    /**
     * Same rule as the network listener's tip flag. For example, once setNoWIFINetworkVideoPlayTip
     * has run, the result depends only on whether the setting equals 1.
     */
    @JavascriptInterface
    public boolean getNoWIFINetworkVideoPlayTipStatus() {
        return NewsSettingsPrefs.getNoWifiVideoAlert() == 1 || !CommonPrefs.hasAlertedForNoWifiVideo();
    }

    /**
     * Marks the no-WiFi alert as shown; from then on the tip status follows only the stored
     * setting.
     */
    @JavascriptInterface
    public void setNoWIFINetworkVideoPlayTip() {
        CommonPrefs.setHasAlertedForNoWifiVideo(true);
    }

    /**
     * Login must start on the main thread, so it is scheduled there. Success is ignored here
     * because the page learns of it through loginListener's onLogin event; failure only shows a
     * toast.
     */
    @JavascriptInterface
    public void goLogin() {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if(activityRef.get() == null){
                return;
            }
            LoginManager.getInstance().login(activityRef.get()).subscribe(result -> {
            }, error -> {
                error.printStackTrace();
                ToastUtils.show("登录失败！");
            });
        });
    }

    /**
     * Returns an empty string when logged out, otherwise JSON with user_name and user_id. If
     * reading the user info throws, the partly filled object is still returned.
     */
    @JavascriptInterface
    public String getUserAccountInfo() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            return "";
        }
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("user_name", AccountManager.getInstance().getUserInfo().getNickName());
            userInfo.put("user_id", AccountManager.getInstance().getUserInfo().getUserId());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return userInfo.toString();
    }

    /**
     * Boolean.valueOf accepts "true" in any letter case; any other text, including null, gives
     * false. Hosts that are not a SwipeBackActivity ignore the call.
     */
    @JavascriptInterface
    public void setSwipeBackStatus(String enable) {
        Activity activity = activityRef.get();
        if (activity instanceof SwipeBackActivity) {
            boolean enableBool = Boolean.valueOf(enable);
            ((SwipeBackActivity) activity).setSwipeBackEnabled(enableBool);
        }
    }

    /**
     * Applies only in a DetailActivity. When enabled, it sets the dark status bar colour with
     * light mode off and comment-bar colour mode 1; otherwise it sets white with light mode on and
     * mode 0. The Activity is read before posting, so the posted code works on the one captured
     * then.
     */
    @JavascriptInterface
    public void enterGalleryMode(String enable) {
        boolean enableBool = Boolean.valueOf(enable);
        Activity activity = activityRef.get();
        handler.post(() -> {
            if (activity != null && activity instanceof DetailActivity) {
                StatusBarUtils.setStatusBarColor(activity, enableBool ? Color.parseColor("#1A1A1A") : Color.WHITE, 0);
                StatusBarUtils.setStatusBarLightMode(activity, !enableBool);
                CommentBar commentBar = ((DetailActivity) activity).getCommentBar();
                commentBar.setColorMode(enableBool ? 1 : 0);
            }
        });
    }

    /**
     * Posts a save dialog for the long-pressed image. Tapping the dialog's message text, not a
     * button, saves the image and closes the dialog. The positive button is given no listener of
     * its own.
     */
    @JavascriptInterface
    public void onLongClickImage(String imageUrl) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        handler.post(() -> {
            final ThemedDialogBuilder builder = new ThemedDialogBuilder(activity, ThemedDialogBuilder.DialogStyle.SAVE);
            builder
                    .setMessage(R.string.dialog_message_save)
                    .setPositiveButton(R.string.dialog_negative_button, null);
            AlertDialog dialog = builder.show();
            builder.getMessageView().setOnClickListener(v -> {
                saveImage(activity, imageUrl);
                dialog.dismiss();
            });
        });
    }

    /**
     * Saves the image as a .jpg under the public Pictures directory in a "news" folder, named by
     * UrlParser.getFileName. The rationale step always proceeds, so the system permission request
     * follows directly. After a grant, the image is downloaded, moved into place, announced to the
     * media scanner and confirmed with a toast; onResult shows the failure toast and logs a
     * denial.
     */
    @SuppressLint("CheckResult")
    public void saveImage(Activity activity, final String imageUrl) {
        final String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "news";
        final String targetName = UrlParser.getFileName(imageUrl) + ".jpg";
        final File target = new File(root, targetName);

        PermissionUtils.of(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setRationaleHandler(request -> request.proceed(true))
                .setResultCallback(new PermissionUtils.PermissionResultCallback() {
                    @Override
                    public void onGranted(List<String> permissions) {
                        Observable.just(imageUrl)
                                .subscribeOn(Schedulers.io())
                                .map(ignore -> Glide.with(ActivityTracker.getAppContext()).downloadOnly().load(imageUrl).submit().get())
                                .doOnNext(file -> {
                                    // A failed move is turned into an exception, so the stream
                                    // ends in the error branch and the user sees the failure
                                    // toast.
                                    if (!FileUtils.moveFile(file, target, () -> false)) {
                                        throw new RuntimeException("saveImage moveFile error");
                                    }
                                })
                                .map(result -> target)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(file -> {
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                                    if(activity != null) {
                                        activity.sendBroadcast(intent);
                                    }
                                    ToastUtils.show(R.string.save_image_success_hint);
                                }, error -> {
                                    ToastUtils.show(R.string.save_image_failed_hint);
                                    error.printStackTrace();
                                });
                    }

                    @Override
                    public void onResult(List<String> grantedPermissions, List<String> deniedPermissions) {
                        ToastUtils.show(R.string.save_image_failed_hint);
                        LogManager.log("MiuiJsApiImpl","onDenied: saveImage failed. permission denied");
                    }
                })
                .request();
    }

    /**
     * Stores the raw data first, for getPageParams and later comment lists, then syncs the comment
     * bar on the main thread in a DetailActivity. If parsing fails, count 0 and not-collected are
     * used; for example, a missing "comment" key skips reading "collect" as well.
     */
    @JavascriptInterface
    public void initialDetailPage(String data) {
        this.pageParams = data;
        handler.post(()-> {
            int count = 0;
            boolean isCollected = false;
            try {
                JSONObject jsonObject = new JSONObject(data);
                count = jsonObject.getInt("comment");
                isCollected = jsonObject.getBoolean("collect");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Activity activity = activityRef.get();
            if (activity != null && activity instanceof DetailActivity) {
                CommentBar commentBar = ((DetailActivity) activity).getCommentBar();
                // toggleCollect flips the state instead of setting it, so it is called only when
                // the page's flag and the bar disagree.
                if(isCollected != commentBar.isCollected()){
                    commentBar.toggleCollect(false);
                }
                commentBar.setCommentCount(count);
            }
        });


    }

    public String getPageParams(){
        return pageParams;
    }

    /**
     * "true" in any letter case shows the comment bar; anything else uses GONE, which also frees
     * its layout space. The call applies only in a DetailActivity.
     */
    @JavascriptInterface
    public void setCommentBarStatus(String visible) {
        boolean visibleBool = Boolean.valueOf(visible);
        Activity activity = activityRef.get();
        handler.post(() -> {
            if (activity != null && activity instanceof DetailActivity) {
                CommentBar commentBar = ((DetailActivity) activity).getCommentBar();
                commentBar.setVisibility(visibleBool ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Stops the loading indicator on the first bottom tab, and only when the host is a
     * MainActivity.
     */
    @JavascriptInterface
    public void refreshFinished() {
        Activity activity = activityRef.get();
        handler.post(() -> {
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).getBottomTabLayout().getTab(0).stopLoading();
            }
        });
    }

    /**
     * Only a failure is acted on: the toast depends on connectivity, and the open menu is
     * refreshed on the main thread so it shows the like state again. A "true" result does nothing.
     */
    @JavascriptInterface
    public void likeFinished(String likeResult) {
        boolean likeResultBool = Boolean.valueOf(likeResult);
        if (!likeResultBool) {
            if (!NetworkMonitor.isNetworkAvailable()) {
                ToastUtils.show(R.string.network_disconnect_hint);
            } else {
                ToastUtils.show(R.string.operation_failed_hint);
            }
            handler.post(()-> {
                if(actionMenu != null) {
                    actionMenu.refreshLike();
                }
            });
            LogManager.log("MiuiJsApiImpl", "likeFinished : failed!");
        }
    }

    /**
     * On failure, shows the connectivity-dependent toast, then on the main thread toggles the
     * comment bar's collect state once and refreshes the open menu. A "true" result does nothing.
     */
    @JavascriptInterface
    public void collectFinished(String collectResult) {
        boolean collectResultBool = Boolean.valueOf(collectResult);
        if (!collectResultBool) {
            if (!NetworkMonitor.isNetworkAvailable()) {
                ToastUtils.show(R.string.network_disconnect_hint);
            } else {
                ToastUtils.show(R.string.operation_failed_hint);
            }
            handler.post(() -> {
                Activity activity = activityRef.get();
                if (activity != null && activity instanceof DetailActivity) {
                    CommentBar commentBar = ((DetailActivity) activity).getCommentBar();
                    commentBar.toggleCollect(false);
                }
                if(actionMenu != null) {
                    actionMenu.refreshCollect();
                }
            });
            LogManager.log("MiuiJsApiImpl", "collectFinished : failed!");
        }

    }

    /**
     * Opens the search screen with the keywords in the "search_key_words" extra. It is posted so
     * the start happens on the main thread.
     */
    @JavascriptInterface
    public void tagSearch(String keyWords) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        handler.post(() -> {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity.getBaseContext(), SearchActivity.class);
            intent.putExtra("search_key_words", keyWords);
            activity.startActivity(intent);
        });
    }

    /**
     * The config holds title, confirm {text, color}, cancel {text, color} and confirmFunParams.
     * The colour strings go through Color.parseColor, so an unparseable colour or a missing key
     * throws before anything is posted and no dialog appears. confirmFnName and cancelFnName are
     * logical names resolved through jsFunctionMap, not raw function names.
     */
    @JavascriptInterface
    public void confirm(String config, String confirmFnName, String cancelFnName) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try {
            JSONObject configObject = new JSONObject(config);
            String message = configObject.getString("title");

            JSONObject confirmObject = configObject.getJSONObject("confirm");
            String confirmText = confirmObject.getString("text");
            String confirmColorStr = confirmObject.getString("color");
            int confirmColor = Color.parseColor(confirmColorStr);

            JSONObject cancelObject = configObject.getJSONObject("cancel");
            String cancelText = cancelObject.getString("text");
            String cancelColorStr = cancelObject.getString("color");
            int cancelColor = Color.parseColor(cancelColorStr);

            String confirmParams = configObject.getString("confirmFunParams");
            // Cancel is wired to the dialog's positive button and confirm to its negative button,
            // and the text colours are swapped to match. confirmParams is passed as a string, so
            // appendJsArg inlines it as an object when it is JSON object text.
            handler.post(()->
                new ThemedDialogBuilder(activity, ThemedDialogBuilder.DialogStyle.ALERT)
                    .setMessage(message)
                    .setPositiveButton(cancelText, (dialog, which) -> callJs(cancelFnName, null))
                    .setNegativeButton(confirmText, (dialog, which) -> callJsWithArg(confirmFnName, confirmParams, null) )
                    .setPositiveTextColor(cancelColor)
                    .setNegativeTextColor(confirmColor)
                    .show()
            );
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
        }
    }

    @JavascriptInterface
    public void copyText(String text) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // The clip is plain text with the fixed label "label"; it replaces whatever was on the
        // clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Expects docid and a "reasons" string array. The item type is always empty here. Parsing
     * happens on the bridge thread, and the dialog is posted to the main thread.
     */
    @JavascriptInterface
    public void openReportDialog(String params) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        LogManager.error("MiuiJsApiImpl", "openReportDialog: " + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String docId = jsonObject.getString("docid");
            Gson gson = new Gson();
            String reasons = jsonObject.getString("reasons");
            // The result may be null, for example when the reasons text is "null"; showReportList
            // treats null like an empty array.
            final String[] reasonArray = gson.fromJson(reasons, new TypeToken<String[]>() {
            }.getType());
            handler.post(() -> MiuiJsApiImpl.this.showReportList(reasonArray, docId, ""));
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
        }
    }

    /**
     * The page's keyword is copied into the search field only when the host is the search screen.
     */
    @JavascriptInterface
    public void showSearchWord(String keyword){
        handler.post(() -> {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity instanceof SearchActivity) {
                ((SearchActivity) activity).setSearchText(keyword);
            }
        });
    }

    /**
     * Returns silently when logged out, with no login prompt, unlike supportComment. The pipeline
     * parses the JSON as a string map, adds appId, deletes on the io scheduler, forwards the raw
     * reply to deleteCommentCallback, then uses that reply's "docid" to fetch a fresh comment
     * count and applies it on the main thread.
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void deleteComment(String jsonData) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }

        Observable.just(jsonData)
                .subscribeOn(Schedulers.io())
                .map(item -> {
                    Gson gson = new Gson();
                    return (Map<String, String>) gson.fromJson(item, new TypeToken<Map<String, String>>() {
                    }.getType());
                })
                .doOnNext(paramMap -> paramMap.put("appId", "dranolio"))
                .flatMap((params) -> ApiServices.getCommentApi().delComment(params))
                .doOnNext((result) -> {
                    // The page receives the delete reply before the count refresh and whatever
                    // that refresh returns.
                    callJsWithArg("deleteCommentCallback", result, null);
                })
                .filter((result) -> !TextUtils.isEmpty(result))
                .map((result) -> buildCommentParams(result))
                .flatMap((params) -> ApiServices.getCommentApi().getCommentCount(params))
                .map(JSONObject::new)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((countObj) -> {
                    if (!(activity instanceof DetailActivity)) {
                        return;
                    }
                    int count;
                    // A status of 0 takes the server's count. Any other status logs it and
                    // decrements the bar's current count by one, so 12 becomes 11.
                    if (countObj.getInt("status") == 0) {
                        count = countObj.getInt("data");
                    } else {
                        LogManager.log("MiuiJsApiImpl","deleteComment :: request count error. status="+countObj.getInt("status"));
                        count = ((DetailActivity)activity).getCommentBar().getCommentCount() - 1;
                    }
                    ((DetailActivity)activity).getCommentBar().setCommentCount(count);
                }, (error) -> {
                    // A 401 from either request shows the login-invalid toast and logs the account
                    // out. Other errors are only printed.
                    if (error instanceof HttpException && ((HttpException)error).code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        ToastUtils.show(ActivityTracker.getAppContext().getString(R.string.login_invalid));
                        AccountManager.getInstance().logout();
                    }
                    error.printStackTrace();
                });
    }

    /**
     * Builds the count-request parameters from a "docid" in jsonData, adding the fixed appId.
     * Empty input returns an empty map. A parse failure is logged, and the empty map is still
     * returned and used.
     */
    private Map<String,String> buildCommentParams(String jsonData){
        Map<String,String> params = new HashMap<>();
        if(TextUtils.isEmpty(jsonData)){
            return params;
        }
        try {
            JSONObject object = new JSONObject(jsonData);
            String docId = object.getString("docid");
            params.put("docId", docId);
            params.put("appId", "dranolio");
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
        }
        return params;
    }

    /**
     * Expects reviewId, docId (camel case, unlike the "docid" in openReportDialog) and a "reasons"
     * string array. The dialog is posted to the main thread, and any parse error is logged without
     * a page callback.
     */
    @JavascriptInterface
    public void reportComment(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String reviewId = jsonObject.getString("reviewId");
            String docId = jsonObject.getString("docId");
            Gson gson = new Gson();
            String reasons = jsonObject.getString("reasons");
            final String[] reasonArray = gson.fromJson(reasons, new TypeToken<String[]>() {
            }.getType());
            handler.post(() -> MiuiJsApiImpl.this.showCommentReportList(reasonArray, reviewId, docId));
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
        }
    }

    /**
     * When logged out, posts a prompt; choosing to log in and succeeding then sends the original
     * support request, while cancelling drops it. When logged in, the request is sent at once, and
     * RxJava moves the network work to the io scheduler.
     */
    @JavascriptInterface
    public void supportComment(String jsonData) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (!AccountManager.getInstance().isLoggedIn()) {
            handler.post(() -> new ThemedDialogBuilder(activity, ThemedDialogBuilder.DialogStyle.ALERT)
                .setMessage(ActivityTracker.getAppContext().getString(R.string.like_login_alert_dialog_message))
                .setPositiveButton("登录", (dialog, which) -> {
                    LoginManager.getInstance().login(activity).subscribe(result -> {
                        sendSupport(jsonData);
                    }, error -> {
                        error.printStackTrace();
                        ToastUtils.show("登录失败！");
                    });
                })
                .setNegativeButton("取消", null)
                .setPositiveTextColor(activity.getResources().getColor(R.color.button_text_color_light_guide))
                .setNegativeTextColor(activity.getResources().getColor(R.color.dialog_delete_positive_button_text_color))
                .show());
        } else {
            sendSupport(jsonData);
        }
    }

    /**
     * Parses jsonData into a string map, adds the fixed appId and calls sendSupport on the io
     * scheduler. The raw reply goes to supportCommentCallback. A 401 shows the login-invalid toast
     * and logs out; other errors are only printed.
     */
    @SuppressLint("CheckResult")
    private void sendSupport(String jsonData) {
        Observable.just(jsonData)
                .subscribeOn(Schedulers.io())
                .map(item -> {
                    Gson gson = new Gson();
                    return (Map<String, String>) gson.fromJson(item, new TypeToken<Map<String, String>>() {
                    }.getType());
                })
                .doOnNext(paramMap -> paramMap.put("appId", "dranolio"))
                .flatMap((params) -> ApiServices.getCommentApi().sendSupport(params))
                .subscribe((result) -> {
                    LogManager.debug("supportComment", result);
                    MiuiJsApiImpl.this.callJsWithArg("supportCommentCallback", result, null);
                }, (error) -> {
                    if (error instanceof HttpException && ((HttpException)error).code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        ToastUtils.show(ActivityTracker.getAppContext().getString(R.string.login_invalid));
                        AccountManager.getInstance().logout();
                    }
                    error.printStackTrace();
                });
    }

    /**
     * Paging cursor shared by every getCommentList call on this bridge. It grows by the number of
     * "recent" items in each successful page and is never reset here. For example, two pages of 20
     * comments make the third request use offset 40.
     */
    private int commentOffset = 0;

    /**
     * Any failure along the chain, whether network error, non-zero status, empty data or a parse
     * error, is replaced by emptyCommentList, so the page always receives getCommentListCallback.
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void getCommentList(String jsonData) {
        Observable.just(jsonData)
                .subscribeOn(Schedulers.io())
                .map(item -> {
                    Gson gson = new Gson();
                    return (Map<String, String>) gson.fromJson(item, new TypeToken<Map<String, String>>() {
                    }.getType());
                })
                .doOnNext(paramMap -> paramMap.put("appId", "dranolio"))
                .doOnNext(paramMap -> paramMap.put("offset", String.valueOf(commentOffset)))
                .flatMap((params) ->
                        ApiServices.getCommentApi().getCommentList(params)
                )
                .map(result -> new JSONObject(result))
                .doOnNext(object -> {
                    if(object.getInt("status") != 0) {
                        throw new RuntimeException("getCommentList result error. status="+object.getInt("status"));
                    }
                })
                .map(object -> object.getString("data"))
                .doOnNext(data -> {
                    if(TextUtils.isEmpty(data)) {
                        throw new RuntimeException("getCommentList result error. data is empty!");
                    }
                })
                .map(data -> new JSONObject(data))
                .doOnNext(object -> {
                    // The offset advances before delivery and only for a parsed page; a missing
                    // "recent" array throws, which yields the empty list and leaves the offset
                    // unchanged.
                    commentOffset += object.getJSONArray("recent").length();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((commentList) -> {
                    this.handleCommentList(commentList);
                }, (error) -> {
                    this.handleCommentList(emptyCommentList());
                });
    }

    /**
     * In a DetailActivity, sets the bar count from "count" first, then adds the "docid" from
     * pageParams as "docId" and sends the list to the page. getInt("count") runs before the
     * callback, so in that host a list without "count" is caught and logged and the page gets
     * nothing.
     */
    private void handleCommentList(JSONObject commentListJson) {
        try {
            Activity activity = activityRef.get();
            if(activity != null && activity instanceof DetailActivity) {
                ((DetailActivity)activity).getCommentBar().setCommentCount(commentListJson.getInt("count"));
            }
            if(!TextUtils.isEmpty(pageParams)) {
                JSONObject pageObject = new JSONObject(pageParams);
                String docId = pageObject.getString("docid");
                commentListJson.put("docId", docId);
            }
            callJsWithArg("getCommentListCallback",commentListJson,null);
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
        }
    }

    /**
     * The fallback page: count 0, an empty "recent" array and hasMore false. handleCommentList
     * adds docId when page parameters exist.
     */
    private JSONObject emptyCommentList() {
        JSONObject commentObj = new JSONObject();
        try {
            commentObj.put("count", 0);
            commentObj.put("recent",new JSONArray());
            commentObj.put("hasMore",false);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return commentObj;
    }

    /**
     * Throttled, then posts the launch of the detail screen with the page's raw params and the
     * fixed third argument "false".
     */
    @JavascriptInterface
    public void openDetailPage(String params) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        Activity activity = activityRef.get();
        if(activity == null) {
            return;
        }
        handler.post(() -> {
            DetailActivity.launch(activity, params, "false");
        });
    }

    /**
     * Passes the raw JSON to the comment-detail screen; other hosts ignore it.
     */
    @JavascriptInterface
    public void initCommentPage(String data) {
        LogManager.info("initCommentPage", data);
        Activity activity = activityRef.get();
        if(activity != null && activity instanceof CommentDetailActivity) {
            ((CommentDetailActivity)activity).updateFromJson(data);
        }
    }

    /**
     * Throttled. Opens the comment input on the main thread in a DetailActivity or an
     * AtlasCommentActivity; other hosts ignore it.
     */
    @JavascriptInterface
    public void openCommentTextarea() {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        Activity activity = activityRef.get();
        if(activity == null){
            return;
        }
        if(activity instanceof DetailActivity) {
            handler.post(() -> ((DetailActivity)activity).openComment());
        } else if(activity instanceof AtlasCommentActivity) {
            handler.post(() -> ((AtlasCommentActivity)activity).openComment());
        }
    }

    /**
     * Unlike callJs, this takes a raw function name from the page and does not consult
     * jsFunctionMap. When logged out, the function is called with no argument; when logged in, it
     * gets an object literal such as {"userId":"7","userName":"a","icon":"b"}.
     */
    @JavascriptInterface
    public void getUserInfo(final String callback) {
        String userInfoStr = "";

        if (AccountManager.getInstance().isLoggedIn()) {
            final UserInfo userInfo = AccountManager.getInstance().getUserInfo();
            JsonObject userInfoJson = new JsonObject();
            userInfoJson.addProperty("userId", userInfo.getUserId());
            userInfoJson.addProperty("userName", userInfo.getNickName());
            userInfoJson.addProperty("icon", userInfo.getIcon());
            userInfoStr = userInfoJson.toString();
        }

        evaluateScript("javascript:" + callback + "(" + userInfoStr +")", null);
    }

    /**
     * Posts a login prompt. A successful login calls the page function with true on the main
     * thread. A login error calls it with false and shows a toast. The cancel button also calls it
     * with false. Like getUserInfo, the callback is a raw function name.
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void doLogin(String callback) {
        handler.post(() -> new ThemedDialogBuilder(activityRef.get(), ThemedDialogBuilder.DialogStyle.ALERT)
                .setMessage(ActivityTracker.getAppContext().getString(R.string.do_login_message))
                .setPositiveButton("登录", (dialog, which) -> {
                    LoginManager.getInstance().login(activityRef.get())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext((ValueHolder<Void> result) -> {
                                evaluateScript("javascript:" + callback + "("+true+")", null);
                            })
                            .subscribe(result -> {
                            }, error -> {
                                evaluateScript("javascript:" + callback + "("+false+")", null);
                                error.printStackTrace();
                                ToastUtils.show("登录失败！");
                            });
                })
                .setNegativeButton("取消", (dialog, which) -> evaluateScript("javascript:" + callback + "("+false+")", null))
                .setPositiveTextColor(activityRef.get().getResources().getColor(R.color.button_text_color_light_guide))
                .setNegativeTextColor(activityRef.get().getResources().getColor(R.color.dialog_delete_positive_button_text_color))
                .show());
    }

    /**
     * Starts a reply to the given comment on the main thread, only when the host is a
     * comment-detail screen.
     */
    @JavascriptInterface
    public void commentInput(String reviewId, String docId) {
        if(activityRef.get() != null && activityRef.get() instanceof CommentDetailActivity) {
            handler.post(() -> ((CommentDetailActivity)activityRef.get()).replyToComment(reviewId,docId));
        }
    }

    /**
     * Throttled. Opens the comment-detail screen's own report dialog with docId then reviewId;
     * other hosts ignore it.
     */
    @JavascriptInterface
    public void showReportDialog(String docId, String reviewId) {
        if(ClickThrottle.isRapidClick()){
            return;
        }
        if(activityRef.get() != null && activityRef.get() instanceof CommentDetailActivity) {
            handler.post(() -> ((CommentDetailActivity)activityRef.get()).showReportDialogFromJson(docId, reviewId));
        }
    }

    /**
     * Adds "lo" (longitude) and "la" (latitude) to the device-info JSON when a last location
     * exists. If the device info is not a JSON object, the original string is returned unchanged.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        String deviceInfoStr = NetworkUtils.getDeviceInfo();
        if(LocationManager.getInstance().getLastLocation() != null) {
            try {
                JSONObject deviceInfoJson = new JSONObject(deviceInfoStr);
                deviceInfoJson.put("lo", LocationManager.getInstance().getLastLocation().getLongitude());
                deviceInfoJson.put("la", LocationManager.getInstance().getLastLocation().getLatitude());
                deviceInfoStr = deviceInfoJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceInfoStr;
    }

    /**
     * Sends the keyword as a quoted string argument, unless it begins with "{" and parses as a
     * JSON object, in which case it is inlined as an object.
     */
    public void callSearch(String keyword) {
        callJsWithArg("search", keyword, null);
    }

    /**
     * Calls a registered page function with no arguments; for example, "onLogin" mapped to
     * "app.onLogin" produces javascript:app.onLogin().
     */
    public void callJs(String methodName, StringCallback callback) {
        callJsWithArg(methodName, null, callback);
    }

    public void callJsWithArg(String methodName, Object data, StringCallback callback) {
        executeJs(methodName,data, null, callback);
    }

    /**
     * An unregistered name produces no script; it is logged and dropped, and the callback is never
     * invoked.
     */
    public void executeJs(String methodName, Object data, Object secondArg, StringCallback callback) {
        String script = buildJsCall(methodName, data, secondArg);
        LogManager.error("MiuiJsApiImpl", "executeJSMethod: " + script);
        if(script != null) {
            evaluateScript(script, callback);
        } else {
            LogManager.log("MiuiJsApiImpl", "executeJSMethod "+" cannot find js method "+" name:" + methodName);
        }
    }

    /**
     * Always posts to the handler, so callers on any thread reach the WebView on the handler's
     * thread. The callback receives the value that evaluateJavascript reports.
     */
    public void evaluateScript(String script, StringCallback callback) {
        handler.post(()-> {
            webViewHost.evaluateJavascript(script, callback);
        });
    }

    /**
     * Returns null when the name is unregistered or mapped to an empty string. String arguments go
     * through appendJsArg, and other objects use toString, so a JSONObject becomes JSON text. With
     * a mapping to "f", data {"docid":"7"} gives javascript:f({"docid":"7"}). A null data with a
     * non-null secondArg makes secondArg the only argument.
     */
    private String buildJsCall(String methodName, Object data, Object secondArg) {
        String jsMethodName = jsFunctionMap.get(methodName);
        if (!TextUtils.isEmpty(jsMethodName)) {
            LogManager.warn("MiuiJsApiImpl", "getScriptParameter " +
                    "name:" + methodName +
                    " jsMethodName:" + jsMethodName +
                    " arg1:" + data +
                    " arg2:" + secondArg);
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:");
            sb.append(jsMethodName);
            sb.append("(");
            if(data != null) {
                if(data instanceof String) {
                    this.appendJsArg(sb, data);
                } else {
                    sb.append(data.toString());
                }
                if(secondArg != null) {
                    sb.append(",");
                    if(secondArg instanceof String) {
                        this.appendJsArg(sb, secondArg);
                    } else {
                        sb.append(secondArg.toString());
                    }
                }
            } else {
                if(secondArg != null) {
                    if(secondArg instanceof String) {
                        this.appendJsArg(sb, secondArg);
                    } else {
                        sb.append(secondArg.toString());
                    }
                }
            }
            sb.append(")");
            return sb.toString();
        }
        return null;
    }

    // JSON objects are passed as JSON (written anew from the parsed object), any other text as an
    // escaped single-quoted string
    private void appendJsArg(StringBuilder sb, Object data) {
        // A null value means the text was not taken as a JSON object and will be quoted.
        String json = null;
        // Only a leading "{" is tried, so array text or text with leading spaces takes the quoted
        // path; for example, "[1,2]" becomes '[1,2]'.
        if(data.toString().startsWith("{")) {
            try {
                // Re-serialising normalises spacing; for example, { "a" : 1 } becomes {"a":1}.
                json = new JSONObject(data.toString()).toString();
            } catch (JSONException e) {
                // plain text that only begins with a brace
            }
        }
        if(json != null) {
            sb.append(json);
        } else {
            sb.append("'");
            // Backslashes are escaped first so that the escapes added for quotes and line breaks
            // are not doubled; for example, it's becomes 'it\'s'. A raw line break would end the
            // string literal in the generated script, hence the \n and \r escapes.
            sb.append(data.toString().replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r"));
            sb.append("'");
        }
    }
}

/*
 * Drives the page-facing JS bridge the way a web page would. Each test opens a host activity, gets
 * its MiuiJsApiImpl and calls bridge methods. It then reads the last javascript: URL the activity
 * loaded through js(...), or inspects the toasts, dialogs, popups and views the call produced.
 * Callbacks resolve only through names registered with registerFunctionList, so each test first
 * registers the page functions it expects. unthrottle() is called before each action that opens a
 * page, dialog or popup, and idle() runs before asserting on posted UI work.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.amap.api.location.AMapLocation;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SearchActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.manager.LocationManager;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.utils.NetworkMonitor;
import com.dranolio.reading.utils.NetworkUtils;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

import stubserver.Accounts;

/** The JS bridge `miui` as a page calls it, and the rule of its JS argument quoting. */
public class JsBridgeTest extends AppTestBase {

    /** registerFunctionList maps names; callJs/callJsWithArg evaluate them; network changes reach onNormalNetwork. */
    @Test
    public void functionsAndCallbacks() throws Exception {
        // the connectivity receiver is kept from the first application of this JVM
        Field receiver = NetworkMonitor.class.getDeclaredField("receiver");
        // Setting the static field to null through reflection makes the monitor register again for
        // this test's application, so the connectivity broadcast below is delivered.
        receiver.setAccessible(true);
        receiver.set(null, null);
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        // Before registration the name ping maps to nothing, so callJs loads no script and js(a)
        // stays null.
        miui.callJs("ping", null);
        assertNull(js(a));
        miui.registerFunctionList("{\"ping\":\"page.ping\",\"onNormalNetwork\":\"page.net\"}");
        miui.callJs("ping", null);
        // Registered names map to JS paths: ping becomes page.ping and, with no argument, is
        // called as page.ping().
        assertEquals("javascript:page.ping()", js(a));
        miui.callJsWithArg("ping", new JSONObject().put("n", 1), null);
        assertEquals("javascript:page.ping({\"n\":1})", js(a));

        // A connectivity broadcast makes the bridge call the function registered as
        // onNormalNetwork with an object holding networkType and noWIFINetworkVideoPlayTip.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String script = js(a);
        assertTrue(script, script.startsWith("javascript:page.net({"));
        // Cuts off the javascript:page.net( prefix and the closing parenthesis, leaving the
        // argument object to parse.
        JSONObject arg = new JSONObject(script.substring("javascript:page.net(".length(), script.length() - 1));
        assertEquals(miui.getActiveNetworkTypeName(), arg.getString("networkType"));
        assertTrue(arg.getBoolean("noWIFINetworkVideoPlayTip"));
    }

    /** Network type, IMEI MD5, device info with the known location, account and user info, the off-Wi-Fi video tip. */
    @Test
    public void pageInfo() throws Exception {
        // Account state is reloaded first; the checks below expect no signed-in user until
        // login(a).
        AccountManager.getInstance().reloadUserInfo();
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because getActiveNetworkTypeName reports that name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", miui.getActiveNetworkTypeName());
        // The expected value is the MD5 of the device id's UTF-8 bytes as 32 lowercase hex digits.
        // %032x keeps leading zeros, so a digest whose first byte is 0x0a still prints starting
        // with 0a.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(NetworkUtils.getDeviceId().getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), miui.getImeiMD5());

        JSONObject device = new JSONObject(miui.getDeviceInfo());
        assertEquals(android.os.Build.MODEL, device.getString("model"));
        // With no location fix yet, the device info has no lo key.
        assertFalse(device.has("lo"));
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        // The fix is fed straight into LocationManager's private listener. After that,
        // getDeviceInfo reports lo as the longitude 114.25 and la as the latitude 30.5.
        Field listener = LocationManager.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        ((AMapLocationListener) listener.get(LocationManager.getInstance())).onLocationChanged(fix);
        device = new JSONObject(miui.getDeviceInfo());
        assertEquals(114.25, device.getDouble("lo"), 1e-9);
        assertEquals(30.5, device.getDouble("la"), 1e-9);

        // Signed out, getUserAccountInfo returns an empty string and getUserInfo calls the
        // callback with no argument.
        assertEquals("", miui.getUserAccountInfo());
        miui.getUserInfo("page.user");
        assertEquals("javascript:page.user()", js(a));
        login(a);
        // The account from newestUser() must appear in both formats: snake_case keys from
        // getUserAccountInfo and camelCase keys, plus icon, from getUserInfo.
        Accounts.User user = newestUser();
        JSONObject account = new JSONObject(miui.getUserAccountInfo());
        assertEquals(user.userId, account.getString("user_id"));
        assertEquals(user.nickName, account.getString("user_name"));
        miui.getUserInfo("page.user");
        // The regex keeps only what lies between page.user( and the final parenthesis.
        JSONObject info = new JSONObject(js(a).replaceFirst("^javascript:page\\.user\\((.*)\\)$", "$1"));
        assertEquals(user.userId, info.getString("userId"));
        assertEquals(user.nickName, info.getString("userName"));
        assertEquals(user.icon, info.getString("icon"));

        // With the stored alert at 0 the status reads true, after setNoWIFINetworkVideoPlayTip it
        // reads false, and with the alert stored as 1 it reads true again.
        NewsSettingsPrefs.setNoWifiVideoAlert(0);
        assertTrue(miui.getNoWIFINetworkVideoPlayTipStatus());
        miui.setNoWIFINetworkVideoPlayTip();
        assertFalse(miui.getNoWIFINetworkVideoPlayTipStatus());
        NewsSettingsPrefs.setNoWifiVideoAlert(1);
        assertTrue(miui.getNoWIFINetworkVideoPlayTipStatus());
    }

    /** Toast, detail init, failed like/collect, comment bar and gallery mode, swipe back, copy, reload, confirm, open pages, quit. */
    @Test
    public void uiFromDetailPage() throws Exception {
        AccountManager.getInstance().reloadUserInfo();
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        miui.toast("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The init JSON hands the comment count 7 and collected true to the comment bar. A failed
        // collect then turns collected back to false and shows the operation-failed toast.
        miui.initialDetailPage("{\"comment\":7,\"collect\":true,\"docid\":\"d1\",\"item_type\":\"news\"}");
        idle();
        assertEquals(7, a.getCommentBar().getCommentCount());
        assertTrue(a.getCommentBar().isCollected());
        miui.collectFinished("false");
        idle();
        assertFalse(a.getCommentBar().isCollected());
        assertEquals(a.getString(R.string.operation_failed_hint), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a failed like shows the disconnect hint.
        shadowOf(cm).setActiveNetworkInfo(null);
        miui.likeFinished("false");
        idle();
        assertEquals(a.getString(R.string.network_disconnect_hint), ShadowToast.getTextOfLatestToast());

        // Hiding the comment bar and entering gallery mode leave it GONE with an opaque 0xFF1A1A1A
        // background, and clear the light-status-bar flag.
        miui.setCommentBarStatus("false");
        miui.enterGalleryMode("true");
        idle();
        assertEquals(View.GONE, a.getCommentBar().getVisibility());
        assertEquals(0xFF1A1A1A, ((ColorDrawable) a.getCommentBar().getBackground()).getColor());
        // Masking with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives 0 only when that flag is off.
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The string "false" locks swipe-back and "true" unlocks it; swipeLocked reads the result.
        miui.setSwipeBackStatus("false");
        assertTrue(swipeLocked(a));
        miui.setSwipeBackStatus("true");
        assertFalse(swipeLocked(a));

        miui.copyText("copied text");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clip.getPrimaryClip().getItemAt(0).getText().toString());
        miui.reload();
        idle();
        // reload() must reach the WebView exactly once.
        assertEquals(1, shadowOf(webView(a)).getReloadInvocations());

        miui.registerFunctionList("{\"ok\":\"page.ok\",\"no\":\"page.no\"}");
        // The spec carries a title, two buttons each with text and color, and confirmFunParams for
        // the confirm callback.
        miui.confirm("{\"title\":\"Delete?\",\"confirm\":{\"text\":\"Yes\",\"color\":\"#ff0000\"},"
                + "\"cancel\":{\"text\":\"No\",\"color\":\"#000000\"},\"confirmFunParams\":\"id-1\"}", "ok", "no");
        Dialog d = dialog();
        assertTrue(hasText(d.getWindow().getDecorView(), "Delete?"));
        // In this dialog the negative button runs the confirm callback: the click yields page.ok
        // with id-1 quoted as a JS string.
        ThemedDialogBuilder.getButton(d, DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:page.ok('id-1')", js(a));

        unthrottle();
        miui.openDetailPage("https://feed.browser.example/news/other");
        idle();
        // openDetailPage starts another DetailActivity and passes the URL in the url extra.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://feed.browser.example/news/other", next.getStringExtra("url"));
        unthrottle();
        // Signed out, openCommentTextarea shows the login-alert dialog.
        page(miui::openCommentTextarea);
        assertTrue(hasText(dialog().getWindow().getDecorView(), a.getString(R.string.comment_login_alert_dialog_message)));

        miui.quitCurrentWebview();
        assertTrue(a.isFinishing());
    }

    /**
     * Takes the decor view's first child as the swipe-back panel and reads its private isLocked
     * flag by reflection, so it relies on the panel sitting at index 0.
     */
    private static boolean swipeLocked(Activity a) throws Exception {
        View panel = ((ViewGroup) a.getWindow().getDecorView()).getChildAt(0);
        Field locked = panel.getClass().getDeclaredField("isLocked");
        locked.setAccessible(true);
        return locked.getBoolean(panel);
    }

    /** The comment-detail page's count, reply input and report dialog; the search page's word; a tab page's swipe-back call. */
    @Test
    public void uiFromOtherHosts() throws Exception {
        AccountManager.getInstance().reloadUserInfo();
        // The comment-detail page hosts the bridge; initCommentPage puts commentNum, here 3, into
        // the toolbar title.
        CommentDetailActivity c = open(CommentDetailActivity.class, "https://feed.browser.example/comment-detail");
        MiuiJsApiImpl miui = miui(c);
        miui.initCommentPage("{\"commentNum\":3}");
        idle();
        assertTrue(hasText(c.findViewById(R.id.toolbar), "3条评论"));
        // Replying while signed out shows the login alert, which is dismissed before the report
        // dialog opens.
        miui.commentInput("reader1", "div-1");
        assertTrue(hasText(dialog().getWindow().getDecorView(), c.getString(R.string.comment_login_alert_dialog_message)));
        dialog().dismiss();
        unthrottle();
        // The reasons are a JSON array of id/name objects. Picking index 1 sends only that entry,
        // still wrapped in an array, to page.reported.
        miui.showReportDialog("[{\"id\":\"r1\",\"name\":\"Spam\"},{\"id\":\"r2\",\"name\":\"Abuse\"}]", "page.reported");
        pickAndFinish(dialog(), 1);
        assertEquals("javascript:page.reported([{\"id\":\"r2\",\"name\":\"Abuse\"}])", js(c));

        // SearchActivity opens with no URL; showSearchWord writes the word into the search field.
        SearchActivity s = open(SearchActivity.class, null);
        miui(s).showSearchWord("weather");
        idle();
        assertEquals("weather", ((EditText) s.findViewById(R.id.et_search_edit)).getText().toString());

        // No assert follows, so the tab page's call only has to complete without throwing.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        miui(m).setSwipeBackStatus("false");
    }

    /** dislike shows the feedback popup (confirm -> dislikeConfirm, close -> dislikeClose); openReportDialog -> reportConfirm or reportClose. */
    @Test
    public void feedbackFromPage() throws Exception {
        AccountManager.getInstance().reloadUserInfo();
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        // Four separate callbacks let the test tell each confirm or close path apart by the JS
        // function it calls.
        miui.registerFunctionList("{\"dislikeConfirm\":\"page.dc\",\"dislikeClose\":\"page.dx\","
                + "\"reportConfirm\":\"page.rc\",\"reportClose\":\"page.rx\"}");
        // reasons is a JSON array encoded as a string inside the object. The docid and item_type
        // from confirmParams come back in both the confirm and close callbacks.
        String dislike = "{\"clientX\":20,\"clientY\":100,\"reasons\":\"[\\\"Seen it\\\",\\\"Boring\\\"]\","
                + "\"confirmParams\":{\"docid\":\"d1\",\"item_type\":\"news\"}}";
        unthrottle();
        miui.dislike(dislike);
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        // Clicking child 2 of the content selects Boring, as the confirm payload shows, and the
        // title-bar action then confirms.
        content.getChildAt(2).performClick();
        content.findViewById(R.id.negative_feedback_title_bar_action).performClick();
        idle();
        assertFalse(popup.isShowing());
        // arg parses the object that the last script passed to the named function.
        JSONObject confirm = arg(js(a), "page.dc");
        assertEquals("d1", confirm.getString("docid"));
        assertEquals("news", confirm.getString("item_type"));
        assertEquals("[\"Boring\"]", confirm.getString("reasons"));

        unthrottle();
        miui.dislike(dislike);
        idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Dismissing without confirming calls dislikeClose, which still carries the docid.
        popup.dismiss();
        assertEquals("d1", arg(js(a), "page.dx").getString("docid"));

        String report = "{\"docid\":\"d2\",\"reasons\":\"[\\\"Fake\\\",\\\"Ads\\\"]\"}";
        unthrottle();
        miui.openReportDialog(report);
        // Picking index 0 and finishing reports Fake to reportConfirm; dismissing the next dialog
        // calls reportClose instead.
        pickAndFinish(dialog(), 0);
        JSONObject reported = arg(js(a), "page.rc");
        assertEquals("d2", reported.getString("docid"));
        assertEquals("[\"Fake\"]", reported.getString("reasons"));
        unthrottle();
        miui.openReportDialog(report);
        dialog().dismiss();
        assertNotNull(arg(js(a), "page.rx"));
    }

    /** Quoting rule: callJsWithArg passes JSON objects as they are and quotes any other text for JS. */
    @Test
    public void jsArgumentQuoting() throws Exception {
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        miui.registerFunctionList("{\"f\":\"page.f\"}");
        // Non-JSON text is single-quoted: an apostrophe becomes \', each backslash is doubled, and
        // a newline or carriage return becomes \n or \r.
        miui.callJsWithArg("f", "it's a \\path\\\nline2\r", null);
        assertEquals("javascript:page.f('it\\'s a \\\\path\\\\\\nline2\\r')", js(a));
        // Text that parses as a JSON object goes in unquoted, while text that merely begins with a
        // brace, like {tech} news, is quoted.
        miui.callJsWithArg("f", "{\"a\":\"b\"}", null);
        assertEquals("javascript:page.f({\"a\":\"b\"})", js(a));
        miui.callJsWithArg("f", "{tech} news", null);
        assertEquals("javascript:page.f('{tech} news')", js(a));
        // A JSONObject is written as its JSON text, so its apostrophe is left alone. null gives an
        // empty call, and a number is written bare.
        miui.callJsWithArg("f", new JSONObject().put("q", "x'y"), null);
        assertEquals("javascript:page.f({\"q\":\"x'y\"})", js(a));
        miui.callJsWithArg("f", null, null);
        assertEquals("javascript:page.f()", js(a));
        miui.callJsWithArg("f", 42, null);
        assertEquals("javascript:page.f(42)", js(a));
    }
}

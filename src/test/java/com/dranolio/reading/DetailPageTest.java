/*
 * Covers DetailActivity, SearchActivity and a MainActivity tab. Each is built under an
 * ActivityController; the test takes the WebView first in its container and its bridge, and
 * registers FUNCTIONS so the app's scripts call known names. The page's side is played by reading
 * the last evaluated script and answering its ValueCallback with answer(). The controller field
 * lets a test drive pause, stop and destroy, which is when reading time and delegated requests are
 * sent. Those tests clear the server's records first and then wait for the background send to
 * land.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SearchActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.view.ShareDialogView;
import com.dranolio.reading.widget.ThemedDialogBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Comments;
import stubserver.StubServer;

/** The detail page and delegated requests. */
public class DetailPageTest extends AppTestBase {
    private static final String URL = "https://feed.browser.example/news/12#type=news";
    /**
     * Maps each bridge event to the JS function the app should call. For example, collecting
     * reaches the page as onCollect(...), and the session-data request as session().
     */
    private static final String FUNCTIONS = "{\"addCommentCallback\":\"onAdd\",\"getShareData\":\"shareData\","
            + "\"collect\":\"onCollect\",\"clickCommentIcon\":\"onIcon\",\"getSessionData\":\"session\","
            + "\"getDelegateRequestData\":\"delegates\"}";
    /**
     * Init data for document d12, with 2 comments and not collected. initialDetailPage seeds the
     * comment bar from it.
     */
    private static final String DOC = "{\"docid\":\"d12\",\"item_type\":\"news\",\"comment\":2,\"collect\":false,"
            + "\"title\":\"T\",\"url\":\"https://feed.browser.example/news/12\"}";

    /**
     * Kept so a test can end the activity's lifecycle itself. The tab test builds its own
     * controller instead.
     */
    private ActivityController<? extends Activity> controller;
    private WebView webView;
    private MiuiJsApiImpl bridge;

    private <T extends Activity> T open(Class<T> type, Intent intent, int container) throws Exception {
        // setup() reaches the resumed state before the WebView is looked up, so the layout already
        // exists.
        controller = Robolectric.buildActivity(type, intent).setup();
        webView = (WebView) ((ViewGroup) controller.get().findViewById(container)).getChildAt(0);
        bridge = bridge(webView);
        // Registered right after creation, so every later script uses the names in FUNCTIONS.
        page(() -> bridge.registerFunctionList(FUNCTIONS));
        return type.cast(controller.get());
    }

    private DetailActivity openDetail(String fromFeed) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("url", URL).putExtra("from_feed", fromFeed);
        return open(DetailActivity.class, intent, R.id.detail_container);
    }

    /** The page answers the last script that asked for a value. */
    private void answer(String value) {
        // Only the callback of the last evaluateJavascript can be reached, so answer right after
        // the script that asked. idle() then delivers what the app posts back.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Login first, a comment cut to 200 characters goes to the server, the count grows, the page hears it. */
    @Test
    public void writesCommentAfterLogin() throws Exception {
        // Starts logged out, so the comment button has to ask for login first.
        AccountManager.getInstance().logout();
        waitFor("logged out", () -> !AccountManager.getInstance().isLoggedIn());
        // Text scale setting 2 appears as a WebView text zoom of 130, checked below.
        NewsSettingsPrefs.setTextScaleSize(2);
        DetailActivity activity = openDetail("false");
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(130, webView.getSettings().getTextZoom());
        page(() -> bridge.initialDetailPage(DOC));
        assertEquals(2, activity.getCommentBar().getCommentCount());

        tap(activity.findViewById(R.id.add_comments));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's positive button runs the login. The comment dialog appears only once login
        // is done, so the wait compares against the prompt.
        ThemedDialogBuilder.getButton(prompt, DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("comment dialog", () -> ShadowDialog.getLatestDialog() != prompt);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.et_comment);
        // A new char array is all '\0', and replace turns each into 'x', giving 250 'x'
        // characters. The EditText keeps only the first 200.
        text.setText(new String(new char[250]).replace('\0', 'x'));
        assertEquals(200, text.length());
        dialog.findViewById(R.id.tv_commit_comment).performClick();
        // The count goes from 2 to 3 only after the server accepted the comment. The stored text
        // is 200 characters long, and onAdd gets status 0 with the server's reviewId.
        waitFor("count + 1", () -> activity.getCommentBar().getCommentCount() == 3);
        Comments.Comment comment = server.getComments("d12").get(0);
        assertEquals(200, comment.documents.length());
        assertTrue(lastJs(), lastJs().startsWith("javascript:onAdd({\"status\":0,\"reviewId\":\"" + comment.reviewId));
    }

    /** The comment bar's comments icon, share and collect buttons. */
    @Test
    public void commentBarButtons() throws Exception {
        DetailActivity activity = openDetail("false");
        page(() -> bridge.initialDetailPage(DOC));

        // Each tap() moves the clock 500 ms, so the click guard accepts successive buttons.
        tap(activity.findViewById(R.id.enter_comments_detail));
        assertEquals("javascript:onIcon()", lastJs());

        tap(activity.findViewById(R.id.comment_bar_share));
        assertEquals("javascript:shareData()", lastJs());
        // The answer to shareData() carries the share data. The app shows it in a dialog holding a
        // ShareDialogView.
        answer("{\"share\":{\"target\":[\"wechat\",\"qq\"],\"title\":\"T\",\"url\":\"" + URL
                + "\",\"text\":\"t\",\"dataUri\":\"\"}}");
        assertTrue(findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ShareDialogView.class) != null);

        tap(activity.findViewById(R.id.comment_bar_collect));
        assertTrue(activity.getCommentBar().isCollected());
        // The collect call opens with the document's docid and item_type and ends with status
        // true, the new collected state.
        assertTrue(lastJs(), lastJs().startsWith("javascript:onCollect({\"docid\":\"d12\",\"item_type\":\"news\""));
        assertTrue(lastJs(), lastJs().endsWith("\"status\":true})"));

    }

    /** Links go through Router or open a new detail page (platform WebView: no drawing cache, so no snapshot, here). */
    @Test
    public void linksOpenRouterOrDetailPage() throws Exception {
        DetailActivity activity = openDetail("false");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // shouldOverrideUrlLoading is called directly, so the clock is moved by hand, as tap()
        // would, to get past the click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://feed.browser.example/news/13"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://feed.browser.example/news/13", next.getStringExtra("url"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "feed://web.goto/commentDetail?url_encode=https%3A%2F%2Ffeed.browser.example%2Fc"));
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://feed.browser.example/c", next.getStringExtra("url"));
    }

    /** Leaving a page opened from the feed sends the page's session data with the reading time. */
    @Test
    public void reportsReadingTime() throws Exception {
        server.clearRecords();
        // from_feed is "true"; per the method's doc, the session data with reading time is sent
        // for pages opened from the feed.
        openDetail("true");
        // Page finish makes the app ask for session data through session().
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        idle();
        assertEquals("javascript:session()", lastJs());
        // The answer names the request type, url and data. The server later records the data's
        // docid and an added duration as query entries.
        answer("{\"type\":\"post\",\"url\":\"https://feed.browser.example/stat/read\",\"data\":{\"docid\":\"d12\"}}");
        // Three seconds of fake clock pass before the page is left. The assertion only requires a
        // duration of 0 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Leaving the page triggers the send, which runs in the background; hence the waitFor.
        controller.pause().stop().destroy();
        waitFor("reading time", () -> server.getDelegated().size() == 1);
        StubServer.Recorded report = server.getDelegated().get(0);
        assertEquals("POST /stat/read", report.method + " " + report.path);
        assertEquals("d12", report.query.get("docid"));
        assertTrue(report.query.get("duration"), Long.parseLong(report.query.get("duration")) >= 0);
    }

    /** When a web page goes away, each of the page's delegated requests reaches the server. */
    @Test
    public void sendsDelegatedRequests() throws Exception {
        server.clearRecords();
        open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class),
                R.id.search_container);
        // Pausing already makes the app ask delegates(). The answer has to come before stop and
        // destroy, which send the requests.
        controller.pause();
        idle();
        assertEquals("javascript:delegates()", lastJs());
        // Two requests. The first is a GET whose url already has from=page and whose data, a JSON
        // string, adds ids. The second is a POST to another host. Both end up as query entries on
        // the server's records.
        answer("[{\"type\":\"get\",\"url\":\"https://feed.browser.example/api/exposure?from=page\","
                + "\"data\":\"{\\\"ids\\\":\\\"1,2\\\"}\"},"
                + "{\"type\":\"post\",\"url\":\"https://hot.browser.example/api/click\",\"data\":\"{\\\"id\\\":\\\"3\\\"}\"}]");
        controller.stop().destroy();
        waitFor("two delegated requests", () -> server.getDelegated().size() == 2);
        List<StubServer.Recorded> sent = new ArrayList<>(server.getDelegated());
        // Send order is not fixed. Sorting by method puts GET before POST, since "GET" < "POST".
        sent.sort((a, b) -> a.method.compareTo(b.method));
        StubServer.Recorded get = sent.get(0);
        StubServer.Recorded post = sent.get(1);
        assertEquals("GET feed.browser.example/api/exposure page 1,2",
                get.method + " " + get.host + get.path + " " + get.query.get("from") + " " + get.query.get("ids"));
        assertEquals("POST hot.browser.example/api/click 3", post.method + " " + post.host + post.path + " " + post.query.get("id"));
    }

    /** When a tab goes away, its page's delegated request reaches the server. */
    @Test
    public void tabSendsDelegatedRequests() throws Exception {
        server.clearRecords();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("home tab", () -> main.get().getSupportFragmentManager().findFragmentByTag("0").getView() != null);
        // Reassigns the fields so answer() and lastJs() act on the tab's WebView. Tag "0" is the
        // first tab's fragment.
        webView = (WebView) ((ViewGroup) main.get().getSupportFragmentManager().findFragmentByTag("0").getView()
                .findViewById(R.id.web_container)).getChildAt(0);
        bridge = bridge(webView);
        page(() -> bridge.registerFunctionList(FUNCTIONS));
        // As with the search page, pause asks for delegates() and the answer must come before stop
        // and destroy send it.
        main.pause();
        idle();
        assertEquals("javascript:delegates()", lastJs());
        answer("[{\"type\":\"get\",\"url\":\"https://feed.browser.example/api/feed-exposure\",\"data\":\"{\\\"n\\\":\\\"8\\\"}\"}]");
        main.stop().destroy();
        waitFor("delegated request", () -> server.getDelegated().size() == 1);
        assertEquals("GET /api/feed-exposure 8", server.getDelegated().get(0).method + " "
                + server.getDelegated().get(0).path + " " + server.getDelegated().get(0).query.get("n"));
    }
}

/*
 * Covers the comment detail page and the atlas comment page by building each activity, taking the
 * WebView that sits first in its container, and using the bridge registered on it. The test plays
 * both user and page: user actions go through tap() and write(), page calls go through page(), and
 * the page's side is read as the last evaluated script. The last test stops the shared StubServer
 * and must start a new one before it ends.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.AtlasCommentActivity;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.view.CommentBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The comment detail page, the atlas comment page and CommentUtils' failure callback. */
public class CommentPagesTest extends AppTestBase {
    /**
     * Init data for the atlas document "a14". Its commentUrl is where the comments icon leads; it
     * is also given as the "init" extra when the atlas comment page is opened directly.
     */
    private static final String INIT = "{\"docid\":\"a14\",\"item_type\":\"atlas\",\"comment\":0,\"collect\":false,"
            + "\"title\":\"A\",\"commentUrl\":\"https://feed.browser.example/atlas/14/comments\"}";

    /**
     * Set by open(); lastJs() and the bridge calls read them, so each test calls open() first.
     */
    private WebView webView;
    private MiuiJsApiImpl bridge;

    private <T extends Activity> T open(Class<T> type, Intent intent, int container) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Expects the WebView as the container's first child; any other child makes the cast fail.
        webView = (WebView) ((ViewGroup) activity.findViewById(container)).getChildAt(0);
        bridge = bridge(webView);
        return activity;
    }

    /** Types into the open comment dialog and sends it. */
    private static void write(String text) {
        // Takes the latest dialog, so the comment dialog must be the one shown most recently.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_comment)).setText(text);
        dialog.findViewById(R.id.tv_commit_comment).performClick();
        idle();
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Title from the page's count, comment and reply dialogs, thumb-up, report reasons. */
    @Test
    public void commentDetailPage() throws Exception {
        CommentDetailActivity activity = open(CommentDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentDetailActivity.class).putExtra("url", "https://feed.browser.example/comment-detail/1"), R.id.container);
        login(activity);
        TextView title = activity.findViewById(R.id.action_bar_title);
        assertEquals("暂无评论", title.getText().toString());
        // Before the page reports a count the title shows the empty-state text. After
        // initCommentPage with commentNum 5, it shows the count of 5.
        page(() -> bridge.initCommentPage("{\"commentNum\":5,\"isThumbUp\":false}"));
        assertEquals("5条评论", title.getText().toString());

        tap(activity.findViewById(R.id.add_comments));
        // The surrounding spaces are trimmed: " nice " reaches the page as sendComment("nice").
        write(" nice ");
        assertEquals("javascript:sendComment(\"nice\")", lastJs());
        // The page passes the replied-to user and the JS function for the answer. The next
        // dialog's hint carries that name, and the text is sent to replyTo7 instead of
        // sendComment.
        page(() -> bridge.commentInput("Bob", "replyTo7"));
        assertEquals("回复 Bob:", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment)).getHint());
        write("agreed");
        assertEquals("javascript:replyTo7(\"agreed\")", lastJs());

        CommentBar bar = activity.findViewById(R.id.comment_bar_layout);
        tap(activity.findViewById(R.id.img_thumbUP));
        assertTrue(bar.isThumbedUp());
        // The script carries the state before the tap. The first tap, from not thumbed up, sends
        // thumbUp(false); the second tap sends thumbUp(true).
        assertEquals("javascript:thumbUp(false)", lastJs());
        tap(activity.findViewById(R.id.img_thumbUP));
        assertFalse(bar.isThumbedUp());
        assertEquals("javascript:thumbUp(true)", lastJs());

        // Reasons arrive as a JSON array of id/name objects together with the callback name.
        // Picking row 1 answers with only the second object.
        page(() -> bridge.showReportDialog("[{\"id\":\"1\",\"name\":\"spam\"},{\"id\":\"2\",\"name\":\"rude\"}]", "reported"));
        pickAndFinish(ShadowDialog.getLatestDialog(), 1);
        assertEquals("javascript:reported([{\"id\":\"2\",\"name\":\"rude\"}])", lastJs());
    }

    /** The atlas page's comments icon opens the atlas comment page, whose comment goes through CommentUtils. */
    @Test
    public void atlasCommentPage() throws Exception {
        // A DetailActivity with the atlasDetail extra. After init, its comments icon starts
        // AtlasCommentActivity with INIT's commentUrl as the url.
        DetailActivity atlas = open(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("url", "https://feed.browser.example/atlas/14").putExtra("atlasDetail", "1"), R.id.detail_container);
        page(() -> bridge.initialDetailPage(INIT));
        tap(atlas.findViewById(R.id.enter_comments_detail));
        Intent intent = shadowOf(atlas).getNextStartedActivity();
        assertEquals(AtlasCommentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://feed.browser.example/atlas/14/comments", intent.getStringExtra("url"));

        // Opens the very intent that was started, so any extras the atlas page put on it reach the
        // comment page.
        AtlasCommentActivity activity = open(AtlasCommentActivity.class, intent, R.id.web_container);
        login(activity);
        page(() -> bridge.registerFunctionList("{\"addCommentCallback\":\"onAdd\"}"));
        tap(activity.findViewById(R.id.add_comments));
        write("great pictures");
        // The comment is stored under docid "a14" from INIT. Its server reviewId must then appear
        // in the onAdd answer with status 0.
        waitFor("comment on the server", () -> server.getComments("a14").size() == 1);
        String reviewId = server.getComments("a14").get(0).reviewId;
        waitFor("page told", () -> lastJs().startsWith("javascript:onAdd({\"status\":0,\"reviewId\":\"" + reviewId + "\""));
    }

    /** CommentUtils: a failed send tells the page status -1; a 401 also logs out. */
    @Test
    public void failedCommentTellsPage() throws Exception {
        AtlasCommentActivity activity = open(AtlasCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AtlasCommentActivity.class).putExtra("url", "https://feed.browser.example/c").putExtra("init", INIT),
                R.id.web_container);
        login(activity);
        page(() -> bridge.registerFunctionList("{\"addCommentCallback\":\"onAdd\"}"));
        // Makes the server refuse this user's next request, the 401 case.
        server.expireSession(AccountManager.getInstance().getUserInfo().getUserId());
        tap(activity.findViewById(R.id.add_comments));
        write("unauthorised");
        // After a 401 the user is logged out, and onAdd gets status -1 with the unsent text under
        // "documents".
        waitFor("logged out", () -> !AccountManager.getInstance().isLoggedIn());
        waitFor("401 told", () -> lastJs().startsWith("javascript:onAdd({\"status\":-1,\"documents\":\"unauthorised\""));

        login(activity);
        // With the server down the send fails without a 401. Status is -1 again, but the login
        // survives, as the last assertion checks.
        server.stop();
        try {
            tap(activity.findViewById(R.id.add_comments));
            write("lost");
            waitFor("failure told", () -> lastJs().startsWith("javascript:onAdd({\"status\":-1,\"documents\":\"lost\""));
        } finally {
            // Puts a running server back into the shared static field for later tests and
            // stopServer. It runs even when the wait above fails.
            server = StubServer.start();
        }
        assertTrue(AccountManager.getInstance().isLoggedIn());
    }
}

/*
 * Drives the comment methods of the JS bridge on one DetailActivity against comments seeded in
 * StubServer, reading each answer from the callback script the page would receive. The callback
 * names registered first decide which JS function each answer calls. The steps depend on running
 * in order: list two pages, support (which logs in), delete the logged-in user's comment, report.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.widget.ThemedDialogBuilder;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import stubserver.Accounts;
import stubserver.Comments;

/** The JS bridge's comment methods through the stand-in comment server. */
public class BridgeCommentsTest extends AppTestBase {

    /**
     * True when the latest evaluated script is a call of fn. Used as a waitFor condition because
     * the answers arrive from background work.
     */
    private static boolean called(DetailActivity a, String fn) {
        String s = js(a);
        return s != null && s.startsWith("javascript:" + fn + "(");
    }

    /** getCommentList pages by offset and counts to the bar; supportComment logs in first; deleteComment recounts; reportComment sends the reasons. */
    @Test
    public void commentsThroughServer() throws Exception {
        AccountManager.getInstance().reloadUserInfo();
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        miui.registerFunctionList("{\"getCommentListCallback\":\"page.list\",\"supportCommentCallback\":\"page.sup\","
                + "\"deleteCommentCallback\":\"page.del\",\"reportCommentCallback\":\"page.rep\"}");
        miui.initialDetailPage("{\"comment\":0,\"collect\":false,\"docid\":\"doc-c\",\"item_type\":\"news\"}");
        Accounts.User other = server.addUser("other");
        // Twelve comments by a user other than the one login will create. With limit 10, the first
        // page holds 10 and the second the remaining 2.
        for (int i = 0; i < 12; i++) {
            server.comments().add("doc-c", other, "comment " + i, "title", PAGE);
        }

        miui.getCommentList("{\"docId\":\"doc-c\",\"limit\":\"10\"}");
        waitFor("first page", () -> called(a, "page.list"));
        JSONObject page = arg(js(a), "page.list");
        assertEquals(12, page.getInt("count"));
        assertEquals(10, page.getJSONArray("recent").length());
        assertEquals("doc-c", page.getString("docId"));
        assertEquals(12, a.getCommentBar().getCommentCount());
        // The same request again continues where the first page stopped, at offset 10, leaving 12
        // − 10 = 2 comments.
        miui.getCommentList("{\"docId\":\"doc-c\",\"limit\":\"10\"}");
        waitFor("second page", () -> arg(js(a), "page.list").getInt("offset") == 10);
        assertEquals(2, arg(js(a), "page.list").getJSONArray("recent").length());

        Comments.Comment first = server.getComments("doc-c").get(0);
        // Goes through page() so the call comes from a non-main thread. Nobody is logged in yet,
        // so a login prompt appears before any support is sent.
        page(() -> miui.supportComment("{\"reviewId\":\"" + first.reviewId + "\",\"docId\":\"doc-c\"}"));
        Dialog d = dialog();
        assertTrue(hasText(d.getWindow().getDecorView(), a.getString(R.string.like_login_alert_dialog_message)));
        // The positive button runs the login and then the support request. The server then lists
        // the logged-in user among the comment's supporters.
        ThemedDialogBuilder.getButton(d, DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("support answer", () -> called(a, "page.sup"));
        assertEquals(0, arg(js(a), "page.sup").getInt("status"));
        String me = AccountManager.getInstance().getUserInfo().getUserId();
        assertTrue(first.supporters.contains(me));

        // The user that the login above created on the server, so this comment belongs to the
        // current user and may be deleted.
        Accounts.User user = newestUser();
        Comments.Comment mine = server.comments().add("doc-c", user, "mine", "title", PAGE);
        // Set to 13 to match the 13 comments now stored; after the deletion the bar has to read
        // 12.
        a.getCommentBar().setCommentCount(13);
        miui.deleteComment("{\"reviewId\":\"" + mine.reviewId + "\",\"docId\":\"doc-c\"}");
        waitFor("recount", () -> a.getCommentBar().getCommentCount() == 12);
        assertTrue(mine.deleted);
        assertEquals(0, arg(js(a), "page.del").getInt("status"));

        // reasons is itself a JSON array sent as a string, hence the double escaping. Row 1 of the
        // shown list is "Abuse", so only that reason reaches the server.
        miui.reportComment("{\"reviewId\":\"" + first.reviewId + "\",\"docId\":\"doc-c\","
                + "\"reasons\":\"[\\\"Spam\\\",\\\"Abuse\\\"]\"}");
        pickAndFinish(dialog(), 1);
        waitFor("report answer", () -> called(a, "page.rep"));
        Comments.Report report = server.comments().getReports().get(0);
        assertEquals(first.reviewId, report.reviewId);
        assertEquals(Arrays.asList("Abuse"), report.reasons);
    }
}

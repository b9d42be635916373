/*
 * Checks how links reach pages. GotoActivity receives VIEW intents, hands web.goto links to Router
 * and other URLs to DetailActivity, and finishes at once. When no MainActivity is running, it
 * starts MainActivity carrying the link instead. Every activity is built through start() so
 * tearDown can end it after the test, and Router's query rules are checked directly with
 * Router.open on a bare Activity.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.dranolio.reading.activity.AtlasCommentActivity;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.GotoActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.fragment.BaseWebFragment;
import com.dranolio.reading.router.Router;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkTest extends AppTestBase {
    /**
     * start() inserts at index 0, so the list runs newest first and tearDown ends activities in
     * reverse order of creation.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            // Takes every activity built in the test through pause, stop and destroy, so none is
            // left running for the next test.
            c.pause().stop().destroy();
        }
    }

    /** Over a running MainActivity, web.goto links open their page with the query as extras; other URLs open DetailActivity. */
    @Test
    public void deepLinksOverMainActivity() throws Exception {
        MainActivity main = start(MainActivity.class, null).get();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("feed://web.goto/videoDetail?docId=42&title_encode=%E6%96%B0%E9%97%BB"));
        assertEquals(GotoActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        Intent video = go(link);
        assertEquals(DetailActivity.class.getName(), video.getComponent().getClassName());
        Bundle extras = video.getExtras();
        // The path name becomes an extra set to "1". Query pairs become string extras,
        // title_encode arrives percent-decoded under "title", and from_feed is "true".
        assertEquals("1", extras.getString("videoDetail"));
        assertEquals("42", extras.getString("docId"));
        assertEquals("新闻", extras.getString("title"));
        assertEquals("true", extras.getString("from_feed"));

        Intent comment = go(new Intent(Intent.ACTION_VIEW, Uri.parse("dranolio://web.goto/commentDetail?commentId=7")));
        assertEquals(CommentDetailActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("7", comment.getStringExtra("commentId"));

        Intent detail = go(new Intent(Intent.ACTION_VIEW, Uri.parse("https://feed.browser.example/p/1")));
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://feed.browser.example/p/1", detail.getStringExtra("url"));

        // A space, which the strict URI parser refuses, from outside and from a tab page's link.
        String spaced = "feed://web.goto/newsDetail?docId=8&title=a b";
        assertEquals("a b", go(new Intent(Intent.ACTION_VIEW, Uri.parse(spaced))).getStringExtra("title"));
        // The first tab's fragment is created later, hence the wait.
        waitFor("tab page", () -> main.getFragmentAt(0) != null);
        WebView tab = (WebView) ((BaseWebFragment) main.getFragmentAt(0)).getWebDelegate().getView();
        // Resets the click guard after the earlier link handling, so the tab's link is accepted.
        unthrottle();
        // A true return means the WebView does not load the link itself; the app opened it
        // instead.
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, spaced));
        assertEquals("a b", started(main, DetailActivity.class).getStringExtra("title"));
    }

    /** Without MainActivity, GotoActivity starts MainActivity, which then opens the linked page. */
    @Test
    public void deepLinkStartsMainActivityFirst() {
        // freshProcess cleared ActivityTracker, so no MainActivity is recorded. GotoActivity
        // therefore starts MainActivity with key_jump_to_detail set.
        Intent toMain = go(new Intent(Intent.ACTION_VIEW, Uri.parse("feed://web.goto/newsDetail?docId=9&title=a b")));
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(toMain.getBooleanExtra("key_jump_to_detail", false));

        MainActivity main = start(MainActivity.class, toMain).get();
        // MainActivity starts other activities as well, so started() skips ahead to the
        // DetailActivity start.
        Intent detail = started(main, DetailActivity.class);
        assertEquals("9", detail.getStringExtra("docId"));
        assertEquals("a b", detail.getStringExtra("title"));
    }

    /** Router rules: only feed/dranolio web.goto links with a known path open; pairs without '=' drop, a value keeps its own '=', _encode is decoded. */
    @Test
    public void routerPathAndQuery() {
        Activity a = start(Activity.class, null).get();
        // Rejected cases: scheme http, a host other than web.goto, and an unknown path. Each
        // returns false and starts nothing.
        assertFalse(Router.open(a, "http://web.goto/newsDetail"));
        assertFalse(Router.open(a, "feed://other.host/newsDetail"));
        assertFalse(Router.open(a, "feed://web.goto/unknown"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Query rules traced: "docId=5" gives docId "5"; "flag" has no '=' and is dropped; "a=b=c"
        // splits at the first '=' into a = "b=c"; "name_encode=x%26y" is decoded and stored under
        // "name" as "x&y", without the _encode key.
        assertTrue(Router.open(a, "dranolio://web.goto/atlasComment?docId=5&flag&a=b=c&name_encode=x%26y"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AtlasCommentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("5", i.getStringExtra("docId"));
        assertEquals("x&y", i.getStringExtra("name"));
        assertEquals("b=c", i.getStringExtra("a"));
        assertFalse(i.hasExtra("flag") || i.hasExtra("name_encode"));
        // Router also sets the forward enter transition when it opens a page.
        assertEquals(R.anim.bga_sbl_activity_forward_enter, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
    }

    /** Opens the link in GotoActivity, which finishes at once; returns what it started. */
    private Intent go(Intent link) {
        GotoActivity g = start(GotoActivity.class, link).get();
        // GotoActivity has already finished by the time setup returns.
        assertTrue(g.isFinishing());
        return shadowOf(g).getNextStartedActivity();
    }

    /** The next activity start aimed at the class (MainActivity also asks for permissions). */
    private static Intent started(Activity a, Class<?> target) {
        Intent i;
        do {
            // Skips implicit starts with no component and starts aimed at another class. When the
            // list runs out it ends at null, and the assertion below fails.
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && (i.getComponent() == null || !target.getName().equals(i.getComponent().getClassName())));
        assertNotNull(i);
        return i;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, c);
        return c;
    }
}

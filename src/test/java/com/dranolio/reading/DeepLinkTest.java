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

import com.dranolio.reading.activity.AtlasCommentActivity;
import com.dranolio.reading.activity.CommentDetailActivity;
import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.GotoActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.router.Router;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkTest extends AppTestBase {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    /** Job 5: over a running MainActivity, web.goto links open their page with the query as extras; other URLs open DetailActivity. */
    @Test
    public void deepLinksOverMainActivity() {
        start(MainActivity.class, null);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("feed://web.goto/videoDetail?docId=42&title_encode=%E6%96%B0%E9%97%BB"));
        assertEquals(GotoActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        Intent video = go(link);
        assertEquals(DetailActivity.class.getName(), video.getComponent().getClassName());
        Bundle extras = video.getExtras();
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
    }

    /** Job 5: without MainActivity, GotoActivity starts MainActivity, which then opens the linked page. */
    @Test
    public void deepLinkStartsMainActivityFirst() {
        Intent toMain = go(new Intent(Intent.ACTION_VIEW, Uri.parse("feed://web.goto/newsDetail?docId=9")));
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(toMain.getBooleanExtra("key_jump_to_detail", false));

        MainActivity main = start(MainActivity.class, toMain).get();
        Intent detail = started(main, DetailActivity.class);
        assertEquals("9", detail.getStringExtra("docId"));
    }

    /** Router rules: only feed/dranolio web.goto links with a known path open; malformed pairs drop, _encode is decoded. */
    @Test
    public void routerPathAndQuery() {
        Activity a = start(Activity.class, null).get();
        assertFalse(Router.open(a, "http://web.goto/newsDetail"));
        assertFalse(Router.open(a, "feed://other.host/newsDetail"));
        assertFalse(Router.open(a, "feed://web.goto/unknown"));
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(Router.open(a, "dranolio://web.goto/atlasComment?docId=5&flag&a=b=c&name_encode=x%26y"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AtlasCommentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("5", i.getStringExtra("docId"));
        assertEquals("x&y", i.getStringExtra("name"));
        assertFalse(i.hasExtra("flag") || i.hasExtra("a") || i.hasExtra("name_encode"));
        assertEquals(R.anim.bga_sbl_activity_forward_enter, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
    }

    /** Opens the link in GotoActivity, which finishes at once; returns what it started. */
    private Intent go(Intent link) {
        GotoActivity g = start(GotoActivity.class, link).get();
        assertTrue(g.isFinishing());
        return shadowOf(g).getNextStartedActivity();
    }

    /** The next activity start aimed at the class (MainActivity also asks for permissions). */
    private static Intent started(Activity a, Class<?> target) {
        Intent i;
        do {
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

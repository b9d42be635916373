/*
 * Drives MainActivity's bottom tabs through a Robolectric ActivityController kept in a field, so
 * tearDown can run down whatever startMain built. Each test starts the activity with an empty tab
 * config and waits for three tabs and the first tab's web view. It then plays the web page's side
 * by registering JS callbacks through the bridge and reads back what the app loaded or evaluated
 * in each tab's WebView. The helpers reach a tab's WebView through its BaseWebFragment's web
 * delegate, so they need fragment i to be one.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.fragment.BaseWebFragment;
import com.dranolio.reading.fragment.MainFragment;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.manager.TabsManager;
import com.dranolio.reading.utils.FeedUrls;
import com.dranolio.reading.view.bottomlayout.BottomTabLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;


public class MainScreenTest extends AppTestBase {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // controller stays null when a test fails before startMain.
        if (controller != null) {
            // Takes the activity through the rest of its lifecycle after every test.
            controller.pause().stop().destroy();
        }
    }

    /** App start shows 首页/视频/我的, tab 0 loads its page and the web cache is extracted. */
    @Test
    public void appStart() throws Exception {
        MainActivity a = startMain();
        BottomTabLayout tabs = a.findViewById(R.id.bottom_tab_layout);
        // Three tabs is what the empty config saved in startMain yields, and startMain also waits
        // on that count.
        assertEquals(3, tabs.getChildCount());
        assertEquals("首页", tabs.getTab(0).getName());
        assertEquals("视频", tabs.getTab(1).getName());
        assertEquals("我的", tabs.getTab(2).getName());
        // Tab 0 loads the feed base URL with the #page=news fragment, and tab 1 later gets
        // #page=video.
        assertEquals(FeedUrls.getFeedBaseUrl() + "#page=news", shadowOf(webView(a, 0)).getLastLoadedUrl());
        File dir = a.getDir("miui_webview", Context.MODE_PRIVATE);
        // Both the Local Storage and Application Cache folders under the app's miui_webview dir
        // must be non-empty; this is waited for because it need not be done when startMain
        // returns.
        waitFor("web cache", () -> new File(dir, "Local Storage").list().length > 0
                && new File(dir, "Application Cache").list().length > 0);

        // a web tab made without arguments shows its bare web view and resumes
        MainFragment bare = new MainFragment();
        // commitNow adds the fragment at once, so its resumed state can be checked on the next
        // line.
        a.getSupportFragmentManager().beginTransaction().add(R.id.content_layout, bare).commitNow();
        assertTrue(bare.isResumed() && bare.getView() instanceof WebView);
    }

    /** Tab clicks switch fragments, tell leaveTab/enterTab, re-tap refreshes (tab 0 spins), events tracked. */
    @Test
    public void tabSwitching() throws Exception {
        MainActivity a = startMain();
        BottomTabLayout tabs = a.findViewById(R.id.bottom_tab_layout);
        // Tab 0's page registers leave0, enter0 and click0, so the app's calls into it can be told
        // apart from tab 1's.
        page(a, 0);
        server.clearRecords();

        tabs.getTab(1).performClick();
        idle();
        // The selected icon, now shown, draws over the unselected one.
        assertTrue(tabs.getTab(1).indexOfChild(tabs.getTab(1).findViewById(R.id.iv_bottom_tab_icon_selected))
                > tabs.getTab(1).indexOfChild(tabs.getTab(1).findViewById(R.id.iv_bottom_tab_icon_unselected)));
        // Leaving tab 0 calls the leaveTab function it registered, leave0.
        assertEquals("javascript:leave0()", shadowOf(webView(a, 0)).getLastEvaluatedJavascript());
        assertTrue(a.getFragmentAt(0).isHidden());
        assertFalse(a.getFragmentAt(1).isHidden());
        assertEquals(FeedUrls.getFeedBaseUrl() + "#page=video", shadowOf(webView(a, 1)).getLastLoadedUrl());
        // The tab click is reported as an event with path 视频 and e_a 点击; it is waited for because
        // it reaches the server after the click.
        waitFor("tab click tracked", () -> server.getEvents().stream().anyMatch(e ->
                "视频".equals(e.query.get("path")) && "点击".equals(e.query.get("e_a"))));
        // Tab 1's page registers its callbacks only now, after it has loaded, so switching back
        // can call leave1 on it.
        page(a, 1);

        tabs.getTab(0).performClick();
        idle();
        assertEquals("javascript:leave1()", shadowOf(webView(a, 1)).getLastEvaluatedJavascript());
        // Going back to tab 0 calls tab 1's leave function and then tab 0's enter function.
        assertEquals("javascript:enter0()", shadowOf(webView(a, 0)).getLastEvaluatedJavascript());

        // The page has loaded (placeholder faded out); tapping tab 0 again spins it until refreshFinished.
        WebView w = webView(a, 0);
        // The client is told start and then finish, in that order, as a real load would report
        // them.
        shadowOf(w).getWebViewClient().onPageStarted(w, w.getUrl(), null);
        shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tabs.getTab(0).performClick();
        idle();
        // A re-tap on the tab already selected shows its loading state and calls the page's
        // click0.
        assertTrue(tabs.getTab(0).isLoading());
        assertEquals("javascript:click0()", shadowOf(webView(a, 0)).getLastEvaluatedJavascript());
        // refreshFinished from the page's bridge ends the loading state.
        bridge(a, 0).refreshFinished();
        idle();
        assertFalse(tabs.getTab(0).isLoading());
    }

    /** First back shows the exit toast and refreshes the tab; a second one within 2 s finishes. */
    @Test
    public void backTwiceLeaves() throws Exception {
        MainActivity a = startMain();
        page(a, 0);
        // Robolectric's clock starts near 0; a device has been up longer than the 2 s window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // On the first back the exit toast appears and click0 is called, so the tab is refreshed
        // rather than left.
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.exit_text), ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:click0()", shadowOf(webView(a, 0)).getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
        // The second back comes with no clock advance, well inside the 2 s window, so the activity
        // finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private MainActivity startMain() throws Exception {
        // Saving an empty config before the activity is built makes every test start from the same
        // three-tab set.
        TabsManager.getInstance().saveConfig("");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Because of the &&, webView(a, 0) is only called once three tabs exist, so its cast runs
        // on a built fragment.
        waitFor("tabs", () -> a.getBottomTabLayout().getChildCount() == 3 && webView(a, 0) != null);
        return a;
    }

    /** Plays tab i's page: it registers its callbacks with the bridge. */
    private static void page(MainActivity a, int i) {
        // The JSON maps each app-side event to a JS function name suffixed with i; for i = 1 it
        // gives leave1, enter1 and click1, which later show up as javascript:leave1() and so on.
        bridge(a, i).registerFunctionList("{\"leaveTab\":\"leave" + i + "\",\"enterTab\":\"enter" + i
                + "\",\"clickCurrentTab\":\"click" + i + "\"}");
    }

    private static MiuiJsApiImpl bridge(MainActivity a, int i) {
        return bridge(webView(a, i));
    }

    private static WebView webView(MainActivity a, int i) {
        return (WebView) ((BaseWebFragment) a.getFragmentAt(i)).getWebDelegate().getView();
    }
}

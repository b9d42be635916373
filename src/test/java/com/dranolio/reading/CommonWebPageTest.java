/*
 * Opens CommonWebViewActivity with title, url and show-title extras, then plays the page's side
 * through the WebView's chrome and view clients: a received title, and links the page would
 * follow. Each check reads the action bar or the next activity the app started. open() can run
 * twice in one test; the second call replaces both fields.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranolio.reading.activity.AtlasCommentActivity;
import com.dranolio.reading.activity.CommonWebViewActivity;
import com.dranolio.reading.activity.DetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The common web page. */
public class CommonWebPageTest extends AppTestBase {
    private static final String URL = "https://feed.browser.example/news/alpha/#page=collect";

    private CommonWebViewActivity activity;
    private WebView webView;

    private void open(String title, boolean showTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class)
                .putExtra("general_title", title).putExtra("general_url", URL).putExtra("general_show_title", showTitle);
        activity = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(R.id.content_layout);
        // The WebView is the last child of content_layout. The assertion below confirms the url
        // extra was the one loaded.
        webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    private void pageTitle(String title) {
        // Calls the app's WebChromeClient as the page would once its title arrives.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
    }

    private String barTitle() {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }

    private Intent link(String url) {
        // Moves the fake clock 500 ms first so the rapid-click guard lets each link through, as
        // tap() does for views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The page's title fills an untitled bar; links open a detail page or go through Router. */
    @Test
    public void titleFromPageAndLinks() {
        // A null title with the bar shown leaves the bar's title to come from the page.
        open(null, true);
        pageTitle("My favourites");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.general_action_bar).getVisibility());
        assertEquals("My favourites", barTitle());

        Intent next = link("https://feed.browser.example/news/17");
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://feed.browser.example/news/17", next.getStringExtra("url"));
        // A web.goto link goes through Router. Its _encode parameters are percent-decoded into the
        // "url" and "init" extras, which the next assertion reads joined by a space.
        next = link("dranolio://web.goto/atlasComment?url_encode=https%3A%2F%2Ffeed.browser.example%2Fa&init_encode=%7B%7D");
        assertEquals(AtlasCommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://feed.browser.example/a {}", next.getStringExtra("url") + " " + next.getStringExtra("init"));
    }

    /** A given title stays; without the title bar the page's title is not shown. */
    @Test
    public void givenTitleOrNoBar() {
        open("Read history", true);
        pageTitle("Page");
        assertEquals("Read history", barTitle());

        // With show-title false the bar is GONE, whatever title the page sends.
        open(null, false);
        pageTitle("Page");
        assertEquals(View.GONE, activity.findViewById(R.id.general_action_bar).getVisibility());
    }
}

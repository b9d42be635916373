/*
 * Covers SearchActivity and ChannelActivity as the home tab starts them, either from its search
 * box or from the page's JS bridge calls. openMain must run first, because it fills the
 * controller, home WebView and bridge fields that the tests, tab0() and started() read. Each test
 * builds the target activity from the intent MainActivity recorded. It then plays the page through
 * the bridge and checks the URLs loaded, the JS evaluated and the results returned.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.dranolio.reading.activity.ChannelActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SearchActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.utils.FeedUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The search page and the channel page, started from the home tab. */
public class SearchAndChannelTest extends AppTestBase {
    private ActivityController<MainActivity> main;
    private WebView homeView;
    private MiuiJsApiImpl home;

    /** The main screen with its home tab, on the platform WebView (no drawing cache, so no snapshot, here). */
    private void openMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("home tab", () -> tab0().getView() != null);
        // The WebView is child 0 of web_container in the home fragment's view.
        homeView = (WebView) ((ViewGroup) tab0().getView().findViewById(R.id.web_container)).getChildAt(0);
        home = bridge(homeView);
    }

    private Fragment tab0() {
        // Fragments are tagged by their tab index, so tab 0 is looked up by the tag "0".
        return main.get().getSupportFragmentManager().findFragmentByTag("0");
    }

    private Intent started(Class<? extends Activity> type) {
        // Each call takes the next recorded start, so the calls must follow the starts in order.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The search page: opened from the home search box and JS, keyword prefilled, searches through the page, clear, exit, location asked. */
    @Test
    public void searchPage() throws Exception {
        openMain();
        // Three ways into search are checked, each using up one recorded start, and only the last
        // one, tagSearch("tech"), supplies the intent used below.
        tap(tab0().getView().findViewById(R.id.tv_home_search));
        started(SearchActivity.class);
        page(() -> home.openSearchPage());
        started(SearchActivity.class);
        page(() -> home.tagSearch("tech"));
        Intent intent = started(SearchActivity.class);
        main.pause();

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();
        WebView webView = (WebView) ((ViewGroup) search.findViewById(R.id.search_container)).getChildAt(0);
        // The keyword from tagSearch is appended as &keyword=tech after #page=search.
        assertEquals(FeedUrls.getFeedBaseUrl() + "#page=search&keyword=tech", shadowOf(webView).getLastLoadedUrl());
        Intent asked = shadowOf(search).getNextStartedActivity();
        // The first start from the search page is the permission request, and it asks for coarse
        // location only.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        EditText edit = search.findViewById(R.id.et_search_edit);
        assertEquals("tech", edit.getText().toString());

        page(() -> bridge(webView).registerFunctionList("{\"search\":\"doSearch\"}"));
        tap(search.findViewById(R.id.tv_search_button));
        // The button searches with the edit text's current text, passed as a quoted JS string to
        // the registered function.
        assertEquals("javascript:doSearch('tech')", shadowOf(webView).getLastEvaluatedJavascript());
        edit.setText(" it's ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // For the input " it's ", the text is trimmed and its quote escaped, giving
        // doSearch('it\'s'); the IME search action takes the same path as the button.
        assertEquals("javascript:doSearch('it\\'s')", shadowOf(webView).getLastEvaluatedJavascript());

        tap(search.findViewById(R.id.iv_clear_search_text));
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.iv_clear_search_text).getVisibility());
        // Once the text is empty, the clear icon is hidden and the search button is disabled.
        assertFalse(search.findViewById(R.id.tv_search_button).isEnabled());
        tap(search.findViewById(R.id.iv_exit_search));
        assertTrue(search.isFinishing());
    }

    /** JS openChannelPage; closeChannelPage returns the URL to the home tab, which hands it to its page. */
    @Test
    public void channelPage() throws Exception {
        openMain();
        // The fragment the page passes is appended to the feed base URL in the channel_url extra.
        page(() -> home.openChannelPage("#page=channel"));
        // The channel page is opened for a result, so it is read from the for-result queue rather
        // than the plain list of started activities.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ChannelActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(FeedUrls.getFeedBaseUrl() + "#page=channel", request.intent.getStringExtra("channel_url"));

        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, request.intent).setup().get();
        // Here the WebView is the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) channel.findViewById(android.R.id.content)).getChildAt(0);
        MiuiJsApiImpl bridge = bridge(webView);
        page(() -> bridge.closeChannelPage("https://feed.news.example/channel/tech"));
        assertTrue(channel.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(channel).getResultCode());

        // The home page registers tabUpdateChannel before the result is delivered, so the app has
        // a function to hand the URL to.
        page(() -> home.registerFunctionList("{\"tabUpdateChannel\":\"tabUpdate\"}"));
        // Robolectric does not pass results between activities, so the channel's result code and
        // intent are delivered to MainActivity by hand.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
        idle();
        assertEquals("javascript:tabUpdate('https://feed.news.example/channel/tech')", shadowOf(homeView).getLastEvaluatedJavascript());
    }
}

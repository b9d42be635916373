/*
 * Covers the Mine tab: the logged-out view, the rows that open other screens, and the
 * server-configured push items with their red dots. Tests reach the tab through startMain and
 * openMine, which LoginTest also calls, so these helpers are package-visible statics. refreshItems
 * loads items into the stub server, asks ItemConfigManager to refresh, and waits until its cache
 * matches before returning the cached models. Calling it before startMain means MainActivity
 * starts with those items already cached.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.activity.CommonWebViewActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SettingActivity;
import com.dranolio.reading.fragment.MineFragment;
import com.dranolio.reading.manager.ItemConfigManager;
import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.FeedUrls;
import com.dranolio.reading.utils.url.UrlParser;
import com.dranolio.reading.view.bottomlayout.BottomTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer.Item;

public class MineTest extends AppTestBase {
    /**
     * These are two activity URLs on one host, and B + "?x" serves as a third, distinct URL.
     */
    private static final String A = "https://hot.browser.example/act/a", B = "https://hot.browser.example/act/b";

    @Before
    public void loggedOut() {
        // Reloads the account singleton so the Mine page shows its logged-out layout in each test.
        AccountManager.getInstance().reloadUserInfo();
    }

    /** Logged out, the Mine page shows the login entry; its rows open their pages. */
    @Test
    public void minePageOpensItsEntries() throws Exception {
        MainActivity main = startMain();
        View page = openMine(main).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.login_channel_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.user_info_layout).getVisibility());

        // click() from AppTestBase returns the intent that was started, which is then checked for
        // its target and extras.
        Intent i = click(main, page.findViewById(R.id.setting_my_favorite));
        assertEquals(CommonWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(FeedUrls.getFeedBaseUrl() + "#page=collect", i.getStringExtra("general_url"));
        i = click(main, page.findViewById(R.id.setting_read_history));
        assertEquals(FeedUrls.getFeedBaseUrl() + "#page=history", i.getStringExtra("general_url"));
        i = click(main, page.findViewById(R.id.setting_feedback));
        // Feedback is an implicit intent, so it is checked by its action and packageName extra
        // rather than by a component.
        assertEquals("miui.intent.action.BUGREPORT", i.getAction());
        assertEquals("com.dranolio.reading", i.getStringExtra("packageName"));
        i = click(main, page.findViewById(R.id.setting_setting_params));
        assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
    }

    /** Server items are saved, listed with their dots, and a click opens the URL and clears the dot for good. */
    @Test
    public void pushItemRedDotClearsOnClick() throws Exception {
        // The last argument is the showRed flag, which is 1 on the first item only.
        refreshItems(new Item("活动", "新", A, 1), new Item("福利", "", B, 0));
        MainActivity main = startMain();
        BottomTabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        // The Mine tab is the last child of the bottom layout; its bottom_tip follows the only
        // item dot, shown before the click and gone after it.
        View tip = tabs.getChildAt(tabs.getChildCount() - 1).findViewById(R.id.bottom_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        ViewGroup list = openMine(main).getView().findViewById(R.id.push_item_layout);
        View first = list.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.pref_item_red_dot).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.pref_item_red_dot).getVisibility());

        assertEquals(A, click(main, first).getStringExtra("general_url"));
        assertEquals(View.GONE, first.findViewById(R.id.pref_item_red_dot).getVisibility());
        assertEquals(View.GONE, tip.getVisibility());
        // The cleared flag is held in the cached model as well as in the view, and
        // redDotsFollowServerFlagAndClearedUrls shows it outlives a new config.
        assertFalse(ItemConfigManager.getInstance().getCachedItems().get(0).shouldShowRed());
    }

    /** A dot shows only for showRed 1, and a cleared URL stays cleared when a new config comes. */
    @Test
    public void redDotsFollowServerFlagAndClearedUrls() throws Exception {
        // Storing false under UrlParser's key for A marks A as already cleared before any config
        // arrives.
        CommonPrefs.setBooleanPref(UrlParser.getKey(A), false);
        List<ItemModel> items = refreshItems(new Item("活动", "", A, 1), new Item("福利", "", B, 1),
                new Item("新闻", "", B + "?x", 0));
        // A has showRed 1 but was cleared, so it shows no dot; B has showRed 1 and was not
        // cleared, so it shows one; B + "?x" has showRed 0, so it shows none.
        assertFalse(items.get(0).shouldShowRed());
        assertTrue(items.get(1).shouldShowRed());
        assertFalse(items.get(2).shouldShowRed());
    }

    private List<ItemModel> refreshItems(Item... items) throws Exception {
        server.setItems(Arrays.asList(items));
        ItemConfigManager.getInstance().refreshItems();
        // The size check alone could pass on a cache of the same length left by an earlier test,
        // so the first URL must match too.
        waitFor("items saved", () -> ItemConfigManager.getInstance().getCachedItems().size() == items.length
                && ItemConfigManager.getInstance().getCachedItems().get(0).getUrl().equals(items[0].url));
        return ItemConfigManager.getInstance().getCachedItems();
    }

    static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomTabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        // This waits only for some tab to exist, not for a given count.
        waitFor("tabs", () -> tabs.getChildCount() > 0);
        return main;
    }

    static MineFragment openMine(MainActivity main) throws Exception {
        BottomTabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        // The Mine tab is taken as the last tab, and its fragment index is assumed to equal its
        // tab index.
        int mine = tabs.getChildCount() - 1;
        tabs.getChildAt(mine).performClick();
        idle();
        return (MineFragment) main.getFragmentAt(mine);
    }
}

/*
 * Tests TabsManager's tab list, whose config comes either from the test server through refreshTabs
 * or from JSON stored directly with saveConfig. getCurrentTabList drops tabs outside their time
 * window and tabs that repeat an index, then appends 我的. It falls back to 首页, 视频, 我的 when nothing
 * is left or the config is empty. TabsManager is a singleton whose saved config outlives a test,
 * so tearDown, and the first test at its start, reset it with an empty string.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dranolio.reading.manager.TabsManager;
import com.dranolio.reading.model.TabsModel;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import stubserver.StubServer.Tab;

public class TabsTest extends AppTestBase {
    private final TabsManager tabs = TabsManager.getInstance();

    @After
    public void tearDown() {
        tabs.saveConfig("");
    }

    /** refreshTabs saves the server's tabs and fetches both icons; the next list is the live ones plus 我的. */
    @Test
    public void tabsFromServer() throws Exception {
        tabs.saveConfig("");
        long now = System.currentTimeMillis();
        // Three tabs: 要闻 with no window, 体育 live from a minute ago until an hour ahead, and 过期
        // ended a minute ago.
        server.setTabs(Arrays.asList(
                new Tab("要闻", 0, "https://feed.browser.example/n", server.iconUrl("n0", 0xff0000),
                        server.iconUrl("n1", 0x00ff00)),
                new Tab("体育", 1, "https://feed.browser.example/s", server.iconUrl("s0", 0x0000ff),
                        server.iconUrl("s1", 0xffff00)).window(now - 60000, now + 3600000),
                new Tab("过期", 2, "https://feed.browser.example/o", server.iconUrl("o0", 0),
                        server.iconUrl("o1", 0)).window(-1, now - 60000)));
        tabs.refreshTabs();
        waitFor("config saved", () -> tabs.loadConfig().contains("体育"));
        // Six distinct icon paths means two per tab for all three tabs, the expired one included:
        // refreshTabs fetches icons for every server tab, not only the live ones.
        waitFor("both icons of each tab", () -> server.getRequests().stream()
                .filter(r -> r.path.startsWith("/icons/")).map(r -> r.path).distinct().count() == 6);

        List<TabsModel.TabModel> list = currentTabs();
        assertEquals(Arrays.asList("要闻", "体育", "我的"), names(list));
        assertEquals("https://feed.browser.example/s", list.get(1).getUrl());
        assertNotNull(list.get(1).getDefaultBitmap());
        assertNotNull(list.get(1).getSelectedBitmap());
    }

    /** TabsManager rules: repeated indexes and tabs out of their window drop; none left or an empty config give the defaults. */
    @Test
    public void windowFilterAndDefaults() throws Exception {
        long now = System.currentTimeMillis();
        String icon = server.iconUrl("rule", 0x808080);
        Tab old = new Tab("旧", 1, "u1", icon, icon).window(-1, now - 1000);
        // 甲 and 甲2 share index 0, and the earlier 甲 is kept. Both index-1 tabs drop, one ended and
        // one not yet started. 乙 is inside its window, so the result is 甲, 乙, 我的.
        tabs.saveConfig(new Gson().toJson(Arrays.asList(
                new Tab("甲", 0, "u0", icon, icon),
                old,
                new Tab("未上线", 1, "u1", icon, icon).window(now + 600000, -1),
                new Tab("乙", 2, "u2", icon, icon).window(now - 1000, now + 600000),
                new Tab("甲2", 0, "u0", icon, icon))));
        assertEquals(Arrays.asList("甲", "乙", "我的"), names(currentTabs()));
        // a tab without icons lists without them
        tabs.saveConfig(new Gson().toJson(Arrays.asList(new Tab("丙", 0, "u0", null, null))));
        List<TabsModel.TabModel> bare = currentTabs();
        assertEquals(Arrays.asList("丙", "我的"), names(bare));
        assertNull(bare.get(0).getDefaultBitmap());

        List<String> defaults = Arrays.asList("首页", "视频", "我的");
        // Only an ended tab leaves nothing live, and "[]" is empty; both give the same defaults.
        tabs.saveConfig(new Gson().toJson(Arrays.asList(old)));
        assertEquals(defaults, names(currentTabs()));
        tabs.saveConfig("[]");
        assertEquals(defaults, names(currentTabs()));
    }

    /** MainActivity reads the list on a background thread (icons may be fetched). */
    private static List<TabsModel.TabModel> currentTabs() throws Exception {
        // f.get() after the wait rethrows any exception from getCurrentTabList as an
        // ExecutionException, failing the test.
        Future<List<TabsModel.TabModel>> f = Executors.newSingleThreadExecutor()
                .submit(() -> TabsManager.getInstance().getCurrentTabList());
        waitFor("tab list", f::isDone);
        return f.get();
    }

    private static List<String> names(List<TabsModel.TabModel> list) {
        return list.stream().map(TabsModel.TabModel::getName).collect(Collectors.toList());
    }
}

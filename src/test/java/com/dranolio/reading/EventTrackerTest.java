/*
 * Checks the analytics tracker end to end: a tracked event must reach the stub server as a query
 * that carries both its own fields and the shared parameters, and the session id must hold for 30
 * minutes and then be replaced. Recorded requests are matched by their e_c value.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.dranolio.reading.analytics.EventTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubserver.StubServer;

public class EventTrackerTest extends AppTestBase {

    /** An event reaches the tracker with its fields and the common parameters. */
    @Test
    public void eventReachesTrackerWithCommonParameters() throws Exception {
        // Taken before tracking so that cdt can be bounded on both sides. The event reaches the
        // server later, so the test polls with waitFor.
        long before = System.currentTimeMillis();
        EventTracker.trackEvent("设置页面", "推送", "点击", "开关", "on", "1");
        waitFor("tracker event", () -> find("推送") != null);
        Map<String, String> q = find("推送").query;
        assertEquals("设置页面", q.get("path"));
        assertEquals("点击", q.get("e_a"));
        assertEquals("开关", q.get("e_n"));
        assertEquals("on", q.get("e_x"));
        assertEquals("1", q.get("e_v"));
        assertEquals("YOUR_APP_ID", q.get("app_id"));
        assertFalse(q.get("did").isEmpty());
        assertEquals(EventTracker.getSessionId(), q.get("_id"));
        long cdt = Long.parseLong(q.get("cdt"));
        assertTrue(cdt >= before && cdt <= System.currentTimeMillis());
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // res is width and height joined by an asterisk; a screen 1080 wide and 1920 high gives
        // 1080*1920.
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, q.get("res"));
        assertEquals("1.0.0", q.get("cv"));
    }

    /** The session id stays for 30 minutes from its start and rotates after. */
    @Test
    public void sessionIdRotatesAfterThirtyMinutes() {
        String id = EventTracker.getSessionId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        // A start 29 minutes back keeps the same id. A start 31 minutes back passes the limit, so
        // the next read must create a new 32-hex-digit id and keep returning it.
        EventTracker.setSessionStartTime(System.currentTimeMillis() - 29 * 60 * 1000);
        assertEquals(id, EventTracker.getSessionId());
        EventTracker.setSessionStartTime(System.currentTimeMillis() - 31 * 60 * 1000);
        String next = EventTracker.getSessionId();
        assertNotEquals(id, next);
        assertTrue(next.matches("[0-9a-f]{32}"));
        assertEquals(next, EventTracker.getSessionId());
    }

    /**
     * Returns the first recorded request whose e_c equals the category, or null, which the waitFor
     * condition reads as not yet arrived.
     */
    private static StubServer.Recorded find(String category) {
        for (StubServer.Recorded r : server.getEvents()) {
            if (category.equals(r.query.get("e_c"))) {
                return r;
            }
        }
        return null;
    }
}

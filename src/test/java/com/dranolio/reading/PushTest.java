/*
 * Tests the push flow: registering stores the regId, and a notification click opens DetailActivity
 * with the message's actionUrl, starting MainActivity first when none is running. click() plays
 * the push client's side by broadcasting a notification-clicked intent whose message content is
 * JSON. It then idles, so the receiver has run before the test reads the started activities.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.push.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends AppTestBase {
    private static final String URL = "https://feed.browser.example/news/1";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The register result stores the regId; a click opens the detail page over MainActivity. */
    @Test
    public void registerStoresRegIdAndClickOpensDetailOverMainActivity() {
        // With the stored regId cleared first, the equality below can only hold once register()
        // has stored the push client's id again.
        PushManager.setRegId(null);
        PushManager.register();
        idle();
        // The private static regId field of PushManager is read by reflection.
        assertEquals(MiPushClient.getRegId(app), ReflectionHelpers.getStaticField(PushManager.class, "regId"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click("{\"actionUrl\":\"" + URL + "\"}");
        assertEquals(URL, detailUrl(main.get()));
        main.destroy();
    }

    /** Without a running MainActivity a click starts it, and it then opens the detail page. */
    @Test
    public void clickWithoutMainActivityStartsItThenDetail() {
        click("{\"actionUrl\":\"" + URL + "\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The start comes from the application rather than an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Building MainActivity from that same intent is what carries the URL to it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(URL, detailUrl(main.get()));
        main.destroy();
    }

    /** The url of the first DetailActivity the activity started (the permission request may come first). */
    private static String detailUrl(Activity activity) {
        // Drains the queue of started activities, skipping intents with no component or another
        // class, and returns null once the queue is empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DetailActivity.class.getName())) {
                return i.getStringExtra("url");
            }
        }
        return null;
    }

    private void click(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        app.sendBroadcast(PushMessageReceiver.newMessageIntent(app,
                PushMessageReceiver.KIND_NOTIFICATION_CLICKED, message));
        idle();
    }
}

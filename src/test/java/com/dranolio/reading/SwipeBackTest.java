/*
 * Checks the swipe-back wrapping and start behaviour of two activities. AboutActivity must be
 * wrapped by Slidr's SliderPanel, start nothing until it is resumed, and then play the
 * forward-enter animation. ChannelActivity turns swipe-back off and must stay unwrapped. Each
 * controller is run down to destroy before the next starts.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.dranolio.reading.activity.AboutActivity;
import com.dranolio.reading.activity.ChannelActivity;
import com.dranolio.reading.activity.CommonWebViewActivity;
import com.r0adkll.slidr.widget.SliderPanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SwipeBackTest extends AppTestBase {

    /** Slidr wraps the screen unless the activity turns it off; starts wait for resume; forward transition plays. */
    @Test
    public void swipeBackAndTransitions() {
        // The controller stops at start, so the first click checks the not-yet-resumed case, which
        // must start nothing.
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).create().start();
        AboutActivity about = c.get();
        assertTrue(swipeBack(about));
        about.findViewById(R.id.setting_about_privacy).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());

        // After resume, the same click starts CommonWebViewActivity.
        c.resume();
        about.findViewById(R.id.setting_about_privacy).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.anim.bga_sbl_activity_forward_enter, shadowOf(about).getPendingTransitionEnterAnimationResourceId());
        c.pause().stop().destroy();

        // setup runs ChannelActivity through resume, with the channel_url extra it is given.
        ActivityController<ChannelActivity> channel = Robolectric.buildActivity(ChannelActivity.class,
                new Intent().putExtra("channel_url", "https://feed.browser.example/channel")).setup();
        assertFalse(swipeBack(channel.get()));
        channel.pause().stop().destroy();
    }

    private static boolean swipeBack(Activity a) {
        // Slidr inserts its SliderPanel as the decor view's first child, so its presence there
        // means swipe-back is on.
        return ((ViewGroup) a.getWindow().getDecorView()).getChildAt(0) instanceof SliderPanel;
    }
}

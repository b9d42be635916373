package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dranolio.reading.utils.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /** ActivityTracker: lifecycle 3 on resume and 4 on pause; stack 1 while one is started, 3 when none; creation order. */
    @Test
    public void statesFollowActivities() throws Exception {
        freshProcess();
        List<Object> life = new ArrayList<>();
        List<Integer> stack = new ArrayList<>();
        ActivityTracker.addLifecycleListener((a, s) -> {
            if (s == 3 || s == 4) {
                life.add(a.toString());
                life.add(s);
            }
        });
        ActivityTracker.ActivityStackListener stackListener = stack::add;
        ActivityTracker.addStackListener(stackListener);

        ActivityController<Activity> one = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> two = Robolectric.buildActivity(Activity.class).create().start();
        Activity first = one.get();
        Activity second = two.get();
        one.pause();
        two.resume();
        assertFalse(ActivityTracker.isActivityResumed(first));
        assertTrue(ActivityTracker.isActivityResumed(second));
        assertEquals(Arrays.asList(first.toString(), 3, first.toString(), 4, second.toString(), 3), life);
        assertEquals(Arrays.asList(first, second), ActivityTracker.getCreatedActivities().stream()
                .map(WeakReference::get).collect(Collectors.toList()));

        one.stop();
        assertEquals(1, ActivityTracker.getStackState());
        two.pause().stop();
        assertEquals(3, ActivityTracker.getStackState());
        assertEquals(Arrays.asList(1, 3), stack);
        one.destroy();
        assertFalse(ActivityTracker.getCreatedActivities().stream().anyMatch(r -> r.get() == first));
        ActivityTracker.removeStackListener(stackListener);
        two.destroy();
    }

    /**
     * Robolectric gives each test a new Application but ActivityTracker's statics live on in the JVM,
     * holding activities that earlier tests left started; this forgets them, as a new process would.
     */
    static void freshProcess() throws Exception {
        for (String name : new String[] {"createdActivities", "resumedActivities"}) {
            Field f = ActivityTracker.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Collection<?>) f.get(null)).clear();
        }
        Field count = ActivityTracker.class.getDeclaredField("startedCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        Field state = ActivityTracker.class.getDeclaredField("stackState");
        state.setAccessible(true);
        state.setInt(null, 3);
    }
}

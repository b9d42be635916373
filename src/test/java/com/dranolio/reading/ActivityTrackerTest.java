/*
 * Drives two activities through their lifecycles with Robolectric and checks what ActivityTracker
 * reports. It checks the events passed to its listeners, the answer of isActivityResumed, the
 * order of created activities and the removal of destroyed ones. The expected lists depend on the
 * exact order of the calls below.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dranolio.reading.utils.ActivityTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ActivityTrackerTest extends AppTestBase {

    /** ActivityTracker: lifecycle 3 on resume and 4 on pause; stack 1 while one is started, 3 when none; creation order. */
    @Test
    public void statesFollowActivities() throws Exception {
        List<Object> life = new ArrayList<>();
        List<Integer> stack = new ArrayList<>();
        ActivityTracker.addLifecycleListener((a, s) -> {
            // Only resume and pause are recorded, each as the activity's text followed by the
            // state number.
            if (s == 3 || s == 4) {
                life.add(a.toString());
                life.add(s);
            }
        });
        ActivityTracker.ActivityStackListener stackListener = stack::add;
        ActivityTracker.addStackListener(stackListener);

        ActivityController<Activity> one = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is started but not resumed, so only the first one's resume is seen
        // before the pause.
        ActivityController<Activity> two = Robolectric.buildActivity(Activity.class).create().start();
        Activity first = one.get();
        Activity second = two.get();
        one.pause();
        two.resume();
        assertFalse(ActivityTracker.isActivityResumed(first));
        assertTrue(ActivityTracker.isActivityResumed(second));
        // Trace: first resumes (3), first pauses (4), then second resumes (3).
        assertEquals(Arrays.asList(first.toString(), 3, first.toString(), 4, second.toString(), 3), life);
        assertEquals(Arrays.asList(first, second), ActivityTracker.getCreatedActivities().stream()
                .map(WeakReference::get).collect(Collectors.toList()));

        // The second activity is still started, so the state becomes 1.
        one.stop();
        assertEquals(1, ActivityTracker.getStackState());
        two.pause().stop();
        // No activity is started any more, so the state is 3; the stack listener saw exactly these
        // two changes.
        assertEquals(3, ActivityTracker.getStackState());
        assertEquals(Arrays.asList(1, 3), stack);
        one.destroy();
        // A destroyed activity no longer appears in the created list.
        assertFalse(ActivityTracker.getCreatedActivities().stream().anyMatch(r -> r.get() == first));
        // Removed so the static tracker does not keep calling into this test's list afterwards.
        ActivityTracker.removeStackListener(stackListener);
        two.destroy();
    }
}

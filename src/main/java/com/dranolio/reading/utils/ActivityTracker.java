/*
 * Needs the Application through init first: until then getAppContext is null and no lifecycle
 * events are seen. One registered callback keeps the shared static state current: the
 * created-activity list, the resumed set, the latest resumed activity, and a started counter that
 * drives the stack state. It also forwards each event to the lifecycle listeners with its state
 * number. Calling init twice registers a second callback, so every event is counted and reported
 * twice.
 */
package com.dranolio.reading.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the application context and follows every activity through
 * Application.ActivityLifecycleCallbacks. All callbacks and listeners run on the main thread.
 *
 * Lifecycle states: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 save instance state,
 * 7 destroyed. Stack states: 1 while at least one activity is started, 3 when none is; 2 is never
 * emitted.
 */
public class ActivityTracker {

    public interface ActivityLifecycleListener {
        void onLifecycleChanged(Activity activity, int state);
    }

    public interface ActivityStackListener {
        void onStackStateChanged(int state);
    }

    /**
     * Holds the Application given to init, which lives as long as the process, so keeping it
     * statically holds no activity alive.
     */
    private static Context appContext;

    /**
     * Created and not yet destroyed activities, oldest first.
     */
    private static final List<WeakReference<Activity>> createdActivities = new CopyOnWriteArrayList<>();

    /**
     * Copy-on-write, so listeners may remove themselves while being told.
     */
    private static final List<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Told only when the stack state changes between 1 and 3; copy-on-write like the lifecycle
     * list.
     */
    private static final List<ActivityStackListener> stackListeners = new CopyOnWriteArrayList<>();

    /**
     * Weak keys let a destroyed activity drop out even if it was never removed; in multi-window
     * mode more than one activity can be resumed at a time.
     */
    private static final Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Only the latest resumed activity. A second activity resuming overwrites it, and that
     * activity's pause clears it even if another activity is still resumed.
     */
    private static WeakReference<Activity> resumedActivity;
    /**
     * Starts minus stops; reset to 0 when it reaches 0 or below outside a configuration change, so
     * an extra stop cannot leave it negative.
     */
    private static int startedCount;
    /**
     * Starts at 3, so the first onActivityStarted changes it to 1 and notifies the stack
     * listeners.
     */
    private static int stackState = 3;

    private ActivityTracker() {
    }

    public static void init(Application app) {
        appContext = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only a weak reference is held, so this list never keeps a finished activity from
                // being collected.
                createdActivities.add(new WeakReference<>(activity));
                notifyLifecycle(activity, 1);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                notifyLifecycle(activity, 2);
                // Called on every start, but setStackState notifies only when the state was 3,
                // that is, after the count had fallen to 0.
                setStackState(1);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities.add(activity);
                resumedActivity = new WeakReference<>(activity);
                notifyLifecycle(activity, 3);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities.remove(activity);
                if (resumedActivity != null && resumedActivity.get() == activity) {
                    resumedActivity = null;
                }
                notifyLifecycle(activity, 4);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Example: A starts (count 1), B starts (2), A stops (1), B stops (0, state 3). If
                // B is rotating instead, the count reaches 0 but the state stays 1, and B's new
                // instance brings the count back to 1.
                startedCount--;
                notifyLifecycle(activity, 5);
                // An activity being recreated for a configuration change starts again at once.
                if (startedCount <= 0 && !activity.isChangingConfigurations()) {
                    startedCount = 0;
                    setStackState(3);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                notifyLifecycle(activity, 6);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Iterating a copy-on-write list walks a snapshot, so removing inside the loop is
                // allowed; the same pass drops references whose activity was already collected.
                for (WeakReference<Activity> reference : createdActivities) {
                    Activity a = reference.get();
                    if (a == null || a == activity) {
                        createdActivities.remove(reference);
                    }
                }
                notifyLifecycle(activity, 7);
            }
        });
    }

    /**
     * Null until init runs.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A copy, never null, in creation order. A reference may already be cleared.
     */
    public static List<WeakReference<Activity>> getCreatedActivities() {
        return new ArrayList<>(createdActivities);
    }

    /**
     * The activity resumed most recently, or null once it has paused.
     */
    public static Activity getResumedActivity() {
        // Also null when the activity has been collected.
        return resumedActivity == null ? null : resumedActivity.get();
    }

    public static boolean isActivityResumed(Activity activity) {
        // True between the activity's onActivityResumed and onActivityPaused.
        return activity != null && resumedActivities.contains(activity);
    }

    public static int getStackState() {
        return stackState;
    }

    public static void addLifecycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public static void addStackListener(ActivityStackListener listener) {
        stackListeners.add(listener);
    }

    public static void removeStackListener(ActivityStackListener listener) {
        stackListeners.remove(listener);
    }

    /**
     * Runs listeners in the order they were added; a listener that throws stops the rest, and the
     * exception propagates out of the lifecycle callback.
     */
    private static void notifyLifecycle(Activity activity, int state) {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onLifecycleChanged(activity, state);
        }
    }

    /**
     * Listeners are told only when the state changes.
     */
    private static void setStackState(int state) {
        if (stackState == state) {
            return;
        }
        stackState = state;
        for (ActivityStackListener listener : stackListeners) {
            listener.onStackStateChanged(state);
        }
    }
}

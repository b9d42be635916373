/*
 * Runs a runtime permission request as a chain: of() fixes the permissions, the setters attach an
 * optional rationale handler and listeners, and request() starts it. On the main thread, start
 * checks each permission and asks only for the missing ones through a throwaway
 * PermissionFragment. The fragment merges the answer with the permissions already held and hands
 * both lists to deliver. Requests made while no activity is resumed are parked in a static list; a
 * single lifecycle listener, installed the first time one is needed, starts them.
 */
package com.dranolio.reading.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests without an Activity argument: the request goes through the resumed
 * activity (ActivityTracker.getResumedActivity()); a request made while none is resumed, for
 * example from onCreate, waits for the next activity to resume. The answer comes back through a
 * headless platform Fragment added to that activity. Every callback runs on the main thread.
 *
 * Callbacks: PermissionResultCallback.onGranted gets the granted permissions whenever there are
 * any, also when others were denied; onResult(granted, denied) runs only when some were denied.
 * AllGrantedListener gets onAllGranted or onSomeDenied.
 */
public class PermissionUtils {

    public interface RationaleHandler {
        /**
         * Called when the system suggests explaining the request first; proceed(true) goes on with
         * the request, proceed(false) reports the permissions as denied.
         */
        void onRationale(RationaleRequest request);
    }

    public interface RationaleRequest {
        void proceed(boolean proceed);
    }

    public interface PermissionResultCallback {
        void onGranted(List<String> permissions);

        void onResult(List<String> granted, List<String> denied);
    }

    public interface AllGrantedListener {
        void onAllGranted();

        void onSomeDenied();
    }

    /**
     * Used to post work to the main looper when a call comes from another thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting for an activity to resume; main thread only.
     */
    private static final List<PermissionUtils> pending = new ArrayList<>();
    /**
     * Prevents adding the lifecycle listener more than once; it is never removed, so it serves
     * every later parked request.
     */
    private static boolean lifecycleListenerAdded;

    /**
     * Checked and reported in this order, as passed to of().
     */
    private final String[] permissions;
    private RationaleHandler rationaleHandler;
    private PermissionResultCallback resultCallback;
    private AllGrantedListener allGrantedListener;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils of(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils setRationaleHandler(RationaleHandler rationaleHandler) {
        this.rationaleHandler = rationaleHandler;
        return this;
    }

    public PermissionUtils setResultCallback(PermissionResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    public PermissionUtils setAllGrantedListener(AllGrantedListener allGrantedListener) {
        this.allGrantedListener = allGrantedListener;
        return this;
    }

    /**
     * When called on the main thread with a resumed activity and everything already granted, the
     * callbacks run before request() returns; otherwise they run later.
     */
    public void request() {
        runOnMain(() -> {
            Activity activity = ActivityTracker.getResumedActivity();
            if (activity != null) {
                start(activity);
                return;
            }
            if (!lifecycleListenerAdded) {
                lifecycleListenerAdded = true;
                ActivityTracker.addLifecycleListener((resumed, state) -> {
                    // State 3 is the one reported on resume. The list is copied and cleared before
                    // anything starts, so the loop does not depend on what happens to pending
                    // while it runs.
                    if (state == 3 && !pending.isEmpty()) {
                        List<PermissionUtils> requests = new ArrayList<>(pending);
                        pending.clear();
                        for (PermissionUtils request : requests) {
                            // All parked requests start on the same activity, the one that just
                            // resumed.
                            request.start(resumed);
                        }
                    }
                });
            }
            // Reached also once the listener exists; the request then waits for the next resume.
            pending.add(this);
        });
    }

    private void start(Activity activity) {
        List<String> granted = new ArrayList<>();
        List<String> toRequest = new ArrayList<>();
        for (String permission : permissions) {
            // Below API 23 permissions are granted at install time, so every one counts as
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                toRequest.add(permission);
            }
        }
        // Nothing is missing, so the result returns at once with an empty denied list:
        // onAllGranted fires and onResult does not.
        if (toRequest.isEmpty()) {
            deliver(granted, toRequest);
            return;
        }
        // The handler is asked only when at least one missing permission gets true from
        // shouldShowRequestPermissionRationale; without a handler the request goes straight on.
        if (rationaleHandler != null && shouldShowRationale(activity, toRequest)) {
            // proceed may be called from any thread, so the answer is moved to the main thread.
            // Declining reports every missing permission as denied without asking the system.
            rationaleHandler.onRationale(proceed -> runOnMain(() -> {
                if (proceed) {
                    requestFrom(activity, granted, toRequest);
                } else {
                    deliver(granted, toRequest);
                }
            }));
            return;
        }
        requestFrom(activity, granted, toRequest);
    }

    private static boolean shouldShowRationale(Activity activity, List<String> permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    private void requestFrom(Activity activity, List<String> granted, List<String> toRequest) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.owner = this;
        fragment.granted = granted;
        fragment.toRequest = toRequest;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state.
        activity.getFragmentManager()
                .beginTransaction()
                .add(fragment, PermissionFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Example: asking for A and B with only A granted gives onGranted([A]), then onResult([A],
     * [B]), then onSomeDenied.
     */
    private void deliver(List<String> granted, List<String> denied) {
        if (resultCallback != null) {
            if (!granted.isEmpty()) {
                resultCallback.onGranted(granted);
            }
            if (!denied.isEmpty()) {
                resultCallback.onResult(granted, denied);
            }
        }
        if (allGrantedListener != null) {
            if (denied.isEmpty()) {
                allGrantedListener.onAllGranted();
            } else {
                allGrantedListener.onSomeDenied();
            }
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Asks for the permissions once it is attached and removes itself when the answer arrives. A
     * copy recreated by the system has no owner and removes itself at once.
     */
    public static class PermissionFragment extends Fragment {
        static final String TAG = "PermissionUtils";
        /**
         * Fixed code; onRequestPermissionsResult ignores results that carry any other code.
         */
        private static final int REQUEST_CODE = 1;

        /**
         * These are set by requestFrom before the fragment is added; a copy the system recreates
         * has them null because they are plain fields, not arguments.
         */
        private PermissionUtils owner;
        private List<String> granted;
        private List<String> toRequest;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (owner == null) {
                remove();
                return;
            }
            // Asks only for the missing permissions; the already-granted list waits in the field
            // until the answer arrives.
            requestPermissions(toRequest.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || owner == null) {
                return;
            }
            List<String> newlyGranted = new ArrayList<>();
            // Bounding by both lengths keeps arrays of different sizes from throwing.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    newlyGranted.add(permissions[i]);
                }
            }
            List<String> allGranted = new ArrayList<>(granted);
            List<String> denied = new ArrayList<>();
            // An interrupted request answers with empty arrays: everything asked for counts as denied.
            for (String permission : toRequest) {
                // Matched by name against what was asked, so a result for any permission that was
                // not asked for is ignored.
                if (newlyGranted.contains(permission)) {
                    allGranted.add(permission);
                } else {
                    denied.add(permission);
                }
            }
            // owner is cleared before delivery so a repeated callback on this instance returns
            // early, and the fragment is removed before the callbacks run.
            PermissionUtils request = owner;
            owner = null;
            remove();
            request.deliver(allGranted, denied);
        }

        private void remove() {
            // A fragment that is not attached to a manager has nothing to remove itself from.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}

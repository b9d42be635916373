/*
 * Handles an incoming URI intent and then finishes at once. If the first tracked activity is a
 * live MainActivity, feed or dranolio "web.goto" URIs go to the Router tagged from_feed_encode,
 * and anything else opens DetailActivity with from_feed "true". Otherwise MainActivity starts in a
 * new task with the URL and key_jump_to_detail.
 */
package com.dranolio.reading.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dranolio.reading.router.Router;
import com.dranolio.reading.utils.ActivityTracker;

import java.lang.ref.WeakReference;
import java.util.List;

public class GotoActivity extends BaseActivity {
    @Override
    protected void initContent() {
        Uri uri = getIntent().getData();
        // An intent without data has nothing to open.
        if (null == uri) {
            finish();

            return;
        }

        String url = uri.toString();
        List<WeakReference<Activity>> activities = ActivityTracker.getCreatedActivities();
        if (activities.size() > 0) {
            // Only the first tracked activity is checked; the weak reference may already be
            // cleared.
            WeakReference<Activity> activityRef = activities.get(0);
            if (null != activityRef) {
                Activity activity = activityRef.get();
                if (null != activity && activity instanceof MainActivity) {
                    Uri gotoURI = Uri.parse(url);
                    if (("feed".equals(gotoURI.getScheme()) || "dranolio".equals(gotoURI.getScheme())) && "web.goto".equals(gotoURI.getHost())) {
                        Uri.Builder builder = Uri.parse(url).buildUpon();
                        builder.appendQueryParameter("from_feed_encode", "true");
                        Router.open(this, builder.toString());
                    } else {
                        // Launches from the existing MainActivity, so the detail screen stacks on
                        // the running app.
                        DetailActivity.launch(activity, url, "true");
                    }
                    finish();

                    return;
                }
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("key_jump_to_detail", true);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}

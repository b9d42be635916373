/*
 * Turns a clicked push notification into navigation: the message content is parsed as JSON, and
 * its actionUrl is used only if it starts with http. A running MainActivity opens DetailActivity
 * directly; otherwise MainActivity is started with extras asking it to jump to the detail page.
 */
package com.dranolio.reading.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.utils.ActivityTracker;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class NotificationClickHandler {

    public static void handleClick(Context context, MiPushMessage message) {

        String content = message.getContent();
        if (context == null || TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(content);
            String url = json.optString("actionUrl");
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                return;
            }

            // Open the detail page directly when the main screen is already running
            List<WeakReference<Activity>> activities = ActivityTracker.getCreatedActivities();
            if (activities.size() > 0) {
                // Only the first tracked activity is checked; if it has been collected or is
                // another type, control falls through to the intent below.
                WeakReference<Activity> activityWeakReference = activities.get(0);
                if (activityWeakReference != null) {
                    Activity activity = activityWeakReference.get();
                    if (activity != null && activity instanceof MainActivity) {
                        DetailActivity.launch(activity, url, "true");
                        return;
                    }
                }
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("key_jump_to_detail", true);
            intent.putExtra("url", url);
            // Needed because the context handed in by the push receiver is not necessarily an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

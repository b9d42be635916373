/*
 * Stand-in for com.xiaomi.mipush.sdk.PushMessageReceiver of the Xiaomi push client, which no
 * registry serves. Written from its subclass (push/NewsPushMessageReceiver).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.Serializable;
import java.util.List;

/**
 * The app's push receiver, declared in its manifest with an intent filter for
 * {@link #ACTION_RECEIVE_MESSAGE}. Each broadcast carries one message (extra {@link #EXTRA_MESSAGE})
 * and its kind (extra {@link #EXTRA_KIND}), and is handed to the callback for that kind.
 * {@link #newMessageIntent} builds such a broadcast, e.g. for a notification click:
 * <pre>
 * MiPushMessage message = new MiPushMessage();
 * message.setContent("{\"actionUrl\":\"https://...\"}");
 * context.sendBroadcast(PushMessageReceiver.newMessageIntent(context,
 *         PushMessageReceiver.KIND_NOTIFICATION_CLICKED, message));
 * </pre>
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    public static final String EXTRA_KIND = "com.xiaomi.mipush.extra.KIND";

    public static final String EXTRA_MESSAGE = "com.xiaomi.mipush.extra.MESSAGE";

    /** A MiPushMessage handed to onReceivePassThroughMessage. */
    public static final String KIND_PASS_THROUGH = "pass_through";

    /** A MiPushMessage handed to onNotificationMessageArrived. */
    public static final String KIND_NOTIFICATION_ARRIVED = "notification_arrived";

    /** A MiPushMessage handed to onNotificationMessageClicked. */
    public static final String KIND_NOTIFICATION_CLICKED = "notification_clicked";

    /** A MiPushCommandMessage handed to onReceiveRegisterResult. */
    public static final String KIND_REGISTER_RESULT = "register_result";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(EXTRA_KIND);
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        Logger.log("receive " + kind);
        if (KIND_PASS_THROUGH.equals(kind)) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        } else if (KIND_NOTIFICATION_ARRIVED.equals(kind)) {
            onNotificationMessageArrived(context, (MiPushMessage) message);
        } else if (KIND_NOTIFICATION_CLICKED.equals(kind)) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        } else if (KIND_REGISTER_RESULT.equals(kind)) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    /**
     * A broadcast for the app's push receiver (found through the package manager by its intent
     * filter for {@link #ACTION_RECEIVE_MESSAGE} and named explicitly), carrying the message and its
     * kind (one of the KIND_ constants). Send it with context.sendBroadcast.
     */
    public static Intent newMessageIntent(Context context, String kind, Serializable message) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers != null && !receivers.isEmpty()) {
            ActivityInfo info = receivers.get(0).activityInfo;
            intent.setComponent(new ComponentName(info.packageName, info.name));
        }
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }
}

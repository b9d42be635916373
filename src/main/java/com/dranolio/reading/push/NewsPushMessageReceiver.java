/*
 * Receives push callbacks from the MiPush SDK and routes them. Pass-through messages go to
 * PushManager, notification clicks go to NotificationClickHandler, and a successful register
 * result stores the registration id through PushManager. Arrived notifications are left to the
 * base receiver's implementation.
 */
package com.dranolio.reading.push;

import android.content.Context;

import com.dranolio.reading.logging.LogManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class NewsPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        PushManager.handlePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // All click handling, including parsing the message content, happens in
        // NotificationClickHandler.
        NotificationClickHandler.handleClick(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Only a register command whose getResultCode() returns 0 updates the regId. The first argument
        // becomes the id, or null when the list is null or empty.
        if ("register".equals(command) && message.getResultCode() == 0L) {
            String regId = arguments != null && arguments.size() > 0 ? arguments.get(0) : null;
            PushManager.setRegId(regId);
            // The id is logged under the tag regId even when it is null.
            LogManager.debug("regId", regId);
        }
    }
}

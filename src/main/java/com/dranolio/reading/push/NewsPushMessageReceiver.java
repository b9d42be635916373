package com.dranolio.reading.push;

import android.content.Context;

import com.dranolio.reading.logging.LogManager;
import com.xiaomi.mipush.sdk.i;
import com.xiaomi.mipush.sdk.j;
import com.xiaomi.mipush.sdk.n;

import java.util.List;

/**
 * Routes pass-through messages to PushManager and notification clicks to NotificationClickHandler.
 */
public class NewsPushMessageReceiver extends n {

    @Override
    public void onReceivePassThroughMessage(Context context, j message) {
        PushManager.handlePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, j message) {

        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, j message) {
        NotificationClickHandler.handleClick(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, i message) {
        String command = message.a();
        List<String> arguments = message.b();
        // Only a register command whose c() returns 0 updates the regId. The first argument
        // becomes the id, or null when the list is null or empty.
        if ("register".equals(command) && message.c() == 0L) {
            String regId = arguments != null && arguments.size() > 0 ? arguments.get(0) : null;
            PushManager.setRegId(regId);
            LogManager.debug("regId", regId);
        }
    }
}

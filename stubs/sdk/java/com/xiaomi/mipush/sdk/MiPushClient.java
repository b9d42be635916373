/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi push client, which no registry
 * serves. Written from its caller (push/PushManager) and the receiver it reports to
 * (push/NewsPushMessageReceiver).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.Collections;
import java.util.UUID;

/**
 * Registers the app for push without any server: the regId is made here and kept for the app until
 * unregisterPush. The register result goes to the app's PushMessageReceiver as a broadcast.
 */
public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    private static volatile String regId;

    private MiPushClient() {
    }

    /**
     * Makes a regId (or keeps the one made before) and sends the register result (command
     * "register", arguments [regId], result code 0) to the app's push receiver.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        String id;
        synchronized (MiPushClient.class) {
            if (regId == null) {
                regId = "regid-" + UUID.randomUUID();
            }
            id = regId;
        }
        MiPushCommandMessage result = new MiPushCommandMessage();
        result.setCommand(COMMAND_REGISTER);
        result.setCommandArguments(Collections.singletonList(id));
        result.setResultCode(0L);
        // appKey is ignored and appId only logged, unlike the real client, which uses both to
        // register with the push service.
        Logger.log("register " + appId);
        context.sendBroadcast(PushMessageReceiver.newMessageIntent(context,
                PushMessageReceiver.KIND_REGISTER_RESULT, result));
    }

    /**
     * Forgets the regId; a later registerPush makes a new one.
     */
    public static void unregisterPush(Context context) {
        regId = null;
    }

    /**
     * The regId made by registerPush, or null when not registered.
     */
    public static String getRegId(Context context) {
        return regId;
    }
}

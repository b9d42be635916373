/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushMessage of the Xiaomi push client, which no registry
 * serves. Written from its callers (push/NewsPushMessageReceiver, NotificationClickHandler,
 * PushManager).
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A pushed message: pass-through or notification. Its content is the payload the app parses.
 */
public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

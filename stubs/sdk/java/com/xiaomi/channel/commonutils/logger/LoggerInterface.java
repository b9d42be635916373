/*
 * Stand-in for com.xiaomi.channel.commonutils.logger.LoggerInterface of the Xiaomi push client,
 * which no registry serves. Written from its caller (push/PushManager).
 */
package com.xiaomi.channel.commonutils.logger;

/**
 * Where the push client writes its log lines (see com.xiaomi.mipush.sdk.Logger).
 */
public interface LoggerInterface {

    void log(String content, Throwable t);

    void log(String content);

    void setTag(String tag);
}

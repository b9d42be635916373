/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushCommandMessage of the Xiaomi push client, which no
 * registry serves. Written from its caller (push/NewsPushMessageReceiver).
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a command such as "register": its arguments (for register, the regId) and a result
 * code, 0 for success.
 */
public class MiPushCommandMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;

    private ArrayList<String> commandArguments;

    private long resultCode;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public void setCommandArguments(List<String> commandArguments) {
        this.commandArguments = commandArguments == null ? null : new ArrayList<>(commandArguments);
    }

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }
}

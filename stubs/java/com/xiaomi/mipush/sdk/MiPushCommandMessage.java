// Stand-in for the Xiaomi MiPush client SDK (com.xiaomi.mipush.sdk): the result of a command (register...).
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** For "register", the arguments hold the registration id when the result code is SUCCESS. */
public class MiPushCommandMessage {
    static final String KEY_COMMAND = "command";
    static final String KEY_RESULT_CODE = "resultCode";
    static final String KEY_REASON = "reason";
    static final String KEY_ARGUMENTS = "commandArguments";

    private final String command;
    private final long resultCode;
    private final String reason;
    private final List<String> commandArguments;

    MiPushCommandMessage(Intent intent) {
        command = intent.getStringExtra(KEY_COMMAND);
        resultCode = intent.getLongExtra(KEY_RESULT_CODE, ErrorCode.ERROR_SERVICE_UNAVAILABLE);
        reason = intent.getStringExtra(KEY_REASON);
        ArrayList<String> args = intent.getStringArrayListExtra(KEY_ARGUMENTS);
        commandArguments = args != null ? args : new ArrayList<String>();
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}

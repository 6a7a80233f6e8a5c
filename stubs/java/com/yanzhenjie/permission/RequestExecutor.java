// Stand-in for AndPermission (com.yanzhenjie.permission): continues or drops a request after the rationale.
package com.yanzhenjie.permission;

public interface RequestExecutor {
    /** Asks the system for the permissions. */
    void execute();

    /** Gives up: the denied callback gets the missing permissions. */
    void cancel();
}

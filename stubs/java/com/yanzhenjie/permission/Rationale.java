// Stand-in for AndPermission (com.yanzhenjie.permission): explains a request the user denied before.
package com.yanzhenjie.permission;

import android.content.Context;

import java.util.List;

public interface Rationale {
    /** Shows why the permissions are needed; the answer goes to executor.execute() or cancel(). */
    void showRationale(Context context, List<String> permissions, RequestExecutor executor);
}

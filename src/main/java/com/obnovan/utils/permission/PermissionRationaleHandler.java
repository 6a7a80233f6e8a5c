/*
 * Implements the permission library's Rationale callback. When a request needs explaining, it
 * shows an alert naming the requested permissions and lets the user resume or drop the pending
 * request. The positive button calls executor.execute to go on with the request, and the negative
 * button calls executor.cancel. Unlike AlwaysDeniedHandler, it uses the passed context directly,
 * so that context must be able to host a dialog.
 */
package com.obnovan.utils.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.obnovan.mouse.R;
import com.obnovan.utils.CommonUtils;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 权限说明提示
 */

public class PermissionRationaleHandler implements Rationale {
    @Override
    public void showRationale(final Context context, List<String> list, final RequestExecutor executor) {
        // The strings returned by Permission.transformText are joined one per line and placed into
        // the rationale text.
        String message = context.getString(R.string.message_permission_rationale,
                TextUtils.join("\n", Permission.transformText(context, list)));
        CommonUtils.showAlertDialog(context, context.getString(R.string.title_dialog),
                message,
                context.getString(R.string.setting),
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Other button codes are ignored, and the executor is then neither
                        // executed nor cancelled.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                executor.cancel();
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                executor.execute();
                                break;
                            }
                        }
                    }
                }, null, false);
    }
}

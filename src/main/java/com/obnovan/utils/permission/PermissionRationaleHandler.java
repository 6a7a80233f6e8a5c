package com.obnovan.utils.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.obnovan.mouse.R;
import com.obnovan.mouse.widget.GAlertDialog;
import com.obnovan.utils.CommonUtils;
import com.yanzhenjie.permission.e;
import com.yanzhenjie.permission.f;
import com.yanzhenjie.permission.h;

import java.util.List;

/**
 * 权限说明提示
 */

public class PermissionRationaleHandler implements f {
    @Override
    public void a(final Context context, List<String> list, final h executor) {
        // The strings returned by e.a are joined one per line and placed into the rationale text.
        String message = context.getString(R.string.message_permission_rationale,
                TextUtils.join("\n", e.a(context, list)));
        CommonUtils.showAlertDialog(context, (CharSequence) context.getString(R.string.title_dialog),
                (CharSequence) message,
                (CharSequence) context.getString(R.string.setting),
                (CharSequence) context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative and positive buttons call the executor. Any other
                        // button value returns without calling it, so the request is left waiting.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                executor.c();
                                break;
                            }
                            // The positive button is the one labelled with R.string.setting.
                            case DialogInterface.BUTTON_POSITIVE: {
                                executor.b();
                                break;
                            }
                        }
                    }
                }, (GAlertDialog.OnDialogDismissCallBack) null, false);
    }
}

/*
 * Modal waiting dialog whose message can change while it stays open. Show and dismiss are both
 * guarded, so repeated calls do not show it again or dismiss it twice.
 */
package com.obnovan.mouse.widget.Dialog;

import android.content.Context;
import android.widget.TextView;

import com.obnovan.mouse.R;

/**
 * 等待窗口：转圈加一行提示文字。
 */
public class CustomProgressDialog extends android.app.Dialog {
    private static final String DEFAULT_MESSAGE = "加载中...";
    private TextView tvMessage;

    public CustomProgressDialog(Context context) {
        super(context, R.style.NiceDialog);
        setContentView(R.layout.dialog_custom_progress);
        tvMessage = (TextView) findViewById(R.id.dialog_custom_progress_tv_msg);
    }

    /**
     * 显示默认提示文字
     */
    @Override
    public void show() {
        showProgress(DEFAULT_MESSAGE);
    }

    public void showProgress(String message) {
        // Text is set before the showing check, so a call while the dialog is open only swaps the
        // message.
        tvMessage.setText(message);
        if (!isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Only a showing dialog is dismissed, so extra calls are ignored.
        if (isShowing()) {
            super.dismiss();
        }
    }
}

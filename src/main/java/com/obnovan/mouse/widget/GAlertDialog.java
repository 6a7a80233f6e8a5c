/*
 * Builds the whole dialog in its constructor from dialog_g_alert: title, scrollable message, two
 * buttons and the dialog_g_alert_line_buttons view. Each shown button passes its which code to the
 * shared listener and then dismisses. The dismiss callback is wired through the dialog's dismiss
 * listener, so it fires for a button tap, the back key and an outside tap alike. showDialog
 * returns the dialog for chaining.
 */
package com.obnovan.mouse.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.obnovan.mouse.R;

/**
 * 通用提示框：标题、内容、确定 / 取消两个按钮。
 * 按钮点击先回调 listener(BUTTON_POSITIVE / BUTTON_NEGATIVE)，再关闭对话框。
 * 按钮文字为 null 时不显示该按钮，标题为空时不显示标题。
 */
public class GAlertDialog extends Dialog {

    /**
     * 对话框关闭（按钮、返回键或点外部）后回调
     */
    public interface OnDialogDismissCallBack {
        void onDismiss();
    }

    /**
     * @param cancelable false 时返回键和点击外部都不能关闭
     */
    public GAlertDialog(Context context, CharSequence title, CharSequence message,
                        CharSequence positive, CharSequence negative,
                        DialogInterface.OnClickListener listener,
                        final OnDialogDismissCallBack dismissCallBack, boolean cancelable) {
        super(context, R.style.NiceDialog);
        setContentView(R.layout.dialog_g_alert);
        TextView tvTitle = (TextView) findViewById(R.id.dialog_g_alert_tv_title);
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        TextView tvMessage = (TextView) findViewById(R.id.dialog_g_alert_tv_message);
        tvMessage.setText(message);
        // Lets the message scroll within the TextView's own bounds.
        tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        bindButton(R.id.dialog_g_alert_btn_positive, positive, listener, DialogInterface.BUTTON_POSITIVE);
        bindButton(R.id.dialog_g_alert_btn_negative, negative, listener, DialogInterface.BUTTON_NEGATIVE);
        // dialog_g_alert_line_buttons stays visible only when both buttons are present; one
        // missing button hides it.
        if (positive == null || negative == null) {
            findViewById(R.id.dialog_g_alert_line_buttons).setVisibility(View.GONE);
        }
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        if (dismissCallBack != null) {
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissCallBack.onDismiss();
                }
            });
        }
    }

    public GAlertDialog showDialog() {
        show();
        return this;
    }

    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which) {
        TextView button = (TextView) findViewById(id);
        // Only null hides the button; an empty string still shows an empty button.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A null listener still lets the click close the dialog.
                    listener.onClick(GAlertDialog.this, which);
                }
                // Dismiss comes after the listener, so the listener sees the dialog still open; it
                // also triggers the dismiss callback.
                dismiss();
            }
        });
    }
}

/*
 * Shows download progress. showUpdateDialog sets the message and shows the dialog once.
 * setProgress turns byte counts into a percentage on the bar and label, and records whether the
 * download reached its size. That flag goes to both the button listener and the dismiss listener;
 * a button tap dismisses and calls the button listener, so both fire for it.
 */
package com.obnovan.mouse.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovan.mouse.R;

/**
 * 下载新版本的进度框。强制更新时不可取消，按钮为“退出应用”；否则按钮为“取消下载”，
 * 返回键关闭进度框后下载在后台继续。
 */
public class UpdateDialog extends Dialog {

    public interface UpdateDialogListener {
        void back(boolean downloadFinish);
    }

    private TextView tvMessage;
    private TextView tvPercent;
    private ProgressBar progressBar;
    private boolean downloadFinish;

    /**
     * @param backListener    点击按钮（退出 / 取消下载）后回调
     * @param dismissListener 进度框关闭后回调
     */
    public UpdateDialog(Context context, boolean force,
                        final UpdateDialogListener backListener,
                        final UpdateDialogListener dismissListener) {
        super(context, R.style.NiceDialog);
        setContentView(R.layout.dialog_update);
        tvMessage = (TextView) findViewById(R.id.dialog_update_tv_message);
        tvPercent = (TextView) findViewById(R.id.dialog_update_tv_percent);
        progressBar = (ProgressBar) findViewById(R.id.dialog_update_progress);
        progressBar.setMax(100);
        TextView button = (TextView) findViewById(R.id.dialog_update_btn);
        button.setText(force ? "退出应用" : "取消下载");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (backListener != null) {
                    backListener.back(downloadFinish);
                }
            }
        });
        // Back closes it only when not forced, and taps outside never do.
        setCancelable(!force);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.back(downloadFinish);
                }
            }
        });
    }

    /**
     * 显示进度框（未显示时）并更新提示文字
     */
    public void showUpdateDialog(String message) {
        tvMessage.setText(message);
        if (!isShowing()) {
            show();
        }
    }

    /**
     * 已下载 progress / 总大小 max（字节）；max 未知（<= 0）时不更新
     */
    public void setProgress(long progress, long max) {
        if (max <= 0) {
            return;
        }
        // Progress is clamped to 0..max before scaling, so the bar stays within 0..100. For
        // example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
        int percent = (int) (Math.max(0, Math.min(progress, max)) * 100 / max);
        // Set from the unclamped value, so progress past max still counts as finished.
        downloadFinish = progress >= max;
        progressBar.setProgress(percent);
        tvPercent.setText(percent + "%");
    }
}

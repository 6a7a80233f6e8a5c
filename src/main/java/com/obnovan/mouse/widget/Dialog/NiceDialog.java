/*
 * Fluent BaseNiceDialog whose layout id, view-filling listener and dismiss callback are set by
 * chained setters before show. Only the layout id is written to saved state. The listeners live in
 * fields, so a re-created instance has none and closes itself in onCreate.
 */
package com.obnovan.mouse.widget.Dialog;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 链式创建的对话框：NiceDialog.init().setLayoutId(..).setConvertListener(..)...show(fm)
 */
public class NiceDialog extends BaseNiceDialog {
    private static final String LAYOUT = "layout_id";

    private int layoutId;
    private ViewConvertListener convertListener;
    private OnDialogDismissCallBack dismissCallBack;

    public interface OnDialogDismissCallBack {
        void dismiss();
    }

    /**
     * A plain constructor call; the chained setters do all the configuring.
     */
    public static NiceDialog init() {
        return new NiceDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt(LAYOUT);
        }
        // 监听器不随状态保存；页面重建后没有监听器的对话框直接关闭
        if (convertListener == null) {
            // This also fires when setConvertListener was never called, so a NiceDialog needs a
            // convert listener to stay open.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LAYOUT, layoutId);
    }

    @Override
    public int intLayoutId() {
        return layoutId;
    }

    @Override
    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
        // A null listener leaves the inflated layout as it is.
        if (convertListener != null) {
            convertListener.convertView(holder, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // 页面重建时系统关掉的对话框不算用户关闭
        if (dismissCallBack != null && !isStateSaved()) {
            dismissCallBack.dismiss();
        }
    }

    public NiceDialog setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public NiceDialog setConvertListener(ViewConvertListener convertListener) {
        this.convertListener = convertListener;
        return this;
    }

    public NiceDialog setOnDismissCallBack(OnDialogDismissCallBack callBack) {
        this.dismissCallBack = callBack;
        return this;
    }
}

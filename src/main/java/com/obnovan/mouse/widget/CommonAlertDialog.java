package com.obnovan.mouse.widget;

/**
 * 提示框的另一个名字，对话框本身见 GAlertDialog。
 */
public class CommonAlertDialog {

    /**
     * 与 GAlertDialog 的关闭回调相同，可直接交给接收 GAlertDialog.OnDialogDismissCallBack 的方法
     */
    public interface OnDialogDismissCallBack extends GAlertDialog.OnDialogDismissCallBack {
    }
}

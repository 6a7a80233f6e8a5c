/*
 * Callback through which NiceDialog hands its inflated view and itself to caller code.
 */
package com.obnovan.mouse.widget.Dialog;

/**
 * 对话框视图创建后回调，用来填充文字、绑定点击。
 */
public abstract class ViewConvertListener {
    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}

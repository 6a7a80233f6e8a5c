/*
 * Subclasses supply a layout id and fill the inflated view, and the base sizes and places the
 * dialog window. onCreateView inflates intLayoutId() and passes a ViewHolder over it to
 * convertView. onStart then applies the margin, dim amount and bottom gravity to the window.
 * onSaveInstanceState and onCreate carry those three values across re-creation. The setters only
 * store values, so they take effect at the next onStart.
 */
package com.obnovan.mouse.widget.Dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obnovan.mouse.R;
import com.obnovan.utils.CommonUtils;

/**
 * 以 DialogFragment 实现的对话框：内容布局由子类给出，
 * 可设左右边距(dp)、背景变暗程度、是否贴底显示。
 */
public abstract class BaseNiceDialog extends DialogFragment {
    private static final String MARGIN = "margin";
    private static final String DIM = "dim_amount";
    private static final String BOTTOM = "show_bottom";

    private int margin;
    private float dimAmount = 0.5f;
    private boolean showBottom;

    public abstract int intLayoutId();

    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NiceDialog);
        // Setter values live only in fields, so after re-creation they come back from the bundle
        // written in onSaveInstanceState; on first creation the field defaults stand.
        if (savedInstanceState != null) {
            margin = savedInstanceState.getInt(MARGIN);
            dimAmount = savedInstanceState.getFloat(DIM);
            showBottom = savedInstanceState.getBoolean(BOTTOM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(intLayoutId(), container, false);
        convertView(new ViewHolder(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so the window attributes are applied here on every
        // start.
        initParams();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MARGIN, margin);
        outState.putFloat(DIM, dimAmount);
        outState.putBoolean(BOTTOM, showBottom);
    }

    private void initParams() {
        // With no dialog or no window there is nothing to size, so it returns.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is the screen width minus the margin on each side. With 1080 px and a margin that
        // dipToPx turns into 45 px, the window is 990 px wide.
        lp.width = dm.widthPixels - 2 * CommonUtils.dipToPx(getContext(), margin);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (showBottom) {
            lp.gravity = Gravity.BOTTOM;
            window.setWindowAnimations(R.style.dialogAnim);
        }
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public BaseNiceDialog setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public BaseNiceDialog setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public BaseNiceDialog setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
        return this;
    }

    public BaseNiceDialog show(FragmentManager manager) {
        // 允许在状态保存后显示（如异步回调里），不抛异常
        FragmentTransaction ft = manager.beginTransaction();
        // The current time as tag gives each shown instance its own tag.
        ft.add(this, String.valueOf(System.currentTimeMillis()));
        ft.commitAllowingStateLoss();
        return this;
    }
}

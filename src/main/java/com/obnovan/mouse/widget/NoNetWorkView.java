/*
 * A LinearLayout that fills itself with a no-network page made of an image, a message and a
 * refresh text. Taps on the refresh text go to an EmptyCallback. setEmptyText and setEmptyDrawable
 * let callers change the message and picture after inflation.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;

public class NoNetWorkView extends LinearLayout {
    private EmptyCallback callback;
    private ImageView emptyImg;
    private TextView emptyTv;
    private TextView tvRefresh;

    /**
     * Must be called before the refresh text can be tapped, because the click handler calls the
     * callback without a null check.
     */
    public void setCallback(EmptyCallback callback) {
        this.callback = callback;
    }

    public interface EmptyCallback {
        void refresh();
    }

    public NoNetWorkView(Context context) {
        this(context, null);
    }

    public NoNetWorkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoNetWorkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the layout to this view, so view is this layout itself
        // and the lookups search its new children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.page_no_network, this);
        emptyImg = (ImageView) view.findViewById(R.id.pageEmpty_image);
        emptyTv = (TextView) view.findViewById(R.id.pageEmpty_tv_text);
        tvRefresh = (TextView) view.findViewById(R.id.pageEmpty_tv_refresh);
        tvRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.refresh();
            }
        });
    }

    public void setEmptyText(String str) {
        // A null string leaves the current message unchanged instead of clearing it.
        if (str != null) emptyTv.setText(str);
    }

    public void setEmptyDrawable(int rid) {
        emptyImg.setImageResource(rid);
    }

}

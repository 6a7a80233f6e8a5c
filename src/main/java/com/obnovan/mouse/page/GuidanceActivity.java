/*
 * Activity for the guide screen: it fills a PageFrameLayout with three page layouts plus banner
 * indicator images, and makes the status bar translucent.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.widget.PageFrameLayout;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;

/**
 * 引导页
 */
public class GuidanceActivity extends BaseActivity {
    private PageFrameLayout contentLayout;
    private final String TAG = "GuidanceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_guidance);
        initView(savedInstanceState);
        // Runs after the content view is set and the pages are set up.
        StatusBarUtil.setTranslucentForImageView(this, 0, null);

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The three layouts become the pages in the order given, and banner_on and banner_off are
        // passed as the two indicator images.
        contentLayout = (PageFrameLayout) findViewById(R.id.contentFrameLayout);
        // 设置pager数据，焦点指示器
        contentLayout.setUpViews(new int[] { R.layout.page_tab1, R.layout.page_tab2,
                R.layout.page_tab4 },R.mipmap.banner_on, R.mipmap.banner_off);
    }
}

/*
 * Gives the adapter library's load-more footer its layout and the ids of the three state views
 * inside it. The library shows one of these views, depending on whether loading is running, has
 * failed, or has reached the end.
 */
package com.obnovan.mouse.widget.recyclerView;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.obnovan.mouse.R;

/**
 * Load-more footer of the topic lists: spinner while loading, "tap to retry" on failure, a
 * no-more line at the end.
 */
public class CustomLoadMoreView extends LoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.view_custom_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading_view;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_load_fail_view;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_load_end_view;
    }
}

/*
 * Reuses the parent's three state view ids and changes only the footer layout, so that layout must
 * contain views with those ids.
 */
package com.obnovan.mouse.widget.recyclerView;

import com.obnovan.mouse.R;

/**
 * Load-more footer of the World room grid, spanning both columns; otherwise as the topic lists'.
 */
public class WorldLoadMoreView extends CustomLoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.view_world_load_more;
    }
}

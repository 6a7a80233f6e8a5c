/*
 * The caller builds the pages once and reuses them. The adapter only attaches and detaches them,
 * and each page view is itself the key the pager tracks.
 */
package com.obnovan.mouse.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.mouse.gift.GiftPageLayout;

import java.util.ArrayList;

/**
 * 礼物分页: one GiftPageLayout (8 gifts) per page of the gift dialog's ViewPager.
 */
public class GiftPagerAdapter extends PagerAdapter {

    private final ArrayList<GiftPageLayout> pages;

    public GiftPagerAdapter(ArrayList<GiftPageLayout> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so instantiateItem is never reached with it.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GiftPageLayout page = pages.get(position);
        // A View can have only one parent, so a page still held by a container is detached first;
        // otherwise addView would throw.
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

/*
 * Supplies a view pager with the fragments from a fixed list, taking each page's title and badge
 * count from the BaseFragment at that position.
 */
package com.obnovan.mouse.im.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obnovan.mouse.im.fragment.BaseFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<BaseFragment> tabs;

    @Override
    public Fragment getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    /**
     * The badge count that the tab's fragment reports from getBadgeCount.
     */
    public int getBadgeCount(int position) {
        return tabs.get(position).getBadgeCount();
    }

    /**
     * Passes a null fragment manager and leaves tabs unset, so the list-reading methods need the
     * public constructor.
     */
    protected TabPagerAdapter() {
        super(null);
    }

    public TabPagerAdapter(android.support.v4.app.FragmentManager fm, List<BaseFragment> tabs) {
        super(fm);
        this.tabs = tabs;
    }
}

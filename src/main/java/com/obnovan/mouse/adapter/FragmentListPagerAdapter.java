/*
 * Feeds a fixed list of GuideFragment pages to a ViewPager. The pager asks for a page by position
 * and receives the fragment at that same index.
 */
package com.obnovan.mouse.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obnovan.mouse.fragment.GuideFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {
    private List<GuideFragment> fragments = new ArrayList<>();


    public FragmentListPagerAdapter(FragmentManager fm, List<GuideFragment> fragments) {
        super(fm);
        // The caller's list replaces the empty default. getCount reads its size on each call, so
        // the list must not be null.
        this.fragments = fragments;
    }

    public GuideFragment getFragment(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }
}

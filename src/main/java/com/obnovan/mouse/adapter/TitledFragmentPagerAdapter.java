/*
 * Pages fragments in a ViewPager and gives each page a title taken from a parallel list of strings
 * through getPageTitle.
 */
package com.obnovan.mouse.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class TitledFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<?> fragments;
    private List<String> titles;

    public TitledFragmentPagerAdapter(FragmentManager fm, List<?> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is loosely typed, so each element must be a Fragment or this cast throws
        // ClassCastException.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With no titles list, every page gets an empty title. When a list is given, it needs an
        // entry for each page index.
        if (titles != null) {
            return titles.get(position);
        } else {
            return "";
        }
    }
}

/*
 * Base for the friend page's tabs: each gives a title and a badge count, and context() keeps
 * working after the tab is detached.
 */
package com.obnovan.mouse.im.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.obnovan.mouse.MouseApplication;

/**
 * A tab of the friend page: its title and the count its badge shows.
 */
public abstract class BaseFragment extends Fragment {

    public abstract CharSequence getTitle();

    /** The tab's badge count (0 hides it). */
    public abstract int getBadgeCount();

    /** The activity, or the application while the tab is not attached. */
    protected Context context() {
        // Lets badge counts and cleanup run while detached.
        return getActivity() != null ? getActivity() : MouseApplication.getAppContext();
    }
}

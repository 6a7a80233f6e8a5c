/*
 * Builds the three IM tab pages inside one ViewPager and registers as an IMManager observer; every
 * non-connection update and every resume rebuilds the tab strip so the counts shown are current.
 * The registration made in initView is undone in onDestroy.
 */
package com.obnovan.mouse.fragment;

import android.support.v4.view.ViewPager;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseFragment;
import com.obnovan.mouse.im.adapter.TabPagerAdapter;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.fragment.ChatListFragment;
import com.obnovan.mouse.im.fragment.FriendListFragment;
import com.obnovan.mouse.im.fragment.UserListFragment;
import com.obnovan.mouse.im.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The Friend tab: 消息 (chats), 好友 (requests, system messages, friends) and 找朋友 (users to
 * add), with unread counts on the tabs, kept current as IM updates arrive.
 */
public class FriendMainFragment extends BaseFragment implements Observer {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    public static FriendMainFragment newInstance() {
        return new FriendMainFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_friend_main;
    }

    @Override
    protected void initArguments() {
        // no arguments
    }

    @Override
    public void initView() {
        viewPager = (ViewPager) rootView.findViewById(R.id.friend_main_pager);
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.friend_main_tabs);
        // The full name is needed because these pages extend the IM package's BaseFragment, not
        // the one this class extends.
        List<com.obnovan.mouse.im.fragment.BaseFragment> tabs = new ArrayList<com.obnovan.mouse.im.fragment.BaseFragment>();
        tabs.add(new ChatListFragment());
        tabs.add(new FriendListFragment());
        tabs.add(new UserListFragment());
        // The limit counts pages on each side of the current one, so 3 keeps all three pages alive
        // and their lists are not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(tabs.size());
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), tabs));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        // java.util.Observable ignores an observer that is already added, so a second initView
        // does not register twice.
        IMManager.getInstance(getActivity()).addObserver(this);
    }

    /** Redraws the tabs with their current counts. */
    public void refreshBadges() {
        // Re-binding the ViewPager redraws the tab titles; the isAdded check covers a posted call
        // that runs after the fragment is detached.
        if (tabLayout != null && isAdded()) {
            tabLayout.setViewPager(viewPager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBadges();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Connection changes carry no counts and are ignored; post runs the redraw on the UI
        // thread whichever thread notified.
        if (data != IMManager.UpdateType.Connection && tabLayout != null) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshBadges();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getActivity is null once detached, and IMManager needs a context to be looked up, so the
        // removal is skipped then.
        if (getActivity() != null) {
            IMManager.getInstance(getActivity()).deleteObserver(this);
        }
    }
}

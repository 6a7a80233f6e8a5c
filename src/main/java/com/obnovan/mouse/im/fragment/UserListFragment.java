/*
 * Fills the 找朋友 tab with other users. Users are fetched from IMUserManager on every resume and
 * handed to UserListAdapter, which draws each row and its request button. The empty view shows
 * when the list comes back empty.
 */
package com.obnovan.mouse.im.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.adapter.UserListAdapter;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;

import java.util.List;

/**
 * 找朋友: the other users, each with a button to ask them as a friend.
 */
public class UserListFragment extends BaseFragment {

    private UserListAdapter adapter;
    private View emptyView;

    @Override
    public CharSequence getTitle() {
        return "找朋友";
    }

    @Override
    public int getBadgeCount() {
        // This tab never shows a badge.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_im_list, container, false);
        emptyView = root.findViewById(R.id.im_list_empty);
        ((TextView) emptyView).setText(R.string.im_no_users);
        adapter = new UserListAdapter(getActivity());
        ((ListView) root.findViewById(R.id.im_list)).setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so the list follows changes made on other screens.
        IMUserManager.getInstance(getActivity()).getUsers(new IMUserManager.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {
                // The callback may come back after the fragment is detached, or before the adapter
                // exists; both cases drop the result.
                if (adapter != null && getActivity() != null) {
                    adapter.setUsers(users);
                    emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}

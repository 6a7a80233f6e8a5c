/*
 * Shows the friend page's 好友 tab. A fixed header opens the friend requests and the system
 * messages, each with its own badge, and below it come the mutual friends; tapping one opens the
 * chat with them. refresh() runs on resume and on friend, request or bulletin updates from
 * IMManager. It reads the bulletin count at once and loads requests and friends through
 * IMUserManager callbacks. The request count is kept in pendingRequests so that getBadgeCount can
 * report it to the parent FriendMainFragment.
 */
package com.obnovan.mouse.im.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.fragment.FriendMainFragment;
import com.obnovan.mouse.im.activity.BulletinListActivity;
import com.obnovan.mouse.im.activity.ChatActivity;
import com.obnovan.mouse.im.activity.FriendRequestActivity;
import com.obnovan.mouse.im.controller.BulletinManager;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.Friend;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.view.BadgeView;
import com.obnovan.mouse.im.view.UserListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 好友: the entries to the friend requests and the system messages (with their counts), then the
 * signed-in user's friends; a friend opens the chat with them.
 */
public class FriendListFragment extends BaseFragment implements Observer {

    private ListView listView;
    private BadgeView requestBadge;
    private BadgeView bulletinBadge;
    /**
     * The last loaded request count, kept unchanged when a load fails. It is 0 until the first
     * load returns.
     */
    private int pendingRequests;
    /**
     * Replaced as a whole after each friend load.
     */
    private List<User> friends = new ArrayList<User>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header is not built here: addHeaderView adds it outside this adapter.
            UserListItem row = convertView != null ? (UserListItem) convertView : new UserListItem(getActivity());
            User user = friends.get(position);
            row.loadIcon(user.userPhotoUrl, R.mipmap.xiaohuashu_head);
            row.setName(user.nickname);
            row.setIdiograph(user.signature);
            return row;
        }
    };

    @Override
    public CharSequence getTitle() {
        return "好友";
    }

    /** Requests waiting plus unread system messages. */
    @Override
    public int getBadgeCount() {
        // For example, 2 waiting requests and 3 unread system messages give a badge of 5.
        return pendingRequests + new BulletinManager(context()).getUnreadCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_im_list, container, false);
        listView = (ListView) root.findViewById(R.id.im_list);
        // The header is always present, so the empty view is never shown.
        root.findViewById(R.id.im_list_empty).setVisibility(View.GONE);
        View header = inflater.inflate(R.layout.header_friend_list, listView, false);
        requestBadge = (BadgeView) header.findViewById(R.id.friend_list_request_badge);
        bulletinBadge = (BadgeView) header.findViewById(R.id.friend_list_bulletin_badge);
        header.findViewById(R.id.friend_list_requests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FriendRequestActivity.class));
            }
        });
        header.findViewById(R.id.friend_list_bulletins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BulletinListActivity.class));
            }
        });
        // The header is not selectable, and it shifts the list positions by one.
        listView.addHeaderView(header, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition allows for the header, so position 1 gives friends[0];
                // friends.get(position) would be off by one.
                User friend = (User) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // IMManager supplies the Chat for this friend's client id, passed to ChatActivity
                // as the extra chat.
                intent.putExtra("chat", IMManager.getInstance(getActivity()).chatWith(friend.clientId));
                startActivity(intent);
            }
        });
        IMManager.getInstance(getActivity()).addObserver(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        if (getActivity() == null) {
            return;
        }
        // Read at once from a new BulletinManager; the friend requests and friends load through
        // callbacks below.
        bulletinBadge.setBadgeCount(new BulletinManager(getActivity()).getUnreadCount());
        IMUserManager users = IMUserManager.getInstance(getActivity());
        users.getFriendRequests(new IMUserManager.FriendRequestCallback() {
            @Override
            public void onRequestsLoaded(List<IMUserManager.FriendRequest> requests) {
                pendingRequests = requests.size();
                requestBadge.setBadgeCount(pendingRequests);
                // The tab badge reads pendingRequests through getBadgeCount, so the parent is
                // asked to redraw it once the count changes.
                if (getParentFragment() instanceof FriendMainFragment) {
                    ((FriendMainFragment) getParentFragment()).refreshBadges();
                }
            }

            @Override
            public void onError(String reason) {
                // On error the badge keeps the last known count.
                requestBadge.setBadgeCount(pendingRequests);
            }
        });
        users.getFriends(new IMUserManager.FriendListCallback() {
            @Override
            public void onFriendsLoaded(List<Friend> loaded) {
                List<User> mutual = new ArrayList<User>();
                for (Friend friend : loaded) {
                    // The callback can arrive after detach, when getActivity() is null; context()
                    // then gives the application.
                    User user = IMUserManager.getInstance(getActivity() != null ? getActivity() : context())
                            .getUserByClientId(friend.targetClientId);
                    // One-way friends and users IMUserManager doesn't know are left out.
                    if (friend.isMutual && user != null) {
                        mutual.add(user);
                    }
                }
                friends = mutual;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Chat updates are ignored here. Posting moves refresh onto the UI thread.
        if (listView != null && (data == IMManager.UpdateType.FriendRequest || data == IMManager.UpdateType.Friend
                || data == IMManager.UpdateType.Bulletin)) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IMManager.getInstance(context()).deleteObserver(this);
    }
}

/*
 * Lists users, each row showing an avatar, a nickname and a button whose look depends on
 * friendship. setUsers copies the users and calls loadFriends, which fills mutualFriendMap from
 * IMUserManager's friend list and redraws the rows when the callback runs. Each row reads that
 * map. A mutual friend gets a grey "is friend" label with no click action. Anyone else gets an
 * "add" button that sends a friend request, and a successful request reloads the whole map so the
 * row redraws in its new state.
 */
package com.obnovan.mouse.im.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.photo.DpUtils;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.Friend;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.view.UserListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {
    private Context context;
    private List<User> users;
    /**
     * Keyed by a friend's targetClientId and matched against user.clientId; true means mutual, and
     * a missing key means the user is not in the friend list.
     */
    private Map<String, Boolean> mutualFriendMap;

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public UserListAdapter(Context context) {
        this.context = context;
        users = new ArrayList<User>();
        mutualFriendMap = new HashMap<String, Boolean>();
    }

    public void setUsers(List<User> users) {
        this.users.clear();
        this.users.addAll(users);
        // Rows are redrawn right away with the current map and again when the friend list callback
        // runs.
        loadFriends();
        notifyDataSetChanged();
    }

    private void loadFriends() {
        IMUserManager.getInstance(context).getFriends(new IMUserManager.FriendListCallback() {

            @Override
            public void onFriendsLoaded(List<Friend> friends) {
                // Cleared before refilling, so users gone from the friend list fall back to the
                // add button.
                mutualFriendMap.clear();
                for (Friend friend : friends) {
                    mutualFriendMap.put(friend.targetClientId, friend.isMutual);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public User getUser(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because this adapter only creates NewFriendListItem rows.
        NewFriendListItem userListItem = (NewFriendListItem) convertView;
        if (convertView == null) {
            userListItem = new NewFriendListItem(parent.getContext());
        }
        userListItem.setData(users.get(position));
        return userListItem;
    }

    public class NewFriendListItem extends UserListItem {
        private TextView addButton;

        public NewFriendListItem(Context context) {
            super(context);

            // The row is 56dp tall, and the 36dp button sits right-aligned and vertically centred
            // with a 16dp right margin.
            setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DpUtils.dp2px(context, 56)));
            addButton = new TextView(context);
            addButton.setGravity(Gravity.CENTER_VERTICAL);
            addButton.setPadding(DpUtils.dp2px(context, 24), 0, DpUtils.dp2px(context, 24), 0);
            RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, DpUtils.dp2px(context, 36));
            btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            btnLayout.rightMargin = DpUtils.dp2px(context, 16);

            addView(addButton, btnLayout);
        }

        public void setData(final User user) {
            loadIcon(user.userPhotoUrl, R.mipmap.xiaohuashu_head);
            setName(user.nickname);

            // All eight radii are 2dp, which gives four corners with equal x and y radius. The
            // rounded drawable is used only in the mutual state; the other states set a plain
            // colour.
            final float r = DpUtils.dp2px(context, 2);
            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
            // There are three cases: key true, key false and key absent. The false and absent
            // cases render the same add button.
            if (mutualFriendMap.containsKey(user.clientId)) {
                if (mutualFriendMap.get(user.clientId)) {
                    addButton.setTextColor(context.getResources().getColor(R.color.no9));
                    bgDrawable.setColor(getResources().getColor(R.color.color_grey_bg));
                    addButton.setBackgroundDrawable(bgDrawable);
                    addButton.setText(R.string.friend_request_status_isfriend);
                    // Clearing the listener matters because rows are reused: a recycled row that
                    // last showed an add button would otherwise keep a handler bound to its
                    // previous user.
                    addButton.setOnClickListener(null);
                } else {
                    addButton.setTextColor(context.getResources().getColor(R.color.no5));
                    addButton.setBackgroundColor(context.getResources().getColor(R.color.text_common_blue));
                    addButton.setText(R.string.friend_request_status_add);
                    addButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendFriendRequest(user);
                        }
                    });
                }
            } else {
                addButton.setTextColor(context.getResources().getColor(R.color.no5));
                addButton.setBackgroundColor(context.getResources().getColor(R.color.text_common_blue));
                addButton.setText(R.string.friend_request_status_add);
                addButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFriendRequest(user);
                    }
                });
            }
        }

        private void sendFriendRequest(User user) {
            IMUserManager.getInstance(context).addFriend(user, new IAnSocialCallback() {
                @Override
                public void onFailure(JSONObject resp) {

                }

                @Override
                public void onSuccess(JSONObject resp) {
                    // The whole friend map is reloaded rather than one entry patched, and the
                    // redraw comes from loadFriends' callback.
                    loadFriends();
                }
            });
        }
    }
}

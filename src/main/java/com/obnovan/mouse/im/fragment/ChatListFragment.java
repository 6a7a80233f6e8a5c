/*
 * Lists the signed-in user's chats, refreshed on resume and whenever IMManager notifies a Chat
 * update. The observer is added in onCreateView and removed in onDestroyView. refresh() replaces
 * chats from IMManager.getChats() and shows the empty view when there are none. Each ChatRow reads
 * the target user, the stored messages and the unread count at bind time. A tap passes the Chat
 * itself as the extra chat to ChatActivity.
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
import android.widget.RelativeLayout;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.ChatActivity;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.view.BadgeView;
import com.obnovan.mouse.im.view.UserListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 消息: the signed-in user's chats, latest first, each with its last message and unread count.
 */
public class ChatListFragment extends BaseFragment implements Observer {

    private ListView listView;
    private View emptyView;
    /**
     * Replaced as a whole by refresh(). The adapter reads this field on every call, so reassigning
     * it and notifying is enough.
     */
    private List<Chat> chats = new ArrayList<Chat>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Object getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The adapter only creates ChatRow views, so a recycled view can be cast back.
            ChatRow row = convertView != null ? (ChatRow) convertView : new ChatRow();
            row.bind(chats.get(position));
            return row;
        }
    };

    private class ChatRow extends UserListItem {
        private final BadgeView badge;

        ChatRow() {
            // Built from getActivity(), so rows are created only while the fragment is attached.
            super(getActivity());
            badge = new BadgeView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            // 16 dp converted to pixels; at density 2.0 this is 32 px.
            params.rightMargin = (int) (16 * getResources().getDisplayMetrics().density);
            addView(badge, params);
        }

        void bind(Chat chat) {
            IMManager manager = IMManager.getInstance(getActivity());
            // Null when the chat has no target client id or IMUserManager doesn't know the user;
            // the default head icon then shows.
            User target = chat.targetClientId == null ? null
                    : IMUserManager.getInstance(getActivity()).getUserByClientId(chat.targetClientId);
            loadIcon(target == null ? null : target.userPhotoUrl, R.mipmap.xiaohuashu_head);
            // Name fallback order: the user's nickname, then the topic id for a topic chat, then
            // the raw client id.
            setName(target != null ? target.nickname : chat.topic != null ? chat.topic.topicId : chat.targetClientId);
            List<Message> messages = manager.getStoredMessages(chat);
            // The last stored message is taken as the latest. An empty history shows a blank line.
            setIdiograph(messages.isEmpty() ? "" : preview(messages.get(messages.size() - 1)));
            badge.setBadgeCount(manager.getUnreadCount(chat));
        }
    }

    /** What the row says of a message. */
    static String preview(Message message) {
        // Image and voice messages show a fixed bracketed label instead of their text; any other
        // type shows its text, or nothing when that is null.
        if ("image".equals(message.type)) {
            return "[图片]";
        } else if ("record".equals(message.type)) {
            return "[语音]";
        }
        return message.message == null ? "" : message.message;
    }

    @Override
    public CharSequence getTitle() {
        return "消息";
    }

    @Override
    public int getBadgeCount() {
        // The unread total across all chats. context() lets this run while detached.
        return IMManager.getInstance(context()).getTotalUnreadCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_im_list, container, false);
        listView = (ListView) root.findViewById(R.id.im_list);
        emptyView = root.findViewById(R.id.im_list_empty);
        ((android.widget.TextView) emptyView).setText(R.string.im_no_chats);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("chat", chats.get(position));
                startActivity(intent);
            }
        });
        // Paired with deleteObserver in onDestroyView, so each view creation adds exactly one
        // registration.
        IMManager.getInstance(getActivity()).addObserver(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // A posted refresh can run after the fragment is detached; without this guard getChats
        // would get a null context.
        if (getActivity() == null) {
            return;
        }
        chats = IMManager.getInstance(getActivity()).getChats();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only chat updates matter here. listView is null before the view exists. Posting to the
        // list view runs refresh on the UI thread, whatever thread notified.
        if (data == IMManager.UpdateType.Chat && listView != null) {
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

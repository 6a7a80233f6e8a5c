/*
 * Backs a chat's message list: it holds the messages in order, looks up each sender in a
 * client-id-to-ChatUser map, and draws each row as a MessageListItem. loadMessages asks IMManager
 * for the chat's messages, replaces the list through setMessages, then records where each message
 * with status "sending" sits. addMessage records new outgoing messages the same way.
 * updateMessageStatus and markAsRead find a message only through that msgId-to-position map, so
 * ids not recorded there change nothing.
 */
package com.obnovan.mouse.im.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.ChatUser;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.im.view.MessageListItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends BaseAdapter {
    private Context context;
    private Chat chat;
    private String currentClientId;

    private List<Message> messages;
    private Map<String, ChatUser> chatUsers;
    /**
     * Maps msgId to the message's position in messages, only for messages whose status was
     * "sending" when added; setMessages clears it because positions from an old list no longer
     * match.
     */
    private Map<String, Integer> pendingMessageIndexes;
    private Handler handler;

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public MessageListAdapter(Context context, Chat chat) {
        this.context = context;
        this.chat = chat;
        currentClientId = IMManager.getInstance(context).getCurrentClientId();
        messages = new ArrayList<Message>();
        chatUsers = new HashMap<String, ChatUser>();
        pendingMessageIndexes = new HashMap<String, Integer>();
        handler = new Handler();
    }

    public void setChatUsers(Map<String, ChatUser> chatUsers) {
        this.chatUsers = chatUsers;
        notifyDataSetChanged();
    }

    public void setMessages(List<Message> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        // The indexes of the old list no longer hold; loadMessages tracks the new one's.
        pendingMessageIndexes.clear();
        notifyDataSetChanged();
    }

    public void loadMessages(final IMManager.MessageLoadCallback callback) {
        IMManager.getInstance(context).getMessages(chat, new IMManager.MessageLoadCallback() {
            @Override
            public void onMessagesLoaded(List<Message> messages) {
                setMessages(messages);
                // setMessages copied this list in the same order, so position i here is also
                // position i in the adapter's list.
                for (int i = 0; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    if (message.status != null && message.status.equals("sending")) {
                        pendingMessageIndexes.put(message.msgId, i);
                    }
                }
                if (callback != null) {
                    callback.onMessagesLoaded(messages);
                }
            }
        });
    }

    public int addMessage(Message message) {
        messages.add(message);
        notifyDataSetChanged();
        if ("sending".equals(message.status)) {
            // The position is the size after appending minus one, e.g. a third message lands at 2.
            pendingMessageIndexes.put(message.msgId, messages.size() - 1);
        }
        return messages.size() - 1;
    }

    public void updateMessageStatus(String messageId, String status) {
        Log.e("updateMessageStatus", "has?" + pendingMessageIndexes.containsKey(messageId) + "?");
        if (pendingMessageIndexes.containsKey(messageId)) {
            // The map entry is kept after the update, so later calls with the same id still reach
            // this message.
            messages.get(pendingMessageIndexes.get(messageId)).status = status;
            notifyDataSetChanged();
        }
    }

    public void markAsRead(String messageId) {
        if (pendingMessageIndexes.containsKey(messageId)) {
            // Only messages recorded as pending can be marked as read.
            messages.get(pendingMessageIndexes.get(messageId)).readACK = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public Message getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is reused as is; the cast holds because this adapter only creates
        // MessageListItem rows.
        MessageListItem messageListItem = (MessageListItem) convertView;
        if (convertView == null) {
            messageListItem = new MessageListItem(parent.getContext());
        }

        messageListItem.setDirection(messages.get(position).isMine(), chatUsers.get(messages.get(position).fromClient));
        try {
            // The first row has no predecessor, so bind gets 0 as the previous timestamp; every
            // other row gets the timestamp of the message just above it.
            if (position == 0) {
                messageListItem.bind(messages.get(position), 0);
            } else {
                messageListItem.bind(messages.get(position), messages.get(position - 1).timestamp);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return messageListItem;
    }
}

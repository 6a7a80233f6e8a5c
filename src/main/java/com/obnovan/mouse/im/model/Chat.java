/*
 * Stores a conversation row and keys it by kind: the desk group takes precedence over a group
 * topic, and a group topic over a 1:1 target. key() gives the string its messages are filed under.
 * getFromTable maps an in-memory Chat, often built from screen extras, to its single stored row,
 * inserting this very object when no row exists yet. The transient topic is carried over to
 * whichever object is returned.
 */
package com.obnovan.mouse.im.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

/**
 * A conversation of the signed-in client (ownerClientId): 1:1 with targetClientId (its IM topic
 * fetched on first use), a group topic, or the service desk (deskGroupId). Passed between screens
 * as a Serializable extra; getFromTable gives its stored row.
 */
@Table(name = "Chat")
public class Chat extends Model implements Serializable {
    @Column(name = "ownerClientId")
    public String ownerClientId;
    @Column(name = "targetClientId")
    public String targetClientId;
    @Column(name = "topicId")
    public String topicId;
    @Column(name = "deskGroupId")
    public String deskGroupId;
    @Column(name = "lastTime")
    public long lastTime;
    /** The group topic, for group chats; not stored. */
    public Topic topic;

    public Chat() {
        super();
    }

    /** What the chat's messages are filed under. */
    public String key() {
        if (deskGroupId != null) {
            return "desk:" + deskGroupId;
        }
        return topic != null ? "topic:" + topic.topicId : "client:" + targetClientId;
    }

    /** The stored row of this conversation, saved now if it had none (one caller at a time). */
    public Chat getFromTable() {
        // Locking on the class makes the lookup and the insert one step, so two concurrent callers
        // cannot both miss the row and save two copies of the same conversation.
        synchronized (Chat.class) {
            return fromTable();
        }
    }

    private Chat fromTable() {
        Chat chat;
        if (deskGroupId != null) {
            chat = new Select().from(Chat.class).where("ownerClientId = ? and deskGroupId = ?", ownerClientId, deskGroupId).executeSingle();
        } else if (topic != null) {
            // Requiring targetClientId to be null keeps a group row from matching a 1:1 row that
            // happens to carry the same topicId.
            chat = new Select().from(Chat.class).where("ownerClientId = ? and topicId = ? and targetClientId is null", ownerClientId, topic.topicId).executeSingle();
        } else {
            chat = new Select().from(Chat.class).where("ownerClientId = ? and targetClientId = ?", ownerClientId, targetClientId).executeSingle();
        }
        if (chat == null) {
            // Saving this object gives it a row id, so later calls and other screens find it.
            // topicId is copied first because topic is not a column, and without it the topic
            // query above would never match this row again.
            chat = this;
            if (topic != null) {
                topicId = topic.topicId;
            }
            chat.save();
        }
        // The found row was loaded without topic, so the caller's topic is attached for key() and
        // the group screens.
        chat.topic = topic;
        return chat;
    }
}

/*
 * Stores one chat message for the signed-in client; ChatView builds outgoing ones, setting only
 * type and message or content, and hands them to IMManager.
 */
package com.obnovan.mouse.im.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One chat message kept on the device for the signed-in client (ownerClientId): "text" (message),
 * "image" (content = thumbnail JPEG, fileURL = the uploaded picture), "record" (content = the
 * voice clip) or "notice". status is "sending", "sent" or "failed" for own messages; unread marks
 * received messages not yet seen.
 */
@Table(name = "Message")
public class Message extends Model {
    @Column(name = "msgId")
    public String msgId;
    @Column(name = "ownerClientId")
    public String ownerClientId;
    @Column(name = "chatKey")
    public String chatKey;
    @Column(name = "topicId")
    public String topicId;
    @Column(name = "type")
    public String type;
    @Column(name = "message")
    public String message;
    @Column(name = "content")
    public byte[] content;
    @Column(name = "fileURL")
    public String fileURL;
    @Column(name = "status")
    public String status;
    @Column(name = "readACK")
    public boolean readACK;
    @Column(name = "unread")
    public boolean unread;
    @Column(name = "fromClient")
    public String fromClient;
    @Column(name = "timestamp")
    public long timestamp;

    public Message() {
        super();
    }

    /**
     * A message whose fromClient is null counts as the user's own. Messages composed in ChatView
     * have no fromClient set, so they show as sent by the user even before any sender is filled
     * in.
     */
    public boolean isMine() {
        return fromClient == null || fromClient.equals(ownerClientId);
    }
}

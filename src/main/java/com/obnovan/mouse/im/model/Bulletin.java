/*
 * Stores one system message for the signed-in client; BulletinView lists these rows, showing
 * unread ones in bold, and divides timestamp by 1000 before formatting, so timestamp is kept in
 * milliseconds.
 */
package com.obnovan.mouse.im.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A system message (系统消息) the IM server sent to the signed-in client.
 */
@Table(name = "Bulletin")
public class Bulletin extends Model {
    @Column(name = "bulletinId")
    public String bulletinId;
    @Column(name = "ownerClientId")
    public String ownerClientId;
    @Column(name = "title")
    public String title;
    @Column(name = "content")
    public String content;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "isRead")
    public boolean isRead;

    public Bulletin() {
        super();
    }
}

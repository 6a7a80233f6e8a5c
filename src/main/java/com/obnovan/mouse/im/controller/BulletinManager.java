/*
 * Reads and updates the stored bulletins of whichever client IMManager reports as signed in;
 * IMManager writes the rows when a bulletin notice arrives. With nobody signed in, the list is
 * empty and the count is zero.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;

import com.activeandroid.query.Select;
import com.obnovan.mouse.im.model.Bulletin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The system messages (系统消息) the IM server sent to the signed-in client, kept on the device.
 */
public class BulletinManager {

    private final Context context;

    public BulletinManager(Context context) {
        this.context = context;
    }

    /**
     * Asked on every call, so a change of signed-in client is followed without making a new
     * manager.
     */
    private String owner() {
        return IMManager.getInstance(context).getCurrentClientId();
    }

    /** The newest first. */
    public List<Bulletin> getBulletins() {
        if (owner() == null) {
            return new ArrayList<Bulletin>();
        }
        List<Bulletin> bulletins = new Select().from(Bulletin.class).where("ownerClientId = ?", owner()).execute();
        Collections.sort(bulletins, new Comparator<Bulletin>() {
            @Override
            public int compare(Bulletin a, Bulletin b) {
                // Newer timestamps come first, so 300 sorts before 100. Equal timestamps return 0,
                // and the stable sort keeps them in query order.
                return a.timestamp == b.timestamp ? 0 : a.timestamp > b.timestamp ? -1 : 1;
            }
        });
        return bulletins;
    }

    public int getUnreadCount() {
        if (owner() == null) {
            return 0;
        }
        // Counted by loading the matching rows and taking their size.
        return new Select().from(Bulletin.class).where("ownerClientId = ? and isRead = 0", owner()).execute().size();
    }

    public void markAsRead(Bulletin bulletin) {
        // The row is saved only when it actually changes from unread to read.
        if (!bulletin.isRead) {
            bulletin.isRead = true;
            bulletin.save();
        }
    }

    public void delete(Bulletin bulletin) {
        bulletin.delete();
    }
}

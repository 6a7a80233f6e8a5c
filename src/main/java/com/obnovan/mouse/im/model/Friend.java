/*
 * Records a friendship request or a mutual friendship between two clients, one row per ordered
 * pair (userClientId, targetClientId).
 */
package com.obnovan.mouse.im.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * One side of a friendship: userClientId asked targetClientId (isMutual false) or both agreed.
 */
@Table(name = "Friend")
public class Friend extends Model {
    @Column(name = "userClientId")
    public String userClientId;
    @Column(name = "targetClientId")
    public String targetClientId;
    @Column(name = "isMutual")
    public boolean isMutual;

    public Friend() {
        super();
    }

    /** Saves into the row of the same pair, or as a new row. */
    public Friend update() {
        Friend friend = new Select().from(Friend.class)
                .where("userClientId = ? and targetClientId = ?", userClientId, targetClientId).executeSingle();
        if (friend == null) {
            friend = this;
        }
        friend.isMutual = isMutual;
        friend.save();
        return friend;
    }
}

/*
 * Holds one room number and an ordered list of RoomUsers.Users entries; setOrder keeps the given
 * list reference and getOrder returns that same list, null until set.
 */
package com.obnovan.mouse.bean;

import java.util.List;

/**
 * RoomMicOrder
 */
public class RoomMicOrder{
    private int room;
    private List<RoomUsers.Users> order;

    public void setRoom(int room) {
        this.room = room;
    }

    public int getRoom() {
        return room;
    }

    public List<RoomUsers.Users> getOrder() {
        return order;
    }

    public void setOrder(List<RoomUsers.Users> order) {
        this.order = order;
    }
}

/*
 * Holds the outcome of a bugle send for one room and user: an int result and a reason string. The
 * accessors store values unchecked; result codes are not defined in this class, and reason is null
 * until set.
 */
package com.obnovan.mouse.bean;

/**
 * SendBugleResult
 */
public class SendBugleResult{
    private int room;
    private int user;
    private int result;
    private String reason;

    public void setRoom(int room) {
        this.room = room;
    }

    public int getRoom() {
        return room;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public int getUser() {
        return user;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}

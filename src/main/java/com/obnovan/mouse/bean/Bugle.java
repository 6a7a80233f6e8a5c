/*
 * A read-only bugle message. It is Serializable so the whole object can be put in an intent or
 * Bundle.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;

/**
 * 喇叭 (EVENT_TYPE_ROOM_BUGLE): {room,text,time,user_name,user_image}. time is in seconds.
 */
public class Bugle implements Serializable {
    private int room;
    private String text;
    /**
     * Seconds; multiplying by 1000 gives the millisecond value that Date expects.
     */
    private long time;
    private String user_name;
    private String user_image;

    public int getRoom() {
        return room;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_image() {
        return user_image;
    }
}

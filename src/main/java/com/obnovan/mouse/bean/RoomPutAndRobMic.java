/*
 * Plain public fields, read directly from a mic event with no accessors.
 */
package com.obnovan.mouse.bean;

/**
 * A user put on, robbing or kicked from a mic of a room: {room,mic,user}.
 */
public class RoomPutAndRobMic {
    public int room;
    public int mic;
    public long user;
}

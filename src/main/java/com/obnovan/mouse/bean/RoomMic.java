/*
 * Holds a room's mic list as parsed from json; each Mic carries only its index and is
 * Serializable, so single entries can go into an Intent or Bundle.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Mics of a room: {room,mics:[{index}]}. index is the mic number CommunityRoom.setMicUser takes.
 */
public class RoomMic {
    private int room;
    private List<Mic> mics;

    public int getRoom() {
        return room;
    }

    public List<Mic> getMics() {
        return mics;
    }

    public static class Mic implements Serializable {
        private int index;

        public int getIndex() {
            return index;
        }
    }
}

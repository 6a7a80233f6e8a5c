/*
 * Holds a room's user list; the shared Users item mixes room fields, game fields and client-only
 * state, so any one json fills only some fields and the rest keep their zero, null or false
 * defaults.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Users of a room (EVENT_TYPE_ROOM_USER_LIST): {room,users:[Users]}. Users is also the item of the
 * mic order, the speaker list and the avoid-number game json.
 */
public class RoomUsers {
    private int room;
    private List<Users> users;

    public int getRoom() {
        return room;
    }

    public List<Users> getUsers() {
        return users;
    }

    /**
     * Serializable so a single entry or a list of them can be put into an Intent or Bundle; every
     * field, client state included, goes along.
     */
    public static class Users implements Serializable {
        // room fields
        private long user;
        private String name;
        private String face;
        private int rule;//权限 20-255
        private int mic;//所在麦位
        /**
         * micIndex is the only room field with a setter, so the client can renumber an entry after
         * parsing.
         */
        private int micIndex;
        private int nobility;
        private int time;//麦上已用时间(秒)
        // avoid-number game fields
        private long id;
        private String image;
        private int number;
        // client side: when this item was parsed (ms), whether on mic, whether its panel is open
        private long receiveTimestamp = System.currentTimeMillis();
        private boolean onMic;
        private boolean expanded;

        public long getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public String getFace() {
            return face;
        }

        public int getRule() {
            return rule;
        }

        public int getMic() {
            return mic;
        }

        public int getMicIndex() {
            return micIndex;
        }

        public void setMicIndex(int micIndex) {
            this.micIndex = micIndex;
        }

        public int getNobility() {
            return nobility;
        }

        public int getTime() {
            return time;
        }

        public long getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public int getNumber() {
            return number;
        }

        public long getReceiveTimestamp() {
            return receiveTimestamp;
        }

        public boolean isOnMic() {
            return onMic;
        }

        public void setOnMic(boolean onMic) {
            this.onMic = onMic;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }
}

/*
 * A read-only holder for a room's black list, where each entry says who was punished and how.
 */
package com.obnovan.mouse.bean;

import java.util.List;

/**
 * Black list of a room (EVENT_TYPE_ROOM_BLACK_USER): {room,users:[{user,name,kick_type,
 * kick_time}]}. kick_type 1 = muted, 2 = kicked out; kick_time is in seconds.
 */
public class BlackUsers {
    private int room;
    private List<Users> users;

    public int getRoom() {
        return room;
    }

    public List<Users> getUsers() {
        return users;
    }

    public static class Users {
        private long user;
        private String name;
        /**
         * Holds 1 or 2 as described above; the value is passed through unchanged.
         */
        private int kick_type;
        /**
         * Seconds, not milliseconds: multiply by 1000 for Java time, so 90 becomes 90000.
         */
        private long kick_time;

        public long getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public int getKick_type() {
            return kick_type;
        }

        public long getKick_time() {
            return kick_time;
        }
    }
}

/*
 * A read-only page of guests; page_index says which page this list is.
 */
package com.obnovan.mouse.bean;

import java.util.List;

/**
 * One page of room guests (EVENT_TYPE_ROOM_GUEST): {page_index,guest:[{user,name,date,level}]}.
 * level 10 = guest.
 */
public class RoomGuest {
    private int page_index;
    private List<Guest> guest;

    public int getPage_index() {
        return page_index;
    }

    public List<Guest> getGuest() {
        return guest;
    }

    public static class Guest {
        private long user;
        private String name;
        /**
         * Kept as the server's string and not parsed here.
         */
        private String date;
        /**
         * 10 marks a guest, as described above.
         */
        private int level;

        public long getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public String getDate() {
            return date;
        }

        public int getLevel() {
            return level;
        }
    }
}

/*
 * Parses the category tree one level deep and lets each child carry a RoomList once it arrives;
 * until then getRoomList returns null.
 */
package com.obnovan.mouse.bean;

import java.util.List;

/**
 * Hall categories (EVENT_TYPE_CATEGORY_LIST): {category:{child:[{id,name,image}]}}. A child's
 * roomList is not in the json; the client attaches the RoomList that arrives for its id.
 */
public class WordCategory {
    private Category category;

    public Category getCategory() {
        return category;
    }

    public static class Category {
        private List<Child> child;

        public List<Child> getChild() {
            return child;
        }
    }

    public static class Child {
        private int id;
        private String name;
        private String image;
        /**
         * Not filled by parsing; setRoomList replaces any earlier list, so the newest RoomList for
         * an id wins.
         */
        private RoomList roomList;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public RoomList getRoomList() {
            return roomList;
        }

        public void setRoomList(RoomList roomList) {
            this.roomList = roomList;
        }
    }
}

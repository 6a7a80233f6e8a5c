/*
 * The category list is read-only, while Rooms has setters for id, name and image so that room info
 * can be edited and written back. Only Rooms is Serializable, so a single room can travel as an
 * extra but the whole list cannot.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Rooms of one hall category (EVENT_TYPE_ROOM_LIST): {category,rooms:[{id,room,name,image,hot,
 * topic}]}. A Rooms is also the room info that CommunityRoom.get/setRoomInfo read and fill.
 */
public class RoomList {
    private int category;
    private List<Rooms> rooms;

    public int getCategory() {
        return category;
    }

    public List<Rooms> getRooms() {
        return rooms;
    }

    public static class Rooms implements Serializable {
        /**
         * id and room are two separate int fields. Both can be read, but only id can be set.
         */
        private int id;
        private int room;
        private String name;
        private String image;
        private int hot;
        private String topic;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getRoom() {
            return room;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getHot() {
            return hot;
        }

        public String getTopic() {
            return topic;
        }
    }
}

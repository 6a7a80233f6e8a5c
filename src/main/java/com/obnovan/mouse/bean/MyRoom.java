/*
 * One bean serves all four list endpoints. Read data only when result is 1.
 */
package com.obnovan.mouse.bean;

import java.util.List;

/**
 * Reply of /user/{owner|member|guest|favorite}/list (the user's rooms):
 * {result,data:[{room_id,room_name,room_image}]}; result 1 = ok. room_id is a numeric string.
 */
public class MyRoom {
    private int result;
    private List<Data> data;

    public int getResult() {
        return result;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        /**
         * A string, so parse it before comparing with int room ids; Integer.parseInt("1024") gives
         * 1024.
         */
        private String room_id;
        private String room_name;
        private String room_image;

        public String getRoom_id() {
            return room_id;
        }

        public String getRoom_name() {
            return room_name;
        }

        public String getRoom_image() {
            return room_image;
        }
    }
}

/*
 * The fields have only getters, so the reply is read and never changed here. Check result before
 * reading data.
 */
package com.obnovan.mouse.bean;

/**
 * Reply of /arrownock/login (IM account binding):
 * {result,data:{user_id,arrownock_user_id,arrownock_client_id}}; result 1 = ok.
 */
public class ArrowNockLogin {
    private int result;
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * All three ids are strings as sent, user_id included, so convert them before comparing
         * with numeric ids.
         */
        private String user_id;
        private String arrownock_user_id;
        private String arrownock_client_id;

        public String getUser_id() {
            return user_id;
        }

        public String getArrownock_user_id() {
            return arrownock_user_id;
        }

        public String getArrownock_client_id() {
            return arrownock_client_id;
        }
    }
}

/*
 * Holds a single EventBus payload that pairs an int game type with a String result, both stored as
 * given.
 */
package com.obnovan.mouse.capi.event;

public class RoomGameEvent {
    public static class RoomGameType {
        public int type;
        public String result;

        public RoomGameType(int type, String result) {

            this.type = type;
            this.result = result;
        }
    }
}

/*
 * Holds two EventBus payloads for the hall: one carries a RoomList, the other only the boolean
 * isSearchData.
 */
package com.obnovan.mouse.capi.event;

import com.obnovan.mouse.bean.RoomList;

public class HallEvent {
    public static class HallSearchData {
        public RoomList roomList;
        public HallSearchData(RoomList  roomList){
            this.roomList=roomList;
        }
    }
    public static class HallSearch {
        public boolean isSearchData;
        public HallSearch(boolean isSearchData){
            this.isSearchData=isSearchData;
        }
    }
}

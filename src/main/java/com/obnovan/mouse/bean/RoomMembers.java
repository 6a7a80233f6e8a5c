/*
 * Holds either a page of members or, through Member alone, the outcome of one management action.
 * result and reason matter only in the second case.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of room members (EVENT_TYPE_ROOM_MEMBER): {page_index,member:[Member]}. A Member alone
 * is also the answer of memberManager (EVENT_TYPE_ROOM_MEMBER_MANAGER): result 0 = failed, with
 * reason. level 10 = member, 1 = applying.
 */
public class RoomMembers {
    private int page_index;
    private List<Member> member;

    public int getPage_index() {
        return page_index;
    }

    public List<Member> getMember() {
        return member;
    }

    /**
     * Serializable so one member can be passed as an extra; RoomMembers itself is not
     * Serializable.
     */
    public static class Member implements Serializable {
        private long user;
        private String name;
        private String date;
        private int level;
        private int rule;
        /**
         * Set only in a memberManager answer: 0 means the action failed, and reason says why.
         */
        private int result;
        private String reason;
        /**
         * Starts false on every new object, so the open state must be copied over if a page is
         * replaced.
         */
        private boolean expanded;//client side: row panel open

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

        public int getRule() {
            return rule;
        }

        public int getResult() {
            return result;
        }

        public String getReason() {
            return reason;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }
}

/*
 * Holds a group topic with the client ids of its members, in the order they were added.
 */
package com.obnovan.mouse.im.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group topic of the IM server and its members.
 */
public class Topic implements Serializable {
    public String topicId;
    public String name;
    private final List<TopicMember> memberList = new ArrayList<TopicMember>();

    public Topic(String topicId, String name) {
        this.topicId = topicId;
        this.name = name;
    }

    /**
     * Duplicate client ids are not checked, so adding one twice lists it twice.
     */
    public void addMember(String clientId) {
        memberList.add(new TopicMember(clientId));
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<TopicMember> members() {
        return memberList;
    }
}

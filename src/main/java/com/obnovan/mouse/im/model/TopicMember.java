/*
 * Wraps the client id of one member of a Topic.
 */
package com.obnovan.mouse.im.model;

import java.io.Serializable;

/**
 * A client in a topic.
 */
public class TopicMember implements Serializable {
    public String clientId;

    public TopicMember(String clientId) {
        this.clientId = clientId;
    }
}

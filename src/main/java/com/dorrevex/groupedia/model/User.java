/*
 * Immutable holder of an author's identity. The constructor stores fields and getFields returns
 * that same map reference, so changes made through the getter show in this object.
 */
package com.dorrevex.groupedia.model;

import java.util.Map;

/** An article's author. nickname and fields are null when the server did not send them. */
public class User {
    private final String id;
    /**
     * A second identifier beside id; the class never relates the two.
     */
    private final String clientId;
    private final String nickname;
    private final String username;
    private final String avatar;
    private final Map<String, String> fields;

    public User(String id, String clientId, String nickname, String username, String avatar, Map<String, String> fields) {
        this.id = id;
        this.clientId = clientId;
        this.nickname = nickname;
        this.username = username;
        this.avatar = avatar;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}

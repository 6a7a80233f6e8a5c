/*
 * Holds the fixed details of one chat participant, set once in the constructor; only the user name
 * and icon URL can be read back, which is what the message rows use.
 */
package com.obnovan.mouse.im.model;

/**
 * A chat participant as the message rows show them (name and avatar); the rest names who they are.
 */
public class ChatUser {
    private final String clientId;
    private final String userName;
    private final String iconUrl;
    private final String nickname;
    private final String userId;

    public ChatUser(String clientId, String userName, String iconUrl, String nickname, String userId) {
        this.clientId = clientId;
        this.userName = userName;
        this.iconUrl = iconUrl;
        this.nickname = nickname;
        this.userId = userId;
    }

    public String getUsername() {
        return userName;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}

/*
 * Fills a comment from a social-server JSON object. Missing string keys become "" and missing
 * numbers become 0, per org.json's opt getters.
 */
package com.obnovan.mouse.im.model;

import org.json.JSONObject;

/**
 * A comment on a post; replyTo is the user it answers, or null for a plain comment.
 */
public class Comment {
    public String commentId;
    public String postId;
    public User owner;
    public User replyTo;
    public String content;
    public long createdAt;

    public Comment() {
    }

    public void parseJSON(JSONObject object) {
        commentId = object.optString("id");
        postId = object.optString("object_id");
        // A missing "user" object gives an empty User, so owner is never null after parseJSON;
        // replyTo, by contrast, stays null when "reply_user" is absent.
        owner = object.optJSONObject("user") != null ? new User(object.optJSONObject("user")) : new User();
        JSONObject reply = object.optJSONObject("reply_user");
        replyTo = reply != null ? new User(reply) : null;
        content = object.optString("content");
        createdAt = object.optLong("created_at");
    }
}

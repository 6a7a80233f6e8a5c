/*
 * Builds a wall post from the social server's JSON. Missing keys become "" or 0 through org.json's
 * opt getters, a missing "user" becomes an empty User, and the photo list is flattened into a
 * single comma-separated string.
 */
package com.obnovan.mouse.im.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A post on a circle's wall, as the social server sends it. photoUrls holds the image URLs
 * comma-separated, in the order they were posted.
 */
public class Post {
    public String postId;
    public String roomId;
    public User owner;
    public long createdAt;
    public String content;
    public int likeCount;
    public int commentCount;
    public String photoUrls;

    public Post(JSONObject object) {
        postId = object.optString("id");
        roomId = object.optString("circle_id");
        owner = object.optJSONObject("user") != null ? new User(object.optJSONObject("user")) : new User();
        createdAt = object.optLong("created_at");
        content = object.optString("content");
        likeCount = object.optInt("like_count");
        commentCount = object.optInt("comment_count");
        // The photos ["a.jpg","b.jpg"] become "a.jpg,b.jpg", with a comma only before the second
        // and later items. A missing or empty array leaves the builder empty, so photoUrls is null
        // rather than "".
        JSONArray photos = object.optJSONArray("photo_urls");
        StringBuilder urls = new StringBuilder();
        for (int i = 0; photos != null && i < photos.length(); i++) {
            urls.append(i > 0 ? "," : "").append(photos.optString(i));
        }
        photoUrls = urls.length() > 0 ? urls.toString() : null;
    }

    @Override
    public String toString() {
        return "Post{postId='" + postId + "', roomId='" + roomId + "', content='" + content
                + "', likeCount=" + likeCount + ", commentCount=" + commentCount
                + ", photoUrls='" + photoUrls + "'}";
    }
}

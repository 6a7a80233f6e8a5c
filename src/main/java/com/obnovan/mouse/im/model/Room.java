/*
 * Builds a circle from the social server's JSON, or empty through the no-argument constructor, and
 * serves as a row of a multi-type list whose tile size the list screen chooses through itemType.
 * Being Serializable, it can travel between screens as an extra.
 */
package com.obnovan.mouse.im.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A topic circle (圈子): a wall of posts on the social server, tied to an IM topic whose members
 * are the circle's users.
 */
public class Room implements MultiItemEntity, Serializable {
    public String roomId;
    public String name;
    public String description;
    public String photoUrl;
    public String topicId;
    /**
     * Never null: it starts empty and stays empty when "user_ids" is missing.
     */
    public List<String> usersIds = new ArrayList<String>();
    /** Set by the list screen: 1 big tile, 2 small tile. */
    public int itemType;

    public Room() {
    }

    public Room(JSONObject object) {
        roomId = object.optString("id");
        name = object.optString("name");
        description = object.optString("description");
        photoUrl = object.optString("photo_url");
        topicId = object.optString("topic_id");
        JSONArray users = object.optJSONArray("user_ids");
        // Members are added in array order; duplicates are not removed.
        for (int i = 0; users != null && i < users.length(); i++) {
            usersIds.add(users.optString(i));
        }
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}

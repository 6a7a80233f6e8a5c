package com.obnovan.mouse.im.controller;

import android.content.Context;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.Room;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The topic circles and their posts on the social server (cloud.dorrevex.com/v2, keyed by the
 * app key).
 */
public class PostController {

    public static final String SOCIAL_URL = "http://cloud.dorrevex.com/v2/";

    /** Circles seen by the last load, by id. */
    private static final Map<String, Room> rooms = new HashMap<String, Room>();

    private final Context context;
    private final String key;

    public interface RoomListCallback {
        void onSuccess(List<Room> rooms);

        void onError(String error);
    }

    public PostController(Context context) {
        this.context = context;
        this.key = context.getString(R.string.app_key);
    }

    public Room getRoom(String roomId) {
        return rooms.get(roomId);
    }

    /** Every circle, as the social server lists them. */
    public void loadRooms(final RoomListCallback callback) {
        OkHttpUtils.get().url(SOCIAL_URL + "circles/query.json")
                .addParams("key", key)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callback.onError(e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (!"ok".equals(object.getJSONObject("meta").optString("status"))) {
                                callback.onError(object.getJSONObject("meta").optString("message"));
                                return;
                            }
                            JSONArray array = object.getJSONObject("response").getJSONArray("circles");
                            List<Room> result = new ArrayList<Room>();
                            for (int i = 0; i < array.length(); i++) {
                                Room room = new Room(array.getJSONObject(i));
                                rooms.put(room.roomId, room);
                                result.add(room);
                            }
                            callback.onSuccess(result);
                        } catch (Exception e) {
                            callback.onError(e.getMessage());
                        }
                    }
                });
    }
}

/*
 * Shared steps for the IM tests, all static. signIn must come first in every test, because it
 * resets the engine, the session and the backend before signing in, which wipes anything an
 * earlier befriend or say set up. befriend and say act directly on ImServer as the other user and
 * then wait until the app sees the result.
 */
package com.obnovan.mouse.im;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.im.ImServer;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Steps the IM tests share: 小花鼠 (10001) signed in and bound to IM, and the other side's moves. */
final class ImTestSupport {

    private ImTestSupport() {
    }

    static String client(long appUserId) {
        return ImServer.clientOf(appUserId);
    }

    /** Fresh servers; signed in, bound through /arrownock/login and logged in to IM as the start screen does. */
    static User signIn() throws Exception {
        // Engine and session are reset before the backend is started and reset, and only then does
        // the app sign in with a phone number and password.
        EngineWorld.reset();
        MouseApplication.getInstance().resetSession();
        BackendServer.start();
        BackendServer.reset();
        AppHost.signIn("13800000001", "123456");
        // The bind request goes through getRealUrl with the signed-in handle, and the data object
        // of the reply supplies the ids copied into the User.
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.service.example/arrownock/login");
        User user = new User();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            user.userName = data.getString("user_id");
            user.userId = data.getString("arrownock_user_id");
            user.clientId = data.getString("arrownock_client_id");
            user.nickname = "小花鼠";
        }
        IMUserManager.getInstance(MouseApplication.getAppContext()).login(user, "");
        // The wait holds until IMManager reports a connection, so callers can send as soon as
        // signIn returns.
        AppHost.settleUntil(() -> IMManager.getInstance(MouseApplication.getAppContext()).isConnected(), 10000);
        return user;
    }

    /** other and 10001 become friends; the app loads its friends as the Friend tab does. */
    static void befriend(long other) throws Exception {
        ImServer.requestFriend(client(other), client(10001));
        // The other side asks and 10001 approves the first pending request, so this relies on no
        // other request to 10001 being pending.
        ImServer.approve(client(10001), ImServer.requestsTo(client(10001)).get(0).get("id").getAsString());
        IMUserManager users = IMUserManager.getInstance(MouseApplication.getAppContext());
        // The flag lets the callback record that getFriends has finished; the wait also requires
        // the new friend to be in the local user store.
        final boolean[] loaded = {false};
        users.getFriends(friends -> loaded[0] = true);
        AppHost.settleUntil(() -> loaded[0] && users.getUserByClientId(client(other)) != null, 10000);
    }

    /** other's device sends text to 10001. */
    static JsonObject say(long other, String text) throws Exception {
        // Text is encoded as UTF-8 and then Base64 with NO_WRAP before it is sent on the topic;
        // the server's message object is returned.
        String topic = ImServer.privateTopic(client(other), client(10001)).id;
        return ImServer.sendAs(client(other), topic, "text",
                Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), null, null);
    }
}

/*
 * Exercises the IM client's side calls against a reset BackendServer: blacklist add, list and
 * remove, topic message counts, topic removal, status updates between two connected clients,
 * signed push settings and device id reporting. Calls that answer through a single callback use
 * Answer. Calls that report through registered IAnIMCallback listeners are caught by Events, which
 * collects notices and callback data. setUp resets the server state and resolves the client ids
 * for users 10001 and 10002 before each test.
 */
package com.dorrevex.internals;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import com.dorrevex.Answer;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIMMessage;
import com.dorrevex.im.callback.AnIMRemoveTopicCallbackData;
import com.dorrevex.im.callback.AnIMStatusUpdateCallbackData;
import com.dorrevex.im.callback.IAnIMCallback;
import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.host.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImSideCallsTest {
    static final String KEY = "mouse_social_key";
    private Application app;
    private String me, other;

    /** What reaches a client's registered callbacks: notices (JSON with "type") and callback data. */
    static class Events implements IAnIMCallback {
        /**
         * A copy-on-write list lets await iterate over entries while callbacks may be adding to it
         * from another thread.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        <T> T await(Class<T> type, String notice) throws Exception {
            Object[] found = new Object[1];
            AppHost.settleUntil(() -> {
                for (Object o : got) {
                    if (type.isInstance(o) && (notice == null || notice.equals(((JSONObject) o).optString("type")))) {
                        found[0] = o;
                    }
                }
                return found[0] != null;
            }, 10000);
            got.remove(found[0]);
            return type.cast(found[0]);
        }

        public void receivedMessage(AnIMMessage message) { }
        public void messageSent(String msgId, long timestamp, ArrownockException e) { }
        public void receivedNotice(String type, JSONObject data) { got.add(data); }
        public void statusChanged(ConnectionState state, ArrownockException e) { }
        public void removeTopic(AnIMRemoveTopicCallbackData data) { got.add(data); }
        public void statusUpdate(AnIMStatusUpdateCallbackData data) { got.add(data); }
    }

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        me = ImServer.clientOf(10001);
        other = ImServer.clientOf(10002);
    }

    /**
     * Returns the same Answer, so a check can read value or error inline after waiting.
     */
    private static Answer await(Answer a) throws Exception {
        a.await();
        return a;
    }

    @Test
    public void blacklistAddListRemove() throws Exception {
        ArrownockIMClient im = new ArrownockIMClient(app, KEY);
        Answer a = new Answer();
        im.addBlacklist(me, null, other, a);
        assertNull(await(a).error);
        im.addBlacklist(me, null, other, a = new Answer());
        // The duplicate add is refused with code 409; removing an entry that is no longer there
        // gives 404 below.
        assertEquals(409, await(a).error.getErrorCode());
        im.getBlacklist(me, null, a = new Answer());
        assertEquals(asList(other), await(a).value);

        im.removeBlacklist(me, null, other, a = new Answer());
        assertEquals("ok", await(a).value);
        im.getBlacklist(me, null, a = new Answer());
        assertEquals(asList(), await(a).value);
        im.removeBlacklist(me, null, other, a = new Answer());
        assertEquals(404, await(a).error.getErrorCode());
    }

    @Test
    public void topicCountsAndRemoveTopic() throws Exception {
        String topic = ImServer.createTopic("聊天", asList(me, other)).id;
        String first = ImServer.sendAs(other, topic, "text", "YQ==", null, null).get("msg_id").getAsString();
        ImServer.sendAs(other, topic, "text", "Yg==", null, null);
        String last = ImServer.sendAs(me, topic, "text", "Yw==", null, null).get("msg_id").getAsString();
        ArrownockIMClient im = new ArrownockIMClient(app, KEY);
        Answer a = new Answer();
        // The result is the callback's two longs joined by Answer. Three messages were sent, two
        // of them by the other member, and only the call with no message id gives "3,3".
        im.getTopicCounts(me, topic, false, first, a);
        assertEquals("3,2", await(a).value);
        im.getTopicCounts(me, topic, true, last, a = new Answer());
        assertEquals("3,2", await(a).value);
        im.getTopicCounts(me, topic, false, null, a = new Answer());
        assertEquals("3,3", await(a).value);

        Events events = new Events();
        im.addCallback(events);
        im.removeTopic(me, topic);
        // Removal reports through the listener, not an Answer. The topic is then gone from the
        // server, so the second removal reports an exception with code 404 and a null topic id.
        assertEquals(topic, events.await(AnIMRemoveTopicCallbackData.class, null).getTopicId());
        assertNull(ImServer.topic(topic));
        im.removeTopic(me, topic);
        AnIMRemoveTopicCallbackData failed = events.await(AnIMRemoveTopicCallbackData.class, null);
        assertEquals(404, failed.getException().getErrorCode());
        assertNull(failed.getTopicId());
    }

    @Test
    public void statusUpdateReachesTheOtherMember() throws Exception {
        String topic = ImServer.createTopic("聊天", asList(me, other)).id;
        ArrownockIMClient mine = new ArrownockIMClient(app, KEY), theirs = new ArrownockIMClient(app, KEY);
        Events theirEvents = new Events(), myEvents = new Events();
        theirs.addCallback(theirEvents);
        mine.addCallback(myEvents);
        // Not connected: no server to send to.
        mine.updateStatus(me, topic);
        // The failure arrives as callback data carrying code 3101, not as a thrown exception.
        assertEquals(3101, myEvents.await(AnIMStatusUpdateCallbackData.class, null).getException().getErrorCode());

        // A fixed ANDROID_ID lets the device_id in the received notice be compared.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        theirs.connect(other);
        mine.connect(me);
        mine.updateStatus(me, topic);
        // The notice reaches the other client's listener, filtered by its "status_update" type
        // among anything else it received.
        JSONObject notice = theirEvents.await(JSONObject.class, "status_update");
        assertEquals(me, notice.getString("from"));
        assertEquals(topic, notice.getString("topic_id"));
        assertEquals("a1b2c3d4", notice.getString("device_id"));
        mine.disconnect();
        theirs.disconnect();
    }

    @Test
    public void signedPushSettingsAcceptedAndAWrongSignatureRefused() throws Exception {
        ArrownockIMClient im = new ArrownockIMClient(app, KEY);
        Answer a = new Answer();
        im.setPushNotificationSettings(1, me, false, null, a);
        assertNull(await(a).error);
        // Each setting is stored on the server under the call's first argument: 1 holds "false"
        // and 4 holds the topic ids joined by a comma.
        im.setPushNotificationSettings(4, me, false, asList("t1", "t2"), a = new Answer());
        assertNull(await(a).error);
        assertEquals("false", ImServer.pushSettings(me).get(1));
        assertEquals("t1,t2", ImServer.pushSettings(me).get(4));

        // The SDK signs with the key untrimmed but sends it trimmed: the signature no longer matches.
        new ArrownockIMClient(app, KEY + " ").setPushNotificationSettings(1, me, true, null, a = new Answer());
        assertEquals(2116, await(a).error.getErrorCode());
        assertEquals("invalid signature", a.error.getMessage());
        // The refused call leaves the earlier stored value unchanged.
        assertEquals("false", ImServer.pushSettings(me).get(1));
    }

    @Test
    public void deviceIdReported() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        new ArrownockIMClient(app, KEY).reportDeviceId(me);
        // reportDeviceId takes no callback, so the test polls the server for up to ten seconds.
        AppHost.settleUntil(() -> ImServer.deviceId(me) != null, 10000);
        assertEquals("a1b2c3d4", ImServer.deviceId(me));
    }
}

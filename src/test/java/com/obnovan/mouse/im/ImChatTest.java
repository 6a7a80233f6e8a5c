/*
 * Robolectric tests that drive ChatActivity through a one-to-one chat against the in-process IM
 * server: history, sending and receiving text, a send refused after unfriending, camera pictures,
 * voice clips, and a stranger's chat with bad captures. Each test starts with
 * ImTestSupport.signIn, which resets the servers and connects IM as 10001, so no state carries
 * over between tests. ImTestSupport.befriend and say then set up the other side. Results that
 * arrive asynchronously are awaited with AppHost.settleUntil and a 10000 limit before anything is
 * asserted. ImRulesTest also uses the static helpers open, list and message.
 */
package com.obnovan.mouse.im;

import static com.obnovan.mouse.im.ImTestSupport.client;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.ChatActivity;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.VoicePlayer;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImChatTest {

    /**
     * Passes the IMManager Chat for the other client under the "chat" extra, and setup() runs the
     * activity to the resumed state before it is returned.
     */
    static ChatActivity open(long other) {
        Intent intent = new Intent(MouseApplication.getAppContext(), ChatActivity.class);
        intent.putExtra("chat", IMManager.getInstance(MouseApplication.getAppContext()).chatWith(client(other)));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    static ListView list(Activity chat) {
        return (ListView) chat.findViewById(R.id.chat_list);
    }

    /**
     * Reads the i-th Message from the list adapter, so index 0 is the top row whether or not the
     * list has been laid out.
     */
    static Message message(Activity chat, int i) {
        return (Message) list(chat).getAdapter().getItem(i);
    }

    /**
     * Sends as a user would, filling the input and clicking send, so the activity's own send path
     * runs rather than a direct IMManager call.
     */
    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    /**
     * What actually reached the server on the private topic between other and 10001, checked apart
     * from what the list shows.
     */
    static List<JsonObject> serverMessages(long other) throws Exception {
        return ImServer.privateTopic(client(other), client(10001)).messages;
    }

    @Test
    public void chatWithAFriendShowsHistorySendsReceivesAndMarksRefusals() throws Exception {
        ImTestSupport.signIn();
        ImTestSupport.befriend(10002);
        ImTestSupport.say(10002, "在吗");
        ChatActivity chat = open(10002);
        // The other party is the friend.
        assertEquals("大橘猫", ((TextView) chat.findViewById(R.id.common_control_title_text)).getText());
        // The friend's earlier message arrives as history after the screen opens, so the test
        // waits for exactly one row.
        AppHost.settleUntil(() -> list(chat).getCount() == 1, 10000);
        assertEquals("在吗", message(chat, 0).message);
        assertFalse(message(chat, 0).isMine());

        type(chat, "你好");
        // The own message counts only once its status is "sent"; the server then holds two
        // messages, the greeting and this one, and the second has from set to 10001's client id.
        AppHost.settleUntil(() -> list(chat).getCount() == 2 && "sent".equals(message(chat, 1).status), 10000);
        assertEquals(2, serverMessages(10002).size());
        assertEquals(client(10001), serverMessages(10002).get(1).get("from").getAsString());

        ImTestSupport.say(10002, "晚上一起唱歌");
        AppHost.settleUntil(() -> list(chat).getCount() == 3, 10000);
        assertEquals("晚上一起唱歌", message(chat, 2).message);

        // No longer friends: the server refuses, the message is marked failed.
        ImServer.unfriend(client(10002), client(10001));
        type(chat, "还在吗");
        AppHost.settleUntil(() -> list(chat).getCount() == 4 && "failed".equals(message(chat, 3).status), 10000);
        // Still three on the server, so the refused message was never stored there, yet the list
        // keeps it as its fourth row.
        assertEquals(3, serverMessages(10002).size());
        // getView with no convertView builds the row fresh from the adapter, so the check reads
        // how the failed message is rendered.
        View row = list(chat).getAdapter().getView(3, null, list(chat));
        assertEquals(View.VISIBLE, row.findViewById(6).getVisibility());
    }

    @Test
    public void aPictureFromTheCameraIsUploadedAndSent() throws Exception {
        ImTestSupport.signIn();
        ImTestSupport.befriend(10002);
        ChatActivity chat = open(10002);
        // The picture button opens a chooser dialog; item 0 is the one that starts the camera, as
        // the next assertion on the action shows.
        chat.findViewById(R.id.chat_picture).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its photo to the temp file.
        File photo = ImageUtils.getTempPhotoFile(chat);
        // A 400x300 bitmap compressed as JPEG at quality 90 goes into the file
        // ImageUtils.getTempPhotoFile returns, which the activity reads when the camera returns.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data, so the photo has to come from the temp file and not from the
        // result Intent.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The server message must have fileType image and a customData url; only after that does
        // the list row become sent.
        AppHost.settleUntil(() -> serverMessages(10002).size() == 1, 10000);
        JsonObject sent = serverMessages(10002).get(0);
        assertEquals("image", sent.get("fileType").getAsString());
        assertTrue(sent.getAsJsonObject("customData").has("url"));
        AppHost.settleUntil(() -> list(chat).getCount() == 1 && "sent".equals(message(chat, 0).status), 10000);
        assertEquals("image", message(chat, 0).type);
    }

    @Test
    public void aVoiceMessageIsRecordedSentAndPlayed() throws Exception {
        ImTestSupport.signIn();
        ImTestSupport.befriend(10002);
        ChatActivity chat = open(10002);
        // Voice mode shows the record button that receives the touch events below.
        chat.findViewById(R.id.chat_voice_toggle).performClick();
        View record = chat.findViewById(R.id.chat_record);
        assertEquals(View.VISIBLE, record.getVisibility());

        // Too short: not sent.
        press(record, MotionEvent.ACTION_DOWN);
        // Down then up with no time in between gives the too-short toast and sends nothing.
        press(record, MotionEvent.ACTION_UP);
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());

        press(record, MotionEvent.ACTION_DOWN);
        // The clip is written to the cache file used while the button is held, so the message sent
        // must carry exactly these bytes.
        byte[] clip = "#!AMR\nvoice".getBytes();
        try (FileOutputStream out = new FileOutputStream(new File(chat.getCacheDir(), "im_voice_record.amr"))) {
            out.write(clip); // what the microphone recorded
        }
        // Advancing the main looper by two seconds makes this press long enough to pass the length
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        press(record, MotionEvent.ACTION_UP);
        AppHost.settleUntil(() -> serverMessages(10002).size() == 1 && list(chat).getCount() == 1, 10000);
        assertEquals("record", serverMessages(10002).get(0).get("fileType").getAsString());
        // The Message keeps the raw recorded bytes as content, compared byte for byte.
        assertArrayEquals(clip, message(chat, 0).content);

        // ShadowMediaPlayer needs media info for a data source before it can play it, so the
        // playback cache file is registered with a 2000 ms duration before the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(chat.getCacheDir(), "im_voice_play.amr").getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ViewGroup row = (ViewGroup) list(chat).getAdapter().getView(0, null, list(chat));
        // The first tap on this row view starts VoicePlayer and a second tap on the same view
        // stops it.
        row.findViewById(9).performClick();
        assertTrue(VoicePlayer.getInstance(chat).isPlaying());
        row.findViewById(9).performClick();
        assertFalse(VoicePlayer.getInstance(chat).isPlaying());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: bytes that are no image give no bitmap
    public void aStrangersChatOpensAndACancelledOrUnreadablePhotoSendsNothing() throws Exception {
        ImTestSupport.signIn();
        AppHost.forgetFileRoots();
        // 10003 is no friend, so not in the local user store.
        ChatActivity chat = open(10003);
        // A small valid JPEG, used both for the photo left behind by the cancelled capture and for
        // the final good capture.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera(chat, Activity.RESULT_CANCELED, jpeg.toByteArray()); // an earlier capture's photo is left
        // Under NATIVE graphics these bytes decode to no bitmap, so this capture must send
        // nothing.
        camera(chat, Activity.RESULT_OK, "no image".getBytes());
        camera(chat, Activity.RESULT_OK, null); // the camera wrote no file
        // This is the only valid capture, so exactly one message may appear; for this chat it ends
        // failed.
        camera(chat, Activity.RESULT_OK, jpeg.toByteArray());
        AppHost.settleUntil(() -> list(chat).getCount() == 1 && "failed".equals(message(chat, 0).status), 10000);
        // The sleep and final settle let late work from the earlier captures surface, so a count
        // of one also shows that they added no rows.
        Thread.sleep(300);
        AppHost.settle();
        assertEquals(1, list(chat).getCount());
    }

    /** The camera from the picture button: it leaves photo (null: no file) and returns result. */
    private static void camera(ChatActivity chat, int result, byte[] photo) throws Exception {
        // Opens the chooser, picks the camera item and takes the Intent it started, so that the
        // result can be returned to it.
        chat.findViewById(R.id.chat_picture).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        File file = ImageUtils.getTempPhotoFile(chat);
        // Deleting first makes the temp file hold exactly photo, or nothing when photo is null,
        // whatever earlier calls left there.
        file.delete();
        if (photo != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
        }
        // The result carries no data, as a camera that writes to a file would return it.
        shadowOf(chat).receiveResult(camera, result, null);
    }

    private static void press(View view, int action) {
        // Down time and event time are both now, at (10,10) with no meta state, and
        // dispatchTouchEvent delivers the event as a real touch would be.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }
}

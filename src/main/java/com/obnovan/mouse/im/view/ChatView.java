/*
 * Shows one conversation and its composer. setup binds the Chat, registers this view as an
 * IMManager observer, makes the chat active and loads the first page through MessageListAdapter.
 * Text, voice clips and, via the hosting activity, pictures leave through sendMessage to
 * IMManager.send; when IMManager reports a Chat update, update reloads the stored messages on the
 * UI thread. setup must run before the controls or setUserMap are used, and release when the
 * screen goes, to stop observing, clear the active chat and end recording and playback.
 */
package com.obnovan.mouse.im.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.adapter.MessageListAdapter;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.VoicePlayer;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.ChatUser;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A chat on screen: its messages (older pages on "查看更早的消息"), and the input: text, a picture
 * from the camera (request 0) or the gallery (request 1) for the activity to send, and a voice
 * message recorded while "按住 说话" is held. New messages and status changes show as IMManager
 * reports them.
 */
public class ChatView extends FrameLayout implements Observer {

    /** Shorter recordings are not sent. */
    static final long MIN_RECORD_MS = 1000;

    /**
     * The first five views come from R.layout.view_chat; recordingView is added on top as a
     * full-size overlay that is visible only while recording.
     */
    private ListView listView;
    private TextView earlierView;
    private EditText inputView;
    private TextView recordButton;
    private TextView voiceToggle;
    private RecordingView recordingView;

    /**
     * Created anew by each setup and null before it, so a second setup does not keep the previous
     * chat's messages.
     */
    private MessageListAdapter adapter;
    private Chat chat;
    private ChatUser sender;

    /**
     * recorder is non-null exactly while a recording runs, which is how stopRecording knows there
     * is anything to stop. recordStart is the uptime in milliseconds at start, used for the
     * MIN_RECORD_MS check.
     */
    private MediaRecorder recorder;
    private long recordStart;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the layout to this FrameLayout is what lets the findViewById calls below find
        // its children.
        LayoutInflater.from(context).inflate(R.layout.view_chat, this, true);
        listView = (ListView) findViewById(R.id.chat_list);
        earlierView = (TextView) findViewById(R.id.chat_load_earlier);
        inputView = (EditText) findViewById(R.id.chat_input);
        recordButton = (TextView) findViewById(R.id.chat_record);
        voiceToggle = (TextView) findViewById(R.id.chat_voice_toggle);
        recordingView = new RecordingView(context);
        recordingView.setVisibility(GONE);
        // Added after inflating so the FrameLayout draws the overlay above the chat and input.
        addView(recordingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        findViewById(R.id.chat_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(R.id.chat_picture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });
        voiceToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flips on the record button's visibility: if it is hidden now, the view
                // switches to voice, swapping the input for the button, and the toggle's label
                // names the mode to switch back to.
                boolean voice = recordButton.getVisibility() != VISIBLE;
                recordButton.setVisibility(voice ? VISIBLE : GONE);
                inputView.setVisibility(voice ? GONE : VISIBLE);
                voiceToggle.setText(voice ? R.string.im_chat_keyboard : R.string.im_chat_voice);
            }
        });
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts recording, lifting sends, and cancel (the gesture taken away)
                // discards. Returning true claims the whole gesture, so the UP or CANCEL event
                // always reaches this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording(false);
                }
                return true;
            }
        });
        earlierView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEarlier();
            }
        });
    }

    /** Shows the chat for sender (the signed-in user); its messages count as read while shown. */
    public void setup(ChatUser sender, Chat chat) {
        this.sender = sender;
        this.chat = chat;
        adapter = new MessageListAdapter(getContext(), chat);
        listView.setAdapter(adapter);
        IMManager manager = IMManager.getInstance(getContext());
        // Removing before adding keeps a single registration when setup runs again for another
        // chat.
        manager.deleteObserver(this);
        manager.addObserver(this);
        manager.setActiveChat(chat);
        adapter.loadMessages(new IMManager.MessageLoadCallback() {
            @Override
            public void onMessagesLoaded(List<Message> messages) {
                // The "earlier" link shows only when the first page came back full. Say PAGE_SIZE
                // is 20: 20 messages shows it, 7 hides it because there is no older history.
                earlierView.setVisibility(messages.size() >= IMManager.PAGE_SIZE ? VISIBLE : GONE);
                // Scrolls to the newest message at the bottom; max keeps the position at 0 for an
                // empty chat.
                listView.setSelection(Math.max(0, messages.size() - 1));
            }
        });
    }

    public void setUserMap(Map<String, ChatUser> userMap) {
        adapter.setChatUsers(userMap);
    }

    public void sendMessage(Message message) {
        IMManager.getInstance(getContext()).send(chat, message);
    }

    /** Stops listening, recording and playing; the chat no longer counts as on screen. */
    public void release() {
        IMManager manager = IMManager.getInstance(getContext());
        manager.deleteObserver(this);
        manager.setActiveChat(null);
        stopRecording(false);
        VoicePlayer.getInstance(getContext()).stop();
    }

    private void sendText() {
        // Surrounding spaces are trimmed, so whitespace-only input is ignored. The box is cleared
        // only after the message is handed to IMManager.
        String text = inputView.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        Message message = new Message();
        message.type = "text";
        message.message = text;
        sendMessage(message);
        inputView.setText("");
    }

    private void loadEarlier() {
        // The count before the load lets the callback tell how many older messages were added in
        // front. For example, with 20 shown and 35 returned, added is 15; selecting position 15
        // keeps the previously first message in view instead of jumping to the top.
        final int before = adapter.getCount();
        IMManager.getInstance(getContext()).loadEarlierMessages(chat, new IMManager.MessageLoadCallback() {
            @Override
            public void onMessagesLoaded(List<Message> messages) {
                adapter.setMessages(messages);
                int added = messages.size() - before;
                // A short page means the history has no more.
                earlierView.setVisibility(added >= IMManager.PAGE_SIZE ? VISIBLE : GONE);
                listView.setSelection(Math.max(0, added));
            }
        });
    }

    /** The activity gets the picture in onActivityResult: 0 camera (the temp photo file), 1 gallery. */
    private void pickPicture() {
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{getContext().getString(R.string.dialog_two_items_camera),
                        getContext().getString(R.string.dialog_two_items_gallery)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getContext must be an Activity here, since the result must come back to
                        // its onActivityResult.
                        Activity activity = (Activity) getContext();
                        if (which == 0) {
                            File file = ImageUtils.getTempPhotoFile(activity);
                            // The camera app writes into the temp photo file through this
                            // FileProvider authority and the write permission granted below, so
                            // the activity reads the picture from that file for request 0.
                            Uri uri = FileProvider.getUriForFile(activity, "com.obnovan.mouse.fileprovider", file);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.startActivityForResult(intent, 0);
                        } else {
                            // For request 1 the picked image comes back as the intent's data,
                            // which PhotoUtils.getPathFromIntent-style lookups turn into a path.
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, 1);
                        }
                    }
                }).show();
    }

    /** Where the clip being recorded goes. */
    File recordFile() {
        return new File(getContext().getCacheDir(), "im_voice_record.amr");
    }

    private void startRecording() {
        // Ends any unfinished recording without sending it and stops voice playback before the
        // microphone is opened.
        stopRecording(false);
        VoicePlayer.getInstance(getContext()).stop();
        File file = recordFile();
        // Deleting the old clip ensures that if this recording produces nothing, a previous clip
        // cannot be read and sent in its place.
        file.delete();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // The failed recorder is released and set to null, so a following stopRecording does
            // nothing and no recording UI is shown.
            recorder.release();
            recorder = null;
            Toast.makeText(getContext(), R.string.im_chat_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        recordStart = SystemClock.uptimeMillis();
        recordingView.setVisibility(VISIBLE);
        recordButton.setText(R.string.im_chat_release_to_send);
    }

    private void stopRecording(boolean send) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio came: nothing to send
            send = false;
        }
        // Released whether or not stop succeeded, and set to null so a second stopRecording, for
        // example from release, returns at once.
        recorder.release();
        recorder = null;
        recordingView.setVisibility(GONE);
        recordButton.setText(R.string.im_chat_hold_to_talk);
        if (!send) {
            return;
        }
        byte[] clip = readFile(recordFile());
        // Both a press that is too short and an empty or missing file end here with the same
        // toast. For example, a 600 ms hold is not sent even if the file has data.
        if (SystemClock.uptimeMillis() - recordStart < MIN_RECORD_MS || clip == null || clip.length == 0) {
            Toast.makeText(getContext(), R.string.im_chat_record_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        Message message = new Message();
        message.type = "record";
        // content carries the raw AMR_NB file bytes; no text is set for a voice message.
        message.content = clip;
        sendMessage(message);
    }

    /**
     * Returns null when the file is missing or cannot be read. The loop repeats because a single
     * read may return fewer bytes than asked.
     */
    private static byte[] readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        } catch (IOException e) {
            return null;
        }
        return data;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Chat updates refresh the list; every other notification is ignored.
        if (data != IMManager.UpdateType.Chat) {
            return;
        }
        // The refresh is posted to this view's UI thread, whichever thread IMManager notified on,
        // since the list and adapter may only be touched there.
        post(new Runnable() {
            @Override
            public void run() {
                // Notifications that arrive before setup has bound a chat are ignored.
                if (chat == null) {
                    return;
                }
                IMManager manager = IMManager.getInstance(getContext());
                // Whether the list was at its end is checked before the messages are replaced. For
                // example, with 30 rows and row 29 visible, the list follows a new message; if the
                // user had scrolled up to row 10, their position is kept.
                boolean atEnd = listView.getLastVisiblePosition() >= adapter.getCount() - 1;
                adapter.setMessages(manager.getStoredMessages(chat));
                if (atEnd) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }
}

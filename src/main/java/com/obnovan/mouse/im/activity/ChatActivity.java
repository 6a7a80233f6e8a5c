/*
 * Shows one conversation, described by a serialized Chat in the launching intent, and sends photos
 * into it. loadChat runs from onCreate and again from onNewIntent. It makes the local user the
 * sender, builds a map from clientId to ChatUser for the direct target or for each topic member
 * found in IMUserManager, and passes both to ChatView. Camera and gallery results go to sendImage.
 * It reads the file, makes a JPEG thumbnail, uploads the original bytes through SocialUploader,
 * and sends an image message only after the upload returns a URL. The activity registers with
 * IMManager as an observer in onCreate and unregisters in onDestroy, where ChatView is also
 * released.
 */
package com.obnovan.mouse.im.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.SocialUploader;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.ChatUser;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.im.model.TopicMember;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.view.ChatView;
import com.obnovan.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements Observer {

  private final String tag = "ChatActivity";
  private ChatView chatView;
  /**
   * Replaced only when loadChat finds a "chat" extra, so an intent without one leaves the previous
   * conversation in place.
   */
  private Chat chat;
  private MouseApplication app;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_chat);
    setCommenStatusBar();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // Paired with deleteObserver in onDestroy; without that call the manager would keep a
    // reference to this finished activity.
    IMManager.getInstance(this).addObserver(this);
    app = (MouseApplication) getApplicationContext();
    initView(savedInstanceState);
    loadChat();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must come before loadChat, because loadChat reads getIntent() and would otherwise
    // see the extras the activity was first started with.
    setIntent(intent);
    loadChat();
  }

  @Override
  public void initView(Bundle savedInstanceState) {
    setFinish();
    chatView = (ChatView) findViewById(R.id.chatView);
  }

  private void loadChat() {
    if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("chat")) {
      chat = (Chat) getIntent().getExtras().getSerializable("chat");
      User user = IMUserManager.getInstance(this).getCurrentUser();
      // The local user becomes the sender, built from the same five fields as every other ChatUser
      // in this method.
      ChatUser sender = new ChatUser(user.clientId, user.userName, user.userPhotoUrl, user.nickname, user.userId);
      chatView.setup(sender, chat.getFromTable());

      Map<String, ChatUser> userMap = new HashMap<String, ChatUser>();
      // A null topic means a one-to-one chat, so only the target is mapped; otherwise each member
      // is mapped. Users missing from the local store are skipped, so the map can be empty, and a
      // repeated clientId overwrites its earlier entry.
      if (chat.topic == null) {
        User targetUser = IMUserManager.getInstance(this).getUserByClientId(chat.targetClientId);
        if (targetUser != null) {
          userMap.put(targetUser.clientId, new ChatUser(targetUser.clientId, targetUser.userName, targetUser.userPhotoUrl, targetUser.nickname, targetUser.userId));
        }
      } else {
        for (TopicMember member : chat.topic.members()) {
          User targetUser = IMUserManager.getInstance(this).getUserByClientId(member.clientId);
          if (targetUser != null) {
            userMap.put(targetUser.clientId, new ChatUser(targetUser.clientId, targetUser.userName, targetUser.userPhotoUrl, targetUser.nickname, targetUser.userId));
          }
        }
      }
      chatView.setUserMap(userMap);
      if (chat.targetClientId != null) {
        // A target not in the local store leaves the title as it is.
        User target = IMUserManager.getInstance(this).getUserByClientId(chat.targetClientId);
        if (target != null) {
          setTopBarTitle(target.nickname);
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // This runs before the result code is checked, so the restore happens even when the camera or
    // picker is cancelled.
    IMManager.getInstance(this).restoreState(IMManager.getInstance(this).getCurrentState());
    // A cancelled camera or picker sends nothing.
    if (resultCode != RESULT_OK) {
      return;
    }

    // Request 1 resolves a file path from the returned intent, and request 0 reads the fixed temp
    // photo file; any other request code sends nothing.
    if (requestCode == 1) {
      String path = ImageUtils.getImagePath(this, data);
      if (path != null) {
        sendImage(path);
      }
    } else if (requestCode == 0) {
      String path = ImageUtils.getTempPhotoFile(this).getPath();
      if (path != null) {
        sendImage(path);
      }
    }
  }

  private void sendImage(String path) {
    final File file = new File(path);
    // The buffer is sized from the file length cast to int and filled with a single read call; an
    // exception is printed and ends the send.
    final byte[] imageBytes = new byte[(int) file.length()];

    try {
      BufferedInputStream bif = new BufferedInputStream(new FileInputStream(file));
      bif.read(imageBytes, 0, imageBytes.length);
      bif.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }

    // Scale to a thumbnail whose longer side is 100px, keeping the aspect ratio; a file that is no
    // image sends nothing.
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    if (bitmap == null) {
      return;
    }
    double newWidth;
    double newHeight;
    // The longer side becomes 100px. For 400x300, width is 100 and height is 300 * (100 / 400) =
    // 75. For 300x400 the result is 75x100. A square goes to the else branch and becomes 100x100,
    // and the int casts truncate, so 333x1000 gives 33x100.
    if (bitmap.getWidth() > bitmap.getHeight()) {
      newWidth = 100d;
      newHeight = bitmap.getHeight() * (newWidth / bitmap.getWidth());
    } else {
      newHeight = 100d;
      newWidth = bitmap.getWidth() * (newHeight / bitmap.getHeight());
    }
    bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The thumbnail is JPEG at quality 80, and these bytes become the message content.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
    final byte[] bytes = stream.toByteArray();

    // The full bytes read from the file are uploaded, not the thumbnail. A failure is only logged
    // and sends no message.
    SocialUploader.createPhoto(this, IMUserManager.getInstance(this).getCurrentUser().userId, imageBytes, new IAnSocialCallback() {
      @Override
      public void onFailure(JSONObject data) {
        Log.e("createPhoto.onFailure", data.toString());
      }

      @Override
      public void onSuccess(JSONObject data) {
        Log.e("createPhoto.onSuccess", data.toString());
        try {
          // The reply must contain response.photo.url; a missing key throws JSONException, which
          // is printed, and no message is sent.
          JSONObject photo = data.getJSONObject("response").getJSONObject("photo");
          String fileURL = photo.getString("url");
          Message msg = new Message();
          msg.type = "image";
          msg.content = bytes;
          msg.fileURL = fileURL;

          chatView.sendMessage(msg);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void update(Observable observable, final Object data) {
    if (data instanceof IMManager.UpdateType && data.equals(IMManager.UpdateType.Topic)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
        }
      });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Guarded because the field is only set once initView has run.
    if (chatView != null) {
      chatView.release();
    }
    IMManager.getInstance(this).deleteObserver(this);
  }
}

/*
 * A chat message row built entirely in code: a centred time label on top, a 40dp avatar on each
 * side, and between them a horizontal container holding the message bubble and an alert icon. The
 * row is set up in two steps. setDirection places the bubble beside the sender's avatar, styles it
 * and loads the avatar. bind then fills in the time label and the content, which is text, an
 * image, or a voice clip, and shows the alert when the message failed. Because bind reads the
 * isMine flag that setDirection stores, setDirection should run before bind.
 */
package com.obnovan.mouse.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.VoicePlayer;
import com.obnovan.mouse.im.model.ChatUser;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.photo.DpUtils;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MessageListItem extends RelativeLayout {

  private static String TAG = "MessageListItem";

  /**
   * Written by setDirection and read only by bind's record branch to choose the sent or received
   * voice icon, so it holds whatever direction was set last.
   */
  private boolean isMine = false;
  private RelativeLayout bubble;
  private LinearLayout bubbleContainer;
  private TextView nameView;
  private TextView contentText;
  private ImageView contentImage;
  private ImageView avatarLeft;
  private ImageView avatarRight;
  private TextView timeView;
  private ImageView statusIcon;
  private View divider;
  private Context context;

  public MessageListItem(Context context) {
    super(context);

    this.context = context;

    // The screen width is captured once here and used only to cap the text bubble at 60% of it.
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int screenWidth = dm.widthPixels;

    // AbsListView.LayoutParams is the params type a ListView or GridView expects for its item
    // views, so this row can be returned as a list item.
    setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    timeView = new TextView(context);
    // Ids 1 to 9 are assigned by hand so the RelativeLayout rules (BELOW, LEFT_OF, RIGHT_OF) can
    // refer to sibling views; they only need to differ within the same parent.
    timeView.setId(1);
    timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    timeView.setTextColor(context.getResources().getColor(R.color.no9));
    LayoutParams timeViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    timeViewParams.addRule(CENTER_HORIZONTAL);
    // These two margins are raw pixels, unlike the dp-converted sizes used elsewhere in the row.
    timeViewParams.topMargin = 5;
    timeViewParams.bottomMargin =10;
    this.addView(timeView, timeViewParams);

    avatarLeft = new ImageView(context);
    avatarLeft.setId(2);
    // Both avatars sit just below the time label; setDirection makes only one of them visible and
    // anchors the bubble container next to it.
    LayoutParams avatarParams = new LayoutParams(DpUtils.dpToPx(context, 40), DpUtils.dpToPx(context, 40));
    avatarParams.addRule(ALIGN_PARENT_LEFT);
    avatarParams.addRule(BELOW, timeView.getId());
    avatarParams.leftMargin = DpUtils.dpToPx(context, 16);
    this.addView(avatarLeft, avatarParams);

    avatarRight = new ImageView(context);
    avatarRight.setId(3);
    LayoutParams avatarParamsRight = new LayoutParams(DpUtils.dpToPx(context, 40), DpUtils.dpToPx(context, 40));
    avatarParamsRight.addRule(ALIGN_PARENT_RIGHT);
    avatarParamsRight.addRule(BELOW, timeView.getId());
    avatarParamsRight.rightMargin = DpUtils.dpToPx(context, 16);
    this.addView(avatarRight, avatarParamsRight);

    bubbleContainer = new LinearLayout(context);
    bubbleContainer.setId(4);
    bubbleContainer.setGravity(Gravity.CENTER_VERTICAL);
    bubbleContainer.setOrientation(LinearLayout.HORIZONTAL);
    // Added without layout params on purpose: setDirection replaces them with BELOW and
    // LEFT_OF/RIGHT_OF rules that depend on who sent the message.
    this.addView(bubbleContainer);

    divider = new View(context);
    divider.setId(5);
    // An 8dp empty view below the bubble container that leaves a gap before the next row.
    LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, DpUtils.dpToPx(context, 8));
    dividerParams.addRule(BELOW, bubbleContainer.getId());
    this.addView(divider, dividerParams);


    bubble = new RelativeLayout(context);
    bubbleContainer.addView(bubble);

    statusIcon = new ImageView(context);
    statusIcon.setImageResource(R.mipmap.im_bu_alert);
    statusIcon.setId(6);

    // Placed after the bubble in the horizontal container, so the alert appears to the right of
    // the bubble; bind hides it unless the status is "failed".
    LinearLayout.LayoutParams alertParams = new LinearLayout.LayoutParams(DpUtils.dpToPx(context, 30), DpUtils.dpToPx(context, 36));
    bubbleContainer.addView(statusIcon, alertParams);




    nameView = new TextView(context);
    // The sender name is set in setDirection, but both of its branches set this view to GONE.
    nameView.setGravity(Gravity.START);
    nameView.setPadding(0,0,0,0);
    nameView.setId(7);
    nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    nameView.setTextColor(context.getResources().getColor(R.color.no10));
    LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    nameParams.addRule(ALIGN_PARENT_TOP);
    nameParams.addRule(ALIGN_PARENT_LEFT);
    bubble.addView(nameView, nameParams);

    contentText = new TextView(context);
    // For example, on a 1080px-wide screen, text wraps at 648px.
    contentText.setMaxWidth((int) (screenWidth * 0.6f));
    contentText.setPadding(0,0,0,0);
    contentText.setId(8);
    contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

    LayoutParams contentTextParams;
    contentTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    contentTextParams.addRule(CENTER_VERTICAL);
    contentTextParams.topMargin = DpUtils.dpToPx(context, 4);

    bubble.addView(contentText, contentTextParams);

    contentImage = new ImageView(context);
    contentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    contentImage.setId(9);
    // Added with default params; the image and record branches of bind replace them with a fixed
    // size placed below nameView.
    bubble.addView(contentImage);


  }

  /**
   * The 5-minute check uses lastMessageTime, the previous message's timestamp, so a time label
   * only appears above a message that follows a gap. Passing 0 shows the label for any positive
   * timestamp.
   */
  public void bind(final Message message, long lastMessageTime) throws ParseException {

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(message.timestamp);

    String timeDesc;

    // Hours 0 to 11 get the morning string and 12 to 23 the afternoon string, which is then
    // followed by the 12-hour clock time.
    if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
      timeDesc = getContext().getString(R.string.morning);
    } else {
      timeDesc = getContext().getString(R.string.afternoon);
    }

    // "hh" is the 12-hour field, so 14:30 becomes the afternoon string followed by "02:30".
    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
    timeDesc += sdf.format(calendar.getTime());

    // The gap must be strictly greater than 300000 ms. Messages at 10:00:00 and 10:05:00 share one
    // label, while 10:05:01 gets its own.
    if (message.timestamp - lastMessageTime > 5 * 60 * 1000) {
      timeView.setVisibility(View.VISIBLE);

      // A message from the current year shows just the time if it is today, the "yesterday" prefix
      // if it was yesterday, and the month and day otherwise. Older messages show the full date
      // before the time.
      if (DateUtils.isSameYear(message.timestamp)) {
        if (DateUtils.isToday(message.timestamp)) {
          timeView.setText(timeDesc);//today 10:30
        } else if (DateUtils.isYesterday(DateUtils.formatDate(message.timestamp))) {
          timeView.setText("昨天  " + timeDesc);//yesterday 10:30
        } else {
          timeView.setText(DateUtils.formatChineseMonthDay(message.timestamp) + "  " + timeDesc);//month day
        }
      } else {
        timeView.setText(DateUtils.formatChineseDate(message.timestamp) + "  " + timeDesc);//date time
      }
    } else {
      timeView.setVisibility(View.GONE);
    }

    // All three optional views are hidden before the type is checked, so content from an earlier
    // bind of this same item does not stay visible.
    contentText.setVisibility(View.GONE);
    contentImage.setVisibility(View.GONE);
    statusIcon.setVisibility(View.GONE);

    if (message.type.equals("text")) {
      contentText.setVisibility(View.VISIBLE);
      contentText.setText(message.message);

    } else if (message.type.equals("image")) {
      contentImage.setVisibility(View.VISIBLE);

      // The bitmap is decoded from the message bytes every time the row is bound.
      Bitmap resizedBitmap = BitmapFactory.decodeByteArray(message.content, 0, message.content.length);

      Log.e(resizedBitmap.getWidth() + "?", resizedBitmap.getHeight() + "?");

      int width;
      int height;

      // The longer side is fixed at 100dp and the other side keeps the aspect ratio. At density 2
      // (200px), an 800x400 bitmap becomes 200x100, and 300x600 becomes 100x200. Integer division
      // truncates the shorter side.
      if (resizedBitmap.getWidth() > resizedBitmap.getHeight()) {
        width = DpUtils.dpToPx(context, 100);
        height = resizedBitmap.getHeight() * DpUtils.dpToPx(context, 100) / resizedBitmap.getWidth();
      } else {
        height = DpUtils.dpToPx(context, 100);
        width = resizedBitmap.getWidth() * DpUtils.dpToPx(context, 100) / resizedBitmap.getHeight();
      }

      LayoutParams params = new LayoutParams(width, height);
      params.addRule(RelativeLayout.BELOW, nameView.getId());

      contentImage.setLayoutParams(params);
      contentImage.setImageBitmap(resizedBitmap);

      contentImage.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Toast.makeText(context, "to PictureActivity", Toast.LENGTH_SHORT).show();
        }
      });

    } else if (message.type.equals("record")) {
      contentImage.setVisibility(View.VISIBLE);

      // Voice clips use a fixed 90x25dp image below the name, whatever the clip's length.
      LayoutParams params = new LayoutParams(DpUtils.dpToPx(context, 90), DpUtils.dpToPx(context, 25));
      params.addRule(RelativeLayout.BELOW, nameView.getId());
      contentImage.setLayoutParams(params);

      if (isMine){
        contentImage.setImageResource(R.mipmap.im_voice_deliver);
      } else {
        contentImage.setImageResource(R.mipmap.im_voice_receive);
      }

      // The click passes the message's raw bytes to the VoicePlayer instance returned for the
      // clicked view's context.
      contentImage.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          VoicePlayer voicePlayer = VoicePlayer.getInstance(v.getContext());
          voicePlayer.play(message.content);
        }
      });

    } else if (message.type.equals("notice")) {
    }

    // Only "failed" makes the alert visible; for any other or null status, it stays hidden from
    // the reset above.
    if (message.status != null) {
      if (message.status.equals("failed")) {
        statusIcon.setVisibility(View.VISIBLE);
      } else if (message.status.equals("sending")) {
      }
    }
  }

  /**
   * Rebuilds the bubble container's params each call, so a reused row can switch sides. The
   * background and padding follow the side, and the avatar comes from the current user (isMine) or
   * from chatUser.
   */
  public void setDirection(boolean isMine, ChatUser chatUser) {
    this.isMine = isMine;
    if (isMine) {
      // Own messages align right: the container goes below the time label and to the left of the
      // right avatar, with an 8dp gap.
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(BELOW, timeView.getId());
      params.addRule(RelativeLayout.LEFT_OF, avatarRight.getId());
      params.rightMargin = DpUtils.dpToPx(context, 8);
      bubbleContainer.setLayoutParams(params);
      bubble.setBackgroundResource(R.drawable.im_bubble_right);
      // The padding is 16dp on the right and 10dp on the left, giving extra room on the side where
      // the right-hand bubble drawable points.
      bubble.setPadding(DpUtils.dpToPx(context, 10), DpUtils.dpToPx(context, 5), DpUtils.dpToPx(context, 16), DpUtils.dpToPx(context, 5));
      contentText.setTextColor(context.getResources().getColor(R.color.text_common_dark));

      // Own avatars always come from the logged-in user's photo URL, with the placeholder head
      // shown until it loads.
      User currentUser = IMUserManager.getInstance(context).getCurrentUser();
      ImageLoaderManager.getInstance().displayWithPlaceholder(currentUser.userPhotoUrl,
              R.mipmap.xiaohuashu_head, avatarRight);

      nameView.setVisibility(View.GONE);
      avatarLeft.setVisibility(View.GONE);
      avatarRight.setVisibility(View.VISIBLE);
    } else {

      // Mirror of the branch above: the container goes to the right of the left avatar, with a
      // grey left bubble and the wider padding on the left.
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(BELOW, timeView.getId());
      params.addRule(RelativeLayout.RIGHT_OF, avatarLeft.getId());
      params.leftMargin = DpUtils.dpToPx(context, 8);
      bubbleContainer.setLayoutParams(params);

      bubble.setBackgroundResource(R.drawable.im_bubble_left_grey);
      bubble.setPadding(DpUtils.dpToPx(context, 16), DpUtils.dpToPx(context, 5), DpUtils.dpToPx(context, 10), DpUtils.dpToPx(context, 5));
      contentText.setTextColor(context.getResources().getColor(R.color.text_common_dark));

      nameView.setVisibility(View.GONE);
      avatarLeft.setVisibility(View.VISIBLE);
      avatarRight.setVisibility(View.GONE);

      // A null chatUser or a null icon URL falls back to the placeholder head directly; a null
      // username leaves the previous name text unchanged.
      if (chatUser != null) {
        if (chatUser.getUsername() != null) {
          nameView.setText(chatUser.getUsername());
        }
        if (chatUser.getIconUrl() != null){
          ImageLoaderManager.getInstance().displayWithPlaceholder(chatUser.getIconUrl(),
                  R.mipmap.xiaohuashu_head, avatarLeft);
        }else{
          avatarLeft.setImageResource(R.mipmap.xiaohuashu_head);
        }
      } else {
        avatarLeft.setImageResource(R.mipmap.xiaohuashu_head);
      }
    }
  }

}

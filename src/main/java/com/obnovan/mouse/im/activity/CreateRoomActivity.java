/*
 * Form for creating a room from a title, a description and a grid of photos, submitted from the
 * app bar's done button. The photos list is shared with PhotoGridAdapter. It starts with a single
 * String entry that renders as an add tile, which opens a dialog offering the camera or the
 * gallery. onActivityResult swaps the last entry for the compressed photo, which the grid shows as
 * a preview. Submitting needs at least one byte[] photo and a non-empty title and description. It
 * first creates an IM topic named by the title, then a post tied to the new topic id, and on
 * success returns RESULT_OK to the caller.
 */
package com.obnovan.mouse.im.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.IAnIMTopicCallback;
import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.SocialUploader;
import com.obnovan.mouse.im.photo.DpUtils;
import com.obnovan.mouse.im.photo.PhotoUtils;
import com.obnovan.mouse.im.photo.UserSession;
import com.obnovan.mouse.im.view.AppBar;
import com.obnovan.utils.EmojiFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateRoomActivity extends BaseActivity {

  private AppBar appBar;
  private EditText titleEdit;
  private EditText descriptionEdit;
  private GridView photoGrid;
  private PhotoGridAdapter adapter;
  /**
   * Mixed list: byte[] entries are photos and a String entry is the add tile. submitRoom keeps
   * only the byte[] entries.
   */
  private List<Object> photos;
  /**
   * Holds the bitmap most recently decoded by any grid cell, overwriting the previous reference;
   * onDestroy recycles only this one.
   */
  private Bitmap previewBitmap;
  /**
   * Built once in initView, shown by the add tile, and dismissed before either intent is launched.
   */
  private Dialog pickerDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView(savedInstanceState);
  }

  @Override
  public void initView(Bundle savedInstanceState) {
    // setContentView runs here rather than in onCreate, so the layout exists before the
    // findViewById calls below.
    setContentView(R.layout.act_create_room);
    setCommenStatusBar();

    appBar = (AppBar) findViewById(R.id.create_post_app_bar);
    appBar.getLogoView().setImageResource(R.mipmap.im_menu_back);
    appBar.getLogoView().setLayoutParams(new RelativeLayout.LayoutParams(DpUtils.dpToPx(this, 56), DpUtils.dpToPx(this, 56)));
    appBar.getLogoView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The app bar's back icon reports RESULT_CANCELED before leaving, so the caller sees no
        // room was made.
        setResult(RESULT_CANCELED);
        onBackPressed();
      }
    });
    appBar.getTextView().setVisibility(View.VISIBLE);
    appBar.getTextView().setText(R.string.wall_create_room_title);
    appBar.getMenuItemView().setVisibility(View.VISIBLE);
    appBar.getMenuItemView().setImageResource(R.mipmap.im_menu_done);
    RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(DpUtils.dpToPx(this, 56), DpUtils.dpToPx(this, 56));
    menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    appBar.getMenuItemView().setLayoutParams(menuParams);
    appBar.getMenuItemView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Progress is shown before submitting, and every exit from submitRoom hides it: failed
        // validation, either error callback, or success.
        showProgress(true, "");
        submitRoom();
      }
    });

    titleEdit = (EditText) findViewById(R.id.wall_create_et);
    EmojiFilter.setMaxLength(titleEdit, 10);
    descriptionEdit = (EditText) findViewById(R.id.room_description_et);
    EmojiFilter.setMaxLength(descriptionEdit, 10);

    photoGrid = (GridView) findViewById(R.id.wall_create_grid);
    photos = new ArrayList<Object>();
    adapter = new PhotoGridAdapter(photos);
    photoGrid.setAdapter(adapter);

    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.view_friend_alert, null);
    ImageView imageView = (ImageView) view.findViewById(R.id.dialog_img1);
    imageView.setImageResource(R.mipmap.im_dialog_camera);
    imageView = (ImageView) view.findViewById(R.id.dialog_img2);
    imageView.setImageResource(R.mipmap.im_dialog_upload);
    TextView textView = (TextView) view.findViewById(R.id.dialog_text1);
    textView.setText(R.string.chat_take_picture);
    textView = (TextView) view.findViewById(R.id.dialog_text2);
    textView.setText(R.string.chat_pick_picture);
    view.findViewById(R.id.action_dialog_friend_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickerDialog.dismiss();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = null;
        try {
          // Without mounted external storage the uri stays null and is still put as EXTRA_OUTPUT.
          // Request code 0 marks the camera and matches the temp-file branch in onActivityResult.
          if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            uri = Uri.fromFile(PhotoUtils.getTempPhotoFile(CreateRoomActivity.this));
          }
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
          takePictureIntent.putExtra("return-data", true);
          startActivityForResult(takePictureIntent, 0);
        } catch (ActivityNotFoundException ex) {
          // If no app can handle the capture intent, the failure is only logged and nothing else
          // happens.
          Log.d("", "cannot take picture", ex);
        }
      }
    });
    view.findViewById(R.id.action_dialog_topic_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickerDialog.dismiss();
        // Request code 1 marks a gallery pick, whose path is read from the returned intent.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
      }
    });
    alert.setView(view);
    pickerDialog = alert.create();

    // The add tile starts as the only entry and has to be last, because onActivityResult removes
    // the last entry when a photo arrives.
    photos.add("add_button");
    adapter.notifyDataSetChanged();
  }

  private void submitRoom() {
    final List<byte[]> images = new ArrayList<byte[]>();
    for (Object obj : photos) {
      if (obj instanceof byte[]) {
        images.add((byte[]) obj);
      }
    }

    // For example, one photo with a title but an empty description stops here with a toast, and no
    // topic is created.
    if (images.isEmpty() || titleEdit.getText().toString().length() == 0
            || descriptionEdit.getText().toString().length() == 0) {
      hideProgress();
      Toast.makeText(this, getString(R.string.wall_create_room_error), Toast.LENGTH_LONG).show();
      return;
    }

    // Blocks repeat taps while the requests run; a failure enables it again.
    appBar.getMenuItemView().setEnabled(false);

    // Create the IM topic first, then the post that describes the room
    IMManager.getInstance(this).createTopic(titleEdit.getText().toString(), new IAnIMTopicCallback() {
      @Override
      public void onSuccess(String topicId, long topicCreatedAt, long topicUpdatedAt) {
        // The topic id from the callback links the post to the room. Title and description are
        // read again from the fields at this point, not when done was tapped.
        SocialUploader.createPost(CreateRoomActivity.this, topicId, UserSession.getInstance(CreateRoomActivity.this).getUserId(),
                titleEdit.getText().toString(), descriptionEdit.getText().toString(), images, new IAnSocialCallback() {
                  @Override
                  public void onFailure(JSONObject data) {
                    Log.e("createPost.onFailure", data.toString());
                    appBar.getMenuItemView().setEnabled(true);
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        hideProgress();
                        Toast.makeText(getBaseContext(), data.toString(), Toast.LENGTH_LONG).show();
                      }
                    });
                  }

                  @Override
                  public void onSuccess(JSONObject data) {
                    Log.e("createPost.onSuccess", data.toString());
                    hideProgress();
                    // RESULT_OK tells the launching screen that a room was created; onBackPressed
                    // then finishes with this screen's transition.
                    setResult(RESULT_OK);
                    onBackPressed();
                  }
                });
      }

      @Override
      public void onError(ArrownockException e) {
        // When topic creation fails, no post is attempted; the button, progress and toast are
        // handled on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            appBar.getMenuItemView().setEnabled(true);
            hideProgress();
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
          }
        });
      }
    });
  }

  /**
   * Works on the activity's photos list by reference, so each notifyDataSetChanged sees the
   * activity's edits directly. getItemId returns 0 for every position.
   */
  public class PhotoGridAdapter extends BaseAdapter {
    private List<Object> items;

    public PhotoGridAdapter(List<Object> items) {
      this.items = items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
      // A null convertView casts to null, which the check then replaces with a new cell; otherwise
      // the recycled cell is reused.
      PhotoGridItem pgitem = (PhotoGridItem) view;
      if (view == null) {
        pgitem = new PhotoGridItem(parent.getContext());
      }
      pgitem.setData(items.get(position));

      return pgitem;
    }

    /**
     * Grey tile with a 48dp icon centred; a tap opens the camera-or-gallery dialog.
     */
    public class BtnAdd extends RelativeLayout {
      public BtnAdd(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.color_grey_bg));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.mipmap.im_compose_bu);
        LayoutParams lp = new LayoutParams(DpUtils.dpToPx(context, 48), DpUtils.dpToPx(context, 48));
        lp.addRule(CENTER_IN_PARENT);
        addView(imageView, lp);

        setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            pickerDialog.show();
          }
        });
      }
    }

    public class PhotoGridItem extends FrameLayout {

      private ImageView photoView;
      private BtnAdd addButton;

      public PhotoGridItem(Context context) {
        super(context);

        // Square cells sized to fill the grid width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Worked example: on a 1080px-wide display with 3 columns, where 8dp comes to 24px, each
        // cell is 1080 / 3 - 24 = 336px square.
        setLayoutParams(new AbsListView.LayoutParams(width / photoGrid.getNumColumns() - DpUtils.dpToPx(context, 8), width / photoGrid.getNumColumns() - DpUtils.dpToPx(context, 8)));

        // Both children are stacked in the frame, and setData decides which one is visible.
        addButton = new BtnAdd(context);
        addView(addButton);

        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoView);
      }

      public void setData(Object data) {
        // Both children are hidden first, so a recycled cell never keeps its previous content. An
        // entry that is neither a String nor a byte[] shows nothing.
        addButton.setVisibility(GONE);
        photoView.setVisibility(GONE);
        if (data instanceof String) {
          addButton.setVisibility(VISIBLE);
        } else if (data instanceof byte[]) {
          photoView.setVisibility(VISIBLE);
          byte[] bytes = (byte[]) data;
          // The bytes are decoded again on every bind.
          previewBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          photoView.setImageBitmap(previewBitmap);
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick is ignored, and so is a gallery result without data; the camera returns
    // none, its photo is in the temp file.
    if (resultCode != RESULT_OK || (requestCode == 1 && data == null)) {
      return;
    }

    // The picked photo replaces the add button at the end of the list
    if (requestCode == 1) {
      String path = PhotoUtils.getPathFromIntent(this, data);
      if (path != null) {
        // Removing the last entry takes out the add tile. The list then ends with the photo and
        // holds no String, so the grid offers no further picks.
        photos.remove(photos.size() - 1);
        adapter.notifyDataSetChanged();
        // The result of compressImageFile is shown and submitted only if it is a byte[].
        photos.add(PhotoUtils.compressImageFile(path));
        adapter.notifyDataSetChanged();
      }
    } else if (requestCode == 0) {
      // The camera result carries no data; the photo is read from the temp file that the capture
      // intent was pointed at.
      String path = PhotoUtils.getTempPhotoFile(this).getPath();
      if (path != null) {
        photos.remove(photos.size() - 1);
        adapter.notifyDataSetChanged();
        photos.add(PhotoUtils.compressImageFile(path));
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The fade-in and slide-out-right transition applies to every exit that goes through here,
    // including both app bar paths.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only the bitmap from the latest bind is recycled, and the field is cleared after recycling.
    if (previewBitmap != null) {
      previewBitmap.recycle();
      previewBitmap = null;
    }
  }
}

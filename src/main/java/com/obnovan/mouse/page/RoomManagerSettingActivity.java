/*
 * Lets a room manager change a room's background image and name, starting from the RoomList.Rooms
 * passed in the "mRoomInfo" extra. Image results come back through onActivityResult. Request code
 * 160 (a gallery pick) or 161 (a camera shot) each starts a crop whose result returns as 162. The
 * cropped file is then shown and uploaded, and the returned URL is written to the room through
 * CommunityRoom. A new name is typed in RoomManagerSettingNameActivity, which posts
 * RoomEvent.RoomName back on the event bus, and each applied change posts RoomEvent.RoomInfoChange
 * carrying the updated room.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.ImageUrl;
import com.obnovan.mouse.bean.RoomList;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.ImageCropUtil;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.permission.PermissionRequester;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 家族管理设置
 */

public class RoomManagerSettingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = RoomManagerSettingActivity.class.getSimpleName();
    private ImageView backgroundView;
    private TextView nameView;
    private EditText topicEdit;
    private Uri photoUri;
    private Bitmap bitmap;
    private String imageUrl = "";
    private RoomList.Rooms room;
    /**
     * Read from shared preferences rather than the intent, and used as the target of both
     * CommunityRoom calls on this page.
     */
    private long roomHandle;

    /***
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_setting);
        setCommenStatusBar();
        // Registered before the room loads, so a name sent back from
        // RoomManagerSettingNameActivity reaches onEventRoomName. It is unregistered in
        // onDestroy.
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
        loadRoom();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("家族设置");
        setFinish();
        backgroundView = (ImageView) findViewById(R.id.act_room_setting_iv_background);
        backgroundView.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.act_room_setting_tv_name);
        nameView.setOnClickListener(this);
        // 房间话题
        topicEdit = (EditText) findViewById(R.id.act_room_setting_et_topic);
        // Caps the topic at 30 through EmojiFilter. The field is filled from the room in loadRoom.
        EmojiFilter.setMaxLength(topicEdit, 30);
    }

    /***
     * 加载房间数据
     */
    private void loadRoom() {
        // Falls back to 0L when no "room_handle" preference is stored; the cast assumes the stored
        // value is a Long.
        roomHandle = (long) SharedPrefsUtil.getPreference(this, "room_handle", 0L);
        // The "mRoomInfo" extra must be present, because room is dereferenced here and in the
        // handlers below without a null check.
        room = (RoomList.Rooms) this.getIntent().getSerializableExtra("mRoomInfo");
        ImageLoaderManager.getInstance().displayImage(room.getImage(), R.mipmap.xiaohuashu, backgroundView);
        // imageUrl is replaced only when the room already has an image; a successful upload
        // replaces it again in parseUploadResult.
        if (room.getImage() != null) {
            imageUrl = room.getImage();
        }
        nameView.setText(room.getName());
        // An empty topic leaves the field as the layout defines it.
        if (!CommonUtils.isEmpty(room.getTopic())) {
            topicEdit.setText(room.getTopic());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_room_setting_iv_background:
                // Tapping the background only asks for storage permission here; the picked or
                // taken photo arrives later in onActivityResult.
                PermissionRequester.requestStoragePermission(this, this);
                break;
            case R.id.act_room_setting_tv_name:
                Intent intent = new Intent(this, RoomManagerSettingNameActivity.class);
                // The current name is handed over as "roomName" so the edit page opens prefilled.
                intent.putExtra("roomName", room.getName());
                startActivity(intent);
                break;
        }
    }

    /**
     * Runs on the main thread when the name page confirms a name: the label, the local room and
     * the room held by CommunityRoom are all updated before the change is broadcast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomName(RoomEvent.RoomName roomName) {
        nameView.setText(roomName.name);// 设置家族昵称
        room.setName(roomName.name); // 改变
        CommunityRoom.getInstance().setRoomName(roomHandle, roomName.name);
        // Copies getRoom() into the id before broadcasting, the same step parseUploadResult takes,
        // so RoomInfoChange carries the room with its id set.
        room.setId(room.getRoom());
        EventBusManager.getInstance().post(new RoomEvent.RoomInfoChange(room));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
        ImageCropUtil.clearCache();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, shots and crops come back with another result code and are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 160:// 从相册获取照片后，裁剪照片
                    // The gallery path runs only when CommonUtils reports a mounted SD card;
                    // otherwise a toast is shown and nothing is cropped.
                    if (CommonUtils.isSdCardMounted()) {
                        // photoUri names the crop output file, which is the same file uploadImage
                        // later sends and case 162 decodes.
                        photoUri = Uri.fromFile(CommonUtils.getCropPhotoFile());
                        // The picked content URI is turned into a plain file path first, so it can
                        // be wrapped again below.
                        Uri uri = Uri.parse(ImageCropUtil.getPathFromUri(this, data.getData()));
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(this,
                                "com.obnovan.mouse.fileprovider", new File(uri.getPath()));
                        }
                        // The final 162 is the request code handled by the crop case below.
                        ImageCropUtil.cropImage(this, uri, photoUri,
                            2,
                            1,
                            400,
                            200,
                            162);
                    } else {
                        ToastUtil.showToast(this, "设备没有SD卡！");
                    }
                    break;
                case 161:// 拍照后，裁剪照片
                    // The camera branch reads the shot from the static
                    // PermissionRequester.photoUri and, unlike the gallery branch, has no SD card
                    // check.
                    photoUri = Uri.fromFile(CommonUtils.getCropPhotoFile());
                    ImageCropUtil.cropImage(this, PermissionRequester.photoUri,
                        photoUri,
                        2,
                        1,
                        400,
                        200,
                        162);
                    break;
                case 162:// 裁剪照片后，调用裁剪后的照片
                    // A local bitmap is decoded from the crop output. Only a successful decode
                    // updates the background and starts the upload.
                    Bitmap bitmap = ImageCropUtil.decodeBitmap(photoUri, this);
                    if (bitmap != null) {
                        ImageLoaderManager.getInstance().displayBitmap(bitmap, backgroundView);
                        uploadImage(2);
                    }
                    break;
            }
        }
    }

    /***
     * 上传背景图片
     *
     * @param type 图片类型
     */
    public void uploadImage(int type) {
        // The type is appended with "&", so the URL returned by getRealUrl must already carry a
        // query string.
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle,
            "https://upload.service.example/image");
        // Sends the crop output file, the one photoUri points to, under the form field "file".
        File file = CommonUtils.getCropPhotoFile();
        OkHttpUtils.post()//
            .addFile("file", "image.png", file)//
            .url(url + "&type=" + type)//
            .build()//
            .execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    // On a network failure the cropped picture stays on screen while the room
                    // keeps its old image URL.
                    ToastUtil.showToast(RoomManagerSettingActivity.this, "网络异常");
                }

                @Override
                public void onResponse(String response, int id) {
                    parseUploadResult(response, id);
                }
            });
    }

    /***
     * 上传背景图片回调结果解析
     *
     * @param result 上传结果
     * @param id     请求 ID
     */
    public void parseUploadResult(String result, int id) {
        Logger.d(TAG, result);
        // Only a parsed result with result == 1 changes anything; a null parse or any other result
        // leaves room and the imageUrl field as they were.
        ImageUrl imageUrl = CommonUtils.getGson().fromJson(result, new TypeToken<ImageUrl>() {
        }.getType());
        if (imageUrl != null && imageUrl.result == 1) {
            // The local ImageUrl shadows the field, hence the explicit this.
            this.imageUrl = imageUrl.url;

            room.setId(room.getRoom());
            room.setImage(this.imageUrl);
            CommunityRoom.getInstance().setRoomImage(roomHandle, this.imageUrl);
            // 通知房间信息已变更
            EventBusManager.getInstance().post(new RoomEvent.RoomInfoChange(room));
        }
    }

}

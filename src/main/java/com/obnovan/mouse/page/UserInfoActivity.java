/*
 * Lets the user edit the profile passed in as the "userInfo" extra and send it to the server. Each
 * field is edited on screen. The nickname uses a dialog, places and birthday use popups, and
 * signature and hobby use child screens read back in onActivityResult. Occupation is picked in
 * UserinfoWorkActivity, whose choice comes back as an event bus message. A new avatar is cropped
 * and uploaded at once, and its URL is kept in avatarUrl. The confirm button copies all fields
 * into userInfo and calls updateUserInfo; its reply arrives on the event bus, and on success the
 * IM user and preferences are refreshed and the screen closes.
 */
package com.obnovan.mouse.page;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.ImageUrl;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.bean.UserInfo;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.Pop_Address;
import com.obnovan.mouse.widget.Pop_Birthday_Date;
import com.obnovan.utils.AddressData;
import com.obnovan.utils.ByteLimitWatcher;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.ConstellationUtils;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.ImageCropUtil;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SafeClickListener;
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
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity {

    private final String TAG = UserInfoActivity.class.getSimpleName();
    private ImageView headerImage;                   //用户头像
    private TextView nameText, hometownText, locationText, birthdayText, constellationText, signatureText, hobbyText, workText; //用户信息：昵称、家乡、所在地、生日、星座、签名、爱好、职业
    private Bitmap avatarBitmap;
    private RelativeLayout workLayout;
    /**
     * Target of the crop. It is set when a gallery or camera result arrives and read back when the
     * crop result (162) comes in.
     */
    private Uri imageUri;

    /**
     * Last values returned by the signature (13) and hobby (14) screens. The confirm button sends
     * the text views, not these fields.
     */
    String signature, hobby;

    private Pop_Birthday_Date birthdayPopup;

    /**
     * Current address popup. Each showAddressPicker call replaces it, and that call's click
     * listener reads it to dismiss it or take its text.
     */
    private Pop_Address addressPopup = null;


    private TextView confirmButton;
    /**
     * URL of the avatar sent on confirm. It starts as the incoming profile's image and is replaced
     * only after the server accepts an upload.
     */
    String avatarUrl = "";
    /**
     * Profile received from the intent. The confirm handler writes the edited fields back into
     * this same object before sending it.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_userinfo);
        setCommenStatusBar();
        // Registered here and unregistered in onDestroy. This lets the update reply and the
        // occupation event reach their handlers for the whole life of the screen, including while
        // UserinfoWorkActivity is on top.
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
        // Must follow initView, because it writes into the text views that initView looks up.
        loadUserInfo();
        warmUpCache();
    }

    /**
     * 预加载地址数据
     */
    private void warmUpCache() {
        // Loads the address data on a background thread so the main thread is not blocked by it;
        // onDestroy clears the data again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressData.loadAddresses(getApplicationContext());
            }
        }).start();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("基础资料");
        setFinish();

        // 完成按钮
        confirmButton = (TextView) findViewById(R.id.common_control_right_tv);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText("完成");
        confirmButton.setOnClickListener(clickListener);

        // Each row registers the shared clickListener, which dispatches on the view id; the text
        // views inside the rows only show values.
        findViewById(R.id.act_info_name_rl).setOnClickListener(clickListener);
        nameText = (TextView) findViewById(R.id.act_userInfo_tv_name);
        headerImage = (ImageView) findViewById(R.id.act_userinfo_iv_header);
        headerImage.setOnClickListener(clickListener);
        constellationText = (TextView) findViewById(R.id.act_userInfo_tv_constellation);

        findViewById(R.id.act_info_hometown_rl).setOnClickListener(clickListener);
        hometownText = (TextView) findViewById(R.id.act_userInfo_tv_hometown);

        findViewById(R.id.act_info_location_rl).setOnClickListener(clickListener);
        locationText = (TextView) findViewById(R.id.act_userInfo_tv_location);

        findViewById(R.id.act_info_birthday_rl).setOnClickListener(clickListener);
        birthdayText = (TextView) findViewById(R.id.act_userInfo_tv_birthday);

        findViewById(R.id.act_info_signature_rl).setOnClickListener(clickListener);
        signatureText = (TextView) findViewById(R.id.act_userInfo_tv_signature);

        findViewById(R.id.act_info_hobby_rl).setOnClickListener(clickListener);
        hobbyText = (TextView) findViewById(R.id.act_userInfo_tv_hobby);

        workLayout = (RelativeLayout) findViewById(R.id.act_info_work_rl);
        workLayout.setOnClickListener(clickListener);
        workText = (TextView) findViewById(R.id.act_userInfo_tv_work);

        // Any change to the birthday text recomputes the constellation label, including the change
        // made by loadUserInfo, so the two never need to be set together.
        birthdayText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String date = charSequence.toString();
                String content = ConstellationUtils.getConstellation(date);
                constellationText.setText(content);

            }


            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * 获取用户信息并且在界面上显示
     */
    private void loadUserInfo() {
        // If the extra is missing, every field keeps its layout default and userInfo stays null.
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        if (userInfo != null) {
            nameText.setText(userInfo.getName());

            // The image URL is both shown and kept in avatarUrl, so confirming without a new photo
            // sends the same URL back.
            ImageLoaderManager.getInstance().displayImage(userInfo.image, R.mipmap.xiaohuashu_head, headerImage);
            avatarUrl = userInfo.getImage();
            // Empty values are skipped so the layout's default text stays in those rows.
            if (!userInfo.getBirthday().isEmpty()) {
                birthdayText.setText(userInfo.getBirthday());
            }
            if (!userInfo.getHome().isEmpty()) {
                hometownText.setText(userInfo.getHome());
            }
            if (!userInfo.getLocation().isEmpty()) {
                locationText.setText(userInfo.getLocation());
            }
            if (!userInfo.getInterest().isEmpty()) {
                hobbyText.setText(userInfo.getInterest());
            }
            if (!userInfo.getWork().isEmpty()) {
                workText.setText(userInfo.getWork());
            }
            if (!userInfo.getSignature().isEmpty()) {
                signatureText.setText(userInfo.getSignature());
            }

        }
    }


    /**
     * 设置昵称
     */
    private void showNameDialog() {
        /**用于设置昵称的弹窗*/
        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        View dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_room_manager_filtration, null);
        dialog.setView(dlgView);
        // show() comes before the findViewById calls because the dialog only attaches dlgView when
        // it is shown; looked up earlier, the views would be null.
        dialog.show();
        TextView add = (TextView) dialog.findViewById(R.id.dialog_filtration_tv_add);
        add.setText("确定");
        TextView title = (TextView) dialog.findViewById(R.id.dialog_filtration_tv_title);
        title.setText("设置昵称");
        ImageView back = (ImageView) dialog.findViewById(R.id.dialog_filtration_iv_finish);
        final EditText contentEdit = (EditText) dialog.findViewById(R.id.dialog_room_filtration_et_content);
        EmojiFilter.setMaxLength(contentEdit, 50);
        // The current name is filled in before ByteLimitWatcher is attached, so only later edits
        // pass through that watcher.
        contentEdit.setText(nameText.getText().toString());
        contentEdit.addTextChangedListener(new ByteLimitWatcher(contentEdit, 32));

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open with an error. Otherwise only the name label
                // changes here, and the name is sent when the confirm button is pressed.
                if (CommonUtils.isEmpty(contentEdit.getText().toString())) {
                    contentEdit.setError("输入内容不能为空");
                } else {
                    dialog.dismiss();
                    nameText.setText(contentEdit.getText().toString());
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 完成修改个人信息回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUserInfo(UserInfo userInfo) {
        // Handles the UserInfo posted as the outcome of the update started by the confirm button.
        // A result other than 1 ends the progress and shows the server's error, leaving the screen
        // open to try again.
        if (userInfo != null) {
            if (userInfo.getResult() != 1) {
                hideProgress();
                ToastUtil.showLongToast(this, userInfo.getError());
            } else {
                // 更新当前用户信息
                User myInfo = IMUserManager.getInstance(this).getCurrentUser();
                Logger.info(TAG, myInfo.toString());
                myInfo.signature = userInfo.getSignature();
                myInfo.nickname = userInfo.getName();
                myInfo.userPhotoUrl = userInfo.getImage();

                IMUserManager.getInstance(this).setCurrentUser(myInfo);
                IMUserManager.getInstance(this).saveUser(myInfo);
                hideProgress();
                uploadUserInfo(userInfo);

                // These writes still run after uploadUserInfo has called finish(), because
                // finish() does not leave this method early.
                SharedPrefsUtil.putPreference(this, "user_name", userInfo.getName());
                SharedPrefsUtil.putPreference(this, "user_image", userInfo.getImage());
            }
        }
    }

    /**
     * Sends name, gender (as text), image and signature to a second profile endpoint. It then
     * closes the screen at once without waiting, and the response is only logged.
     */
    private void uploadUserInfo(final UserInfo userInfo) {
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.app.example/arrownock/user/info");
        OkHttpUtils.post().url(url)
                .addParams("name", userInfo.getName())
                .addParams("gender", userInfo.getGender() + "")
                .addParams("image", userInfo.getImage())
                .addParams("signature", userInfo.getSignature())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.debug(TAG, "修改箭扣用户信息==" + response);
                    }
                });
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventWorkInfo(UserEvent.WorkName workName) {
        // Receives the occupation posted when UserinfoWorkActivity is destroyed. Only the label
        // changes, and the confirm button later sends it.
        workText.setText(workName.name);
    }


    public void showBirthdayPicker() {
        CommonUtils.hideKeyboardFromActivity(UserInfoActivity.this);
        // The popup is given the root view, the top bar and birthdayText; the birthday TextWatcher
        // updates the constellation whenever that text changes.
        birthdayPopup = new Pop_Birthday_Date(UserInfoActivity.this, findViewById(R.id.main), findViewById(R.id.top_bar), "年--月--日", birthdayText);
    }

    public void showAddressPicker(final TextView textView) {
        CommonUtils.hideKeyboardFromActivity(UserInfoActivity.this);
        // One listener serves both hometown and location, since the target text view is captured.
        // date_no dismisses without change, and date_yes copies the popup's text first. The
        // addressPopup field it reads is assigned just below, before any click can arrive.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.date_no:
                        addressPopup.dismiss();
                        break;
                    case R.id.date_yes:
                        textView.setText(addressPopup.text);
                        addressPopup.dismiss();
                        break;
                }
            }
        };
        addressPopup = new Pop_Address(UserInfoActivity.this, findViewById(R.id.main),
                CommonUtils.measureViewHeight(findViewById(R.id.top_bar)), "", ocl);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so cancelled picks, photos or crops change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 从相册选择图片
                case 160:
                    if (CommonUtils.isSdCardMounted()) {
                        imageUri = Uri.fromFile(CommonUtils.getCropPhotoFile());
                        // The gallery result is turned into a file path and back into a URI. On
                        // API 24 (N) and above it is wrapped as a content URI through the app's
                        // FileProvider authority; below that the plain file URI is passed. The
                        // crop writes to the crop photo file and reports back as 162.
                        Uri sourceUri = Uri.parse(ImageCropUtil.getPathFromUri(this, data.getData()));
                        ImageCropUtil.cropImage(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.obnovan.mouse.fileprovider", new File(sourceUri.getPath())) : sourceUri, imageUri, 1, 1, 128, 128, 162);
                    } else {
                        ToastUtil.showToast(this, "设备没有SD卡！");
                    }
                    break;
                // 拍照
                case 161:
                    imageUri = Uri.fromFile(CommonUtils.getCropPhotoFile());
                    // The photo location is taken from PermissionRequester.photoUri, not from
                    // data.
                    ImageCropUtil.cropImage(this, PermissionRequester.photoUri, imageUri, 1, 1, 128, 128, 162);
                    break;
                // 裁剪完成
                case 162:
                    Bitmap bitmap;
                    bitmap = ImageCropUtil.decodeBitmap(imageUri, this);
                    // A failed decode gives null and skips both the preview and the upload.
                    if (bitmap != null) {
                        ImageLoaderManager.getInstance().displayBitmap(bitmap, headerImage);
                        // Type 1 is appended to the upload URL. The new URL becomes avatarUrl only
                        // if the server accepts it, and it reaches the profile only on confirm.
                        uploadAvatar(1);
                    }
                    break;

                // 13 and 14 are the request codes clickListener uses when opening the signature
                // and hobby screens.
                case 13:
                    if(data!=null){
                        signature=data.getStringExtra("signature");
                        signatureText.setText(signature);
                    }
                    break;

                case 14:
                    if(data!=null){
                        hobby=data.getStringExtra("hobby");
                        hobbyText.setText(hobby);
                    }
                    break;
            }
        }
    }

    public void uploadAvatar(int type) {
        String serverUrl = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://upload.app.example/image");
        // Uses the same getCropPhotoFile call that gave the crop its target in onActivityResult,
        // and posts the file as multipart field "file" named image.png.
        final File file = CommonUtils.getCropPhotoFile();
        OkHttpUtils.post()
                .addFile("file", "image.png", file)
                .url(serverUrl + "&type=" + type)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure avatarUrl keeps its old value, even though the preview
                        // already shows the new image.
                        ToastUtil.showToast(UserInfoActivity.this, "网络异常");
                        file.delete();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.info(TAG, response);
                        ImageUrl url = CommonUtils.getGson().fromJson(response, new TypeToken<ImageUrl>() {
                        }.getType());
                        // The stored URL is replaced only when the server reports result 1. The
                        // crop file is deleted whenever the upload ends, whether or not it
                        // succeeded.
                        if (url != null && url.result == 1)
                            avatarUrl = url.url;
                        file.delete();
                    }
                });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the event bus and frees the crop cache and the preloaded address data.
        EventBusManager.getInstance().unregister(this);
        ImageCropUtil.clearCache();
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        AddressData.clearAddresses();
    }

    /**
     * Single handler for all rows and the confirm button, dispatched by view id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.act_userinfo_iv_header:
                    // An avatar tap goes to the storage permission request, with this activity as
                    // both arguments.
                    PermissionRequester.requestStoragePermission(UserInfoActivity.this, UserInfoActivity.this);
                    break;
                case R.id.act_info_name_rl:
                    showNameDialog();
                    break;
                case R.id.act_info_hometown_rl:
                    showAddressPicker(hometownText);
                    break;
                case R.id.act_info_location_rl:
                    showAddressPicker(locationText);
                    break;
                case R.id.act_info_birthday_rl:
                    showBirthdayPicker();
                    break;
                case R.id.act_info_signature_rl:
                    // The signature and hobby screens receive the current text and report back
                    // through onActivityResult with codes 13 and 14.
                    Intent intentSignature=new Intent(UserInfoActivity.this,SettingSignatureActivity.class);
                    intentSignature.putExtra("SIGNATURE",signatureText.getText().toString());
                    startActivityForResult(intentSignature,13);
                    break;
                case R.id.act_info_hobby_rl:
                    Intent intentHobby=new Intent(UserInfoActivity.this,SettingHobbyActivity.class);
                    intentHobby.putExtra("HOBBY",hobbyText.getText().toString());
                    startActivityForResult(intentHobby,14);
                    break;
                case R.id.act_info_work_rl:
                    // Started without a request code; the chosen occupation comes back as a
                    // UserEvent.WorkName event instead.
                    Intent  intent = new Intent(UserInfoActivity.this, UserinfoWorkActivity.class);
                    intent.putExtra("WORK",workText.getText().toString());
                    startActivity(intent);
                    break;
                case R.id.common_control_right_tv:
                    // The id comes from the stored "user_id" preference, or 0 if absent. Every
                    // other field is read from the on-screen text, so the labels decide what is
                    // sent.
                    userInfo.setId((Long) SharedPrefsUtil.getPreference(UserInfoActivity.this, "user_id", 0L));
                    userInfo.setName(nameText.getText().toString());
                    userInfo.setImage(avatarUrl);
                    userInfo.setSignature(signatureText.getText().toString());
                    userInfo.setBirthday(birthdayText.getText().toString());
                    userInfo.setHome(hometownText.getText().toString());
                    userInfo.setInterest(hobbyText.getText().toString());
                    userInfo.setLocation(locationText.getText().toString());
                    userInfo.setWork(workText.getText().toString());
                    // The progress stays up until onEventUpdateUserInfo hides it.
                    showProgress(true, "");
                    Logger.info(TAG, "userInfo == " + userInfo.toString());
                    CommunityUser.getInstance().updateUserInfo(MouseApplication.userHandle, userInfo);
                    break;
            }
        }
    };
}

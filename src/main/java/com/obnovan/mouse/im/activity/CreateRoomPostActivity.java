/*
 * Lets the user compose a post for a room, made of text up to 140 characters and up to nine
 * images, and uploads it. The room is looked up from the launching intent's "room" id. Images
 * reach selectedImages, the same list the grid adapter shows, in one of two ways: from the picker
 * (request code 100, appended) or from the preview/delete screen (request code 101, replaced).
 * Adding images goes through a chain: storage permission, then a bottom dialog choosing camera
 * (behind camera permission) or gallery, each first setting the picker's limit to the free slots.
 * Submitting compresses every image, keeps the original paths alongside, and disables the done
 * button until the upload callback answers.
 */
package com.obnovan.mouse.im.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.social.IAnSocialCallback;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.ImageGridAdapter;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.controller.SocialUploader;
import com.obnovan.mouse.im.model.Room;
import com.obnovan.mouse.im.photo.PhotoUtils;
import com.obnovan.mouse.imageloader.GlideLoader;
import com.obnovan.mouse.widget.Dialog.BaseNiceDialog;
import com.obnovan.mouse.widget.Dialog.NiceDialog;
import com.obnovan.mouse.widget.Dialog.ViewConvertListener;
import com.obnovan.mouse.widget.Dialog.ViewHolder;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.permission.AlwaysDeniedHandler;
import com.obnovan.utils.permission.PermissionRationaleHandler;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateRoomPostActivity extends BaseActivity
        implements ImageGridAdapter.OnItemClickListener {

    /**
     * Static, but reassigned at each permission request to a new handler bound to the context
     * passed in.
     */
    private static AlwaysDeniedHandler permissionHelper;
    private TextView rightTextView;
    private ImageView leftImageView;
    private EditText contentEditText;
    private Room room;
    private ImageGridAdapter imageGridAdapter;
    private ArrayList<ImageItem> selectedImages;
    /**
     * Single cap shared by the picker's initial limit, the grid adapter and the free-slot count
     * (maxImageCount minus selected) set before each pick.
     */
    private int maxImageCount = 9;
    /**
     * Holds the last list unpacked in onActivityResult; it is only read there, right after being
     * assigned.
     */
    ArrayList<ImageItem> resultImages = null;
    private static Rationale rationale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The room is loaded first because submitPost reads room.roomId. initRecyclerView must
        // follow initView, since initView sets the layout its findViewById searches.
        loadRoomFromIntent();
        initView(savedInstanceState);
        initImagePicker();
        initRecyclerView();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_create_post);
        setCommenStatusBar();
        leftImageView = (ImageView) findViewById(R.id.common_control_left_iv);
        leftImageView.setVisibility(View.VISIBLE);
        leftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-left arrow behaves like the back key: it asks before discarding the
                // draft.
                showExitConfirmDialog();
            }
        });
        setTopBarTitle("创建帖子");

        rightTextView = (TextView) findViewById(R.id.common_control_right_tv);
        rightTextView.setText("完成");
        rightTextView.setVisibility(View.VISIBLE);

        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });
        contentEditText = (EditText) findViewById(R.id.wall_create_et);
        // Caps the post text at 140 characters.
        EmojiFilter.setMaxLength(contentEditText, 140);

    }

    private void showExitConfirmDialog() {

        CommonUtils.showAlertDialog(this, null,
                "确定退出此次编辑吗?", "确认", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative only closes the dialog and keeps editing. Positive finishes
                        // without setResult, so the caller gets no RESULT_OK.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                CreateRoomPostActivity.this.finish();
                                break;
                            default:
                                break;
                        }

                    }
                }, null, false);

    }

    private void initImagePicker() {

        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideLoader());

        // No camera tile in the grid; the camera is reached through the dialog's first button,
        // which opens ImageGridActivity with the "TAKE" extra.
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(false);
        imagePicker.setMultiMode(true);
        // Full nine at start; the limit is overwritten with the free slots before each later pick.
        imagePicker.setSelectLimit(maxImageCount);

        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth(800);
        imagePicker.setFocusHeight(800);
        imagePicker.setOutPutX(1000);
        imagePicker.setOutPutY(1000);


    }

    private void initRecyclerView() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        selectedImages = new ArrayList<>();
        // The adapter gets the same list instance that onActivityResult later fills and hands back
        // through setImages.
        imageGridAdapter = new ImageGridAdapter(this, selectedImages, maxImageCount);

        imageGridAdapter.setOnItemClickListener(this);
        // Four thumbnails per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(imageGridAdapter);

    }


    @Override
    public void onItemClick(View view, int position) {

        // Position -1 is treated as a request to add images and starts the storage-permission
        // chain. Any other position opens the preview screen on that index with the current list,
        // under request code 101.
        switch (position) {
            case -1:

                requestStoragePermission(this);
                break;
            default:

                Intent intent = new Intent(CreateRoomPostActivity.this,
                        ImagePreviewDelActivity.class);
                intent.putExtra("extra_image_items",
                        (ArrayList<ImageItem>) imageGridAdapter.getImages());
                intent.putExtra("selected_image_position", position);
                intent.putExtra("extra_from_items", true);

                CreateRoomPostActivity.this.startActivityForResult(intent, 101);

        }

    }

    public void requestStoragePermission(final Context context) {

        // A new rationale and denied-handler replace the static ones on every call.
        rationale = new PermissionRationaleHandler();
        permissionHelper = new AlwaysDeniedHandler(context);

        AndPermission.with(context)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale(rationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Granted leads to the source dialog. A denial does nothing unless the
                        // permission is permanently denied, in which case the denied dialog is
                        // shown.
                        showPhotoSourceDialog(context);
                    }
                }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                // NOTE: Check if the user has denied some permissions and set "Never ask again".
                if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                    permissionHelper.showAlwaysDeniedDialog(permissions);
                }
            }

        }).start();
    }

    public void showPhotoSourceDialog(final Context context) {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_bottom_two_items)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.btn_dialog_two_items_first,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // The dialog is dismissed before the camera permission
                                        // check, so a permission prompt does not open over it.
                                        requestCameraPermission(context);
                                    }
                                });

                        holder.setOnClickListener(R.id.btn_dialog_two_items_second,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // The limit is the number of free slots, e.g. 3 images
                                        // already chosen gives 9 - 3 = 6, so the picker cannot
                                        // push the total past nine.
                                        ImagePicker.getInstance()
                                                .setSelectLimit(maxImageCount - selectedImages.size());

                                        Intent intent = new Intent(CreateRoomPostActivity.this,
                                                ImageGridActivity.class);

                                        CreateRoomPostActivity.this.startActivityForResult(intent,
                                                100);

                                    }
                                });

                        holder.setOnClickListener(R.id.btn_dialog_two_items_cancel,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                })
                .setDimAmount(0.3f)
                .setShowBottom(true)
                .show(getSupportFragmentManager());
    }

    public void requestCameraPermission(final Context context) {

        rationale = new PermissionRationaleHandler();
        permissionHelper = new AlwaysDeniedHandler(context);

        AndPermission.with(context)
                .permission("android.permission.CAMERA")
                .rationale(rationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Same free-slot limit as the gallery path, applied only once the camera
                        // permission is granted.
                        ImagePicker.getInstance()
                                .setSelectLimit(maxImageCount - selectedImages.size());
                        Intent intent = new Intent(CreateRoomPostActivity.this,
                                ImageGridActivity.class);
                        // 是否是直接打开相机
                        intent.putExtra("TAKE", true);
                        // Shares request code 100 with the gallery, so camera shots are appended
                        // in the same way.
                        CreateRoomPostActivity.this.startActivityForResult(intent, 100);
                    }
                }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                // NOTE: Check if the user has denied some permissions and set "Never ask again".
                if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                    permissionHelper.showAlwaysDeniedDialog(permissions);
                }
            }
        }).start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker's result code decides the branch, and the request code must match too: items
        // plus 100 means a new pick, back plus 101 means a return from preview.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            //添加图片返回
            if (data != null && requestCode == 100) {

                resultImages =
                        (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

                if (resultImages != null) {
                    // Appends, so earlier picks stay, e.g. 3 existing plus 2 new gives 5
                    // thumbnails.
                    selectedImages.addAll(resultImages);
                    imageGridAdapter.setImages(selectedImages);
                }
            }

        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            //预览图片返回
            if (data != null && requestCode == 101) {
                resultImages =
                        (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                if (resultImages != null) {
                    // Preview returns the whole surviving list, so the old contents are cleared
                    // first; appending would duplicate every kept image.
                    selectedImages.clear();
                    selectedImages.addAll(resultImages);
                    imageGridAdapter.setImages(selectedImages);
                }

            }
        }

    }

    private void loadRoomFromIntent() {
        // Without a "room" extra, room stays null.
        if (getIntent().hasExtra("room")) {
            String roomId = getIntent().getStringExtra("room");
            PostController postController = new PostController(this);
            room = postController.getRoom(roomId);
        }
    }

    private void submitPost() {

        // Rejected only when there are no images and no text at all; whitespace-only text passes
        // this length check.
        if (selectedImages.size() == 0 && contentEditText.getText().toString().length() == 0) {
            ToastUtil.showToast(CreateRoomPostActivity.this, "请输入您的内容或者选择一张照片");
        } else {

            showProgress(true, "");
            // Raw list of whatever compressImageFile returns; index i matches originImgPaths index
            // i, both taken from selectedImages in order.
            List compressedImages = new ArrayList<>();
            List<String> originImgPaths = new ArrayList<>();
            for (int i = 0; i < selectedImages.size(); i++) {
                compressedImages.add(PhotoUtils.compressImageFile(selectedImages.get(i)
                        .path));
                originImgPaths.add(selectedImages.get(i).path);
            }

            // Stops repeat taps from starting a second upload. It is re-enabled only on failure,
            // because success finishes the activity.
            rightTextView.setEnabled(false);

            SocialUploader.createPost(this, room.roomId,
                    IMUserManager.getInstance(this)
                            .getCurrentUser().userId,
                    contentEditText.getText().toString(),
                    compressedImages, originImgPaths,
                    new IAnSocialCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // RESULT_OK tells the launching screen a post was created.
                            setResult(RESULT_OK);
                            hideProgress();
                            finish();
                        }

                        @Override
                        public void onFailure(JSONObject response) {

                            hideProgress();
                            // The text and images remain, so the user can tap done again to retry.
                            ToastUtil.showToast(CreateRoomPostActivity.this, "创建失败，请重试");
                            rightTextView.setEnabled(true);

                        }
                    }
            );
        }
    }


    @Override
    public void onBackPressed() {

        // Back goes through the same exit confirmation as the top-left arrow.
        showExitConfirmDialog();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}

/*
 * Runs the photo-selection flow. requestStoragePermission asks for external storage read and write
 * access and, once both are granted, showPhotoDialog offers a bottom sheet with camera, gallery
 * and cancel. Choosing the camera triggers requestCameraPermission, which builds a photo Uri and
 * starts capture with request code 161. Choosing the gallery starts image picking with request
 * code 160. Both requests use the same rationale dialog and the same dialog for permanently denied
 * permissions, and the capture Uri is left in the public static photoUri for reading after
 * capture.
 */
package com.obnovan.utils.permission;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.obnovan.mouse.R;
import com.obnovan.mouse.widget.Dialog.BaseNiceDialog;
import com.obnovan.mouse.widget.Dialog.NiceDialog;
import com.obnovan.mouse.widget.Dialog.ViewConvertListener;
import com.obnovan.mouse.widget.Dialog.ViewHolder;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.ImageCropUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;

import java.util.List;

/**
 * 请求权限
 */

public class PermissionRequester {
    /**
     * Both fields are replaced on every request, so they hold the handlers built by the most
     * recent call.
     */
    private static Rationale rationale;
    private static AlwaysDeniedHandler deniedHandler;
    /**
     * Set on each camera grant and null until the first one.
     */
    public static Uri photoUri;

    /**
     * 获取读写本地文件权限
     */
    public static void requestStoragePermission(final Context context,
                                                final FragmentActivity activity) {
        // The handlers are rebuilt per call, and the denied handler keeps only the application
        // context of the context passed in.
        rationale = new PermissionRationaleHandler();
        deniedHandler = new AlwaysDeniedHandler(context);
        // A grant leads straight to the photo sheet. A denial shows a dialog only when the library
        // reports a permission as always denied.
        AndPermission.with(context)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .rationale(rationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Storage permission are allowed.
                        showPhotoDialog(context,activity);
                    }
                })
                .onDenied(new Action() {
                    // When hasAlwaysDeniedPermission(context, permissions) is false, a denial
                    // produces no dialog and no callback.
                    @Override
                    public void onAction(List<String> permissions) {
                        // Storage permission are not allowed.
                        if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                            // These permissions are always denied.
                            deniedHandler.showAlwaysDeniedDialog(permissions);
                        }
                    }
                })
                .start();
    }

    /**
     * 显示照相片对话框
     */
    public static void showPhotoDialog(final Context context,
                                       final FragmentActivity activity) {
        // The sheet is shown on the activity's support fragment manager, so activity must be a
        // live FragmentActivity. Context is used only for the later camera permission request.
        NiceDialog
                .init()
                .setLayoutId(R.layout.dialog_bottom_two_items)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.btn_dialog_two_items_first, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The sheet is dismissed before the camera permission request
                                // starts, so the rationale or system prompt is not stacked under
                                // it.
                                dialog.dismiss();
                                requestCameraPermission(context, activity);
                            }
                        });
                        holder.setOnClickListener(R.id.btn_dialog_two_items_second, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // 160 is the request code that marks gallery-pick results among
                                // the activity's results.
                                ImageCropUtil.pickImage(activity,
                                        160);
                            }
                        });
                        holder.setOnClickListener(R.id.btn_dialog_two_items_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setShowBottom(true)
                .show(activity.getSupportFragmentManager());
    }

    /**
     * 获取相机权限
     */
    public static void requestCameraPermission(final Context context,
                                               final FragmentActivity activity) {
        rationale = new PermissionRationaleHandler();
        deniedHandler = new AlwaysDeniedHandler(context);
        // Only CAMERA is requested here, because the storage grant was obtained before this sheet
        // was shown.
        AndPermission.with(context)
                .permission(Manifest.permission.CAMERA)
                .rationale(rationale)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Camera permission are allowed.
                        photoUri = Uri.fromFile(CommonUtils.getPhotoFile());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            photoUri = FileProvider.getUriForFile(context,
                                    "com.obnovan.mouse.fileprovider",
                                    CommonUtils.getPhotoFile());
                        }
                        // 161 marks camera-capture results, and photoUri says where the photo is
                        // written.
                        ImageCropUtil.takePhoto(activity, photoUri,
                                161);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Camera permission are not allowed.
                        if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                            // These permissions are always denied.
                            deniedHandler.showAlwaysDeniedDialog(permissions);
                        }
                    }
                })
                .start();
    }
}

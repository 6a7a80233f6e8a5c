/*
 * Checks storage permission, then offers an app update based on the global
 * MouseApplication.updateInfo, which must be non-null by the time showUpdateDialog runs. A forced
 * update shows a prompt with no negative-button text and consumes Back. An optional update is
 * offered only when the check is manual or when shouldShowUpdate allows it for the day. Accepting
 * shows a progress dialog and starts the download through an UpdateManager, whose callback copies
 * the downloaded and total amounts from UpdateManager.currentTask into that dialog. The progress
 * dialog and the manager are static, so successive calls share them.
 */
package com.obnovan.utils.permission;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.download.DownloadNotifier;
import com.obnovan.mouse.download.MessageCallback;
import com.obnovan.mouse.download.UpdateManager;
import com.obnovan.mouse.widget.UpdateDialog;
import com.obnovan.mouse.widget.UpdatePrompDialog;
import com.obnovan.utils.DateUtils;
import com.obnovan.utils.SharedPrefsUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;

import java.util.List;

/**
 * 更新检查
 */

public class UpdateChecker {
    private static Rationale rationale;
    private static AlwaysDeniedHandler deniedHandler;
    /**
     * Consumes a Back press that is not an auto-repeat whenever the current update is forced, so
     * Back cannot close the dialog. Other keys, repeats and optional updates return false and are
     * handled normally.
     */
    static DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                if (MouseApplication.updateInfo != null
                        && MouseApplication.updateInfo.force_update) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Cached across calls and cleared only by the dialog's second listener. A reused dialog keeps
     * the context captured by the call that built it.
     */
    private static UpdateDialog updateDialog;
    /**
     * The latest call's UpdateManager, so a reused dialog cancels the download that is running.
     */
    private static UpdateManager updateManager;

    /**
     * 更新检查
     */
    public static void checkForUpdate(final Context context,
                                      final boolean manual) {
        rationale = new PermissionRationaleHandler();
        deniedHandler = new AlwaysDeniedHandler(context);
        // The update flow starts only after both storage permissions are granted. A denial that is
        // not permanent produces nothing.
        AndPermission.with(context)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .rationale(rationale).onGranted(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                showUpdateDialog(context, manual);
            }
        }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                    deniedHandler.showAlwaysDeniedDialog(permissions);
                }
            }
        }).start();
    }

    /**
     * 显示更新对话框
     */
    public static void showUpdateDialog(final Context context, boolean manual) {
        // A new UpdateManager is created on every call. The download started below, and the
        // cancel button of a reused dialog, use the latest one.
        updateManager = new UpdateManager(context);
        // The progress dialog is built once and reused, so its force flag, context and listeners
        // come from the call that built it, until the second listener clears it.
        if (updateDialog == null) {
            updateDialog = new UpdateDialog(context,
                    MouseApplication.updateInfo.force_update,
                    new UpdateDialog.UpdateDialogListener() {

                        @Override
                        public void back(boolean downloadFinish) {
                            // On a forced update, leaving the progress dialog cancels the
                            // notification and calls finishAll on the activity stack. Otherwise it
                            // cancels the running download through the latest updateManager and
                            // then cancels the notification.
                            if (MouseApplication.updateInfo.force_update) {
                                DownloadNotifier.cancelNotification(context);
                                ActivityStack.getInstance().finishAll();
                            } else {
                                updateManager.cancelDownload();
                                DownloadNotifier.cancelNotification(context);
                            }
                        }
                    }, new UpdateDialog.UpdateDialogListener() {

                @Override
                public void back(boolean downloadFinish) {
                    // Clearing the cache makes the next showUpdateDialog call build a new dialog
                    // from the current updateInfo and context.
                    updateDialog = null;
                }
            });
            // The same Back-blocking listener guards the progress dialog and the forced prompt.
            updateDialog.setOnKeyListener(keyListener);
        }

        // In the forced branch the prompt is shown every time, with no daily limit and
        // setCancelable(false).
        if (MouseApplication.updateInfo.force_update) {
            new UpdatePrompDialog.Builder(context)
                    .setTitle("发现新版本")
                    .setMessage(
                            MouseApplication.updateInfo.getUpdate().getDesc())
                    .setNegativeButton(null, null)
                    .setPositiveButton("立即更新",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int which) {
                                    // The progress dialog is shown with a waiting message before
                                    // the download reports anything.
                                    updateDialog
                                            .showUpdateDialog("请稍等...");
                                    updateManager.startDownload(
                                            MouseApplication.updateInfo.getUpdate().getUrl(),
                                            null,
                                            true,
                                            new MessageCallback() {

                                                @Override
                                                public void onMessage(
                                                        String msg) {
                                                    // Each message refreshes the progress from the
                                                    // shared current task and replaces the dialog text
                                                    // with msg. In this forced branch the dialog is not
                                                    // dismissed when the download completes.
                                                    updateDialog
                                                            .setProgress(
                                                                    UpdateManager.currentTask
                                                                            .getDownloaded(),
                                                                    UpdateManager.currentTask
                                                                            .getTotalSize());
                                                    updateDialog
                                                            .showUpdateDialog(msg);
                                                }
                                            });
                                }
                            }).setCancelable(false).show()
                    .setOnKeyListener(keyListener);
        } else {
            // A manual check skips the daily limit. Because || short-circuits, shouldShowUpdate is
            // not called then, so a manual check leaves the stored show time unchanged.
            if (manual || shouldShowUpdate(context)) {
                new UpdatePrompDialog.Builder(context)
                        .setTitle("发现新版本")
                        .setMessage(
                                MouseApplication.updateInfo.getUpdate().getDesc())
                        .setNegativeButton("稍后再说", null)
                        .setPositiveButton("立即更新",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int which) {
                                        updateDialog
                                                .showUpdateDialog("请稍等...");
                                        updateManager.startDownload(
                                                MouseApplication.updateInfo.getUpdate().getUrl(),
                                                null,
                                                true,
                                                new MessageCallback() {
                                                    @Override
                                                    public void onMessage(
                                                            String msg) {
                                                        // The guard covers the cached dialog having been
                                                        // cleared by its second listener while the download
                                                        // keeps sending messages.
                                                        if (updateDialog != null) {
                                                            updateDialog
                                                                    .setProgress(
                                                                            UpdateManager.currentTask
                                                                                    .getDownloaded(),
                                                                            UpdateManager.currentTask
                                                                                    .getTotalSize());
                                                            updateDialog
                                                                    .showUpdateDialog(msg);
                                                            // Only a message equal to the download-complete text
                                                            // closes the progress dialog; any other message just
                                                            // updates it.
                                                            if ("下载完成"
                                                                    .equals(msg)) {
                                                                updateDialog
                                                                        .dismiss();
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                }).show();
            }
        }
    }

    /**
     * 是否显示更新对话框
     */
    public static boolean shouldShowUpdate(Context context) {
        // The check also records the showing. If the stored time, 0 when never saved, is not on
        // the same day as now according to DateUtils.isSameDay, the current time is stored and
        // true is returned. For example, with no stored value the result is true and now is saved,
        // and a second call on the same day then returns false.
        boolean result = false;
        long lastShowTime = (long) SharedPrefsUtil.getPreference(context,
                "LAST_SHOW_TIME", 0l);
        if (!DateUtils.isSameDay(lastShowTime, System.currentTimeMillis())) {
            SharedPrefsUtil.putPreference(context,
                    "LAST_SHOW_TIME",
                    System.currentTimeMillis());
            result = true;
        }
        return result;
    }
}

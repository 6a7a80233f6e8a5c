/*
 * Downloads an app update and reacts to each progress callback from DownloadJobManager.
 * startDownload sets the message callback, registers this object as the manager's listener and
 * creates the job; the manager then calls onProgress. onProgress reads the first job in the shared
 * job list into the static currentTask and turns its state into two strings: a longer one for the
 * notification and a shorter one for the MessageCallback. On result -1 it removes the job whose id
 * matches. When the job is finished, showInstallNotification and installApk both build the APK
 * path from currentTask, so onProgress must run before them.
 */
package com.obnovan.mouse.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.page.MainActivity;
import com.obnovan.utils.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class UpdateManager implements ProgressListener

{
    /**
     * Used for notifications and to launch the installer; set only in the constructor.
     */
    private Context context;
    /**
     * Id returned by createJob and used by cancelDownload; it stays 0 until startDownload runs.
     */
    private int downloadId;
    /**
     * Static flag that onProgress keeps true only while the current task is in DOWDING state.
     */
    public static boolean downloading = false;
    MessageCallback statusListener;
    /**
     * Static so that the static showInstallNotification can build the APK path. Each progress
     * callback overwrites it with the head of the job list.
     */
    public static DownloadTask currentTask;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onProgress(int jobId, int result) {

       // Status always comes from the job at index 0; jobId is used only further down, to choose
       // which job to remove.
       if(DownloadJobManager.getInstance().getJobs().size() != 0 ) {
           // 获取current job
           currentTask = DownloadJobManager.getInstance().getJobs().get(0);
           String text = null;
           String  callbackstr = null ;
           if (currentTask != null) {

               // 更新下载状态
               if (currentTask.getState() == DownloadState.FINEISHED && ( result==-1 )) {
                   text = "下载完成";
                   callbackstr = "下载完成";
                   DownloadNotifier.showNotification(context,"page.SplashAct",0,0,"下载完成");
                   // For resumable tasks the progress notification is replaced by a tappable
                   // install notification. The installer below is launched in either case.
                   if(currentTask.isResumable()){
                       DownloadNotifier.cancelNotification(context);
                       showInstallNotification(
                               "准备安装",
                               "下载完成,准备安装新版本",
                               MainActivity.class);

                   }
                   // The path is saveDir + "/" + fileName, built the same way as in
                   // showInstallNotification.
                   installApk(context,new File(currentTask.getSaveDir().getPath() +"/"+currentTask.getFileName()));
               }  else if (currentTask.getState() == DownloadState.ERRO) {
                   // Errors are reported only for resumable tasks. Otherwise text stays null, so
                   // the notification is not updated and the callback receives null.
                   if(currentTask.isResumable()) {
                       text = "地址无效或服务器无响应";
                       callbackstr = "地址无效或服务器无响应";
                       DownloadNotifier.showNotification(context, "page.SplashAct", 0, 0, "地址无效或服务器无响应");
                   }
               }else if (currentTask.getState() == DownloadState.CONNING) {
                   text = "连接中...";
                   callbackstr = "连接中...";
               } else if (currentTask.getState() == DownloadState.SETTING) {
                   text = "初始化文件...";
                   callbackstr = "初始化文件...";
               } else if (currentTask.getState() == DownloadState.SETERRO) {
                   text = "初始化文件失败,请检查sd卡剩余空间.";
                   callbackstr = "初始化文件失败,请检查sd卡剩余空间.";
               }  else if (currentTask.getState() == DownloadState.DOWDING) {
                   downloading = true;
                   // Float division before scaling. For example, 3145728 of 10485760 bytes gives
                   // 0.3 * 100 = 30. A total size of 0 gives Infinity or NaN, which the int cast
                   // turns into Integer.MAX_VALUE or 0.
                   int progress = (int) ((float) currentTask.getDownloaded() / currentTask.getTotalSize() * 100);
                   text = "已下载：" + progress + "%";
                   // Bytes to MiB. For example, 10485760 / 1024 / 1024 = 10.0, so the callback
                   // gets "3.00M / 10.00M".
                   float totalSize = (float) currentTask.getTotalSize() / 1024 / 1024;
                   float downLoaded = (float) currentTask.getDownloaded() / 1024 / 1024;
                   DecimalFormat df = new DecimalFormat("##0.00");
                   callbackstr = df.format(downLoaded) + "M / " + df.format(totalSize) + "M";
               } else if (currentTask.getState() == DownloadState.PASUE) {
                   int progress = (int) ((float) currentTask.getDownloaded() / currentTask.getTotalSize() * 100);
                   // A pauseRequest of 1 picks the paused label and any other value picks the
                   // waiting label. The notification adds the percentage; the callback gets the
                   // label only.
                   if(currentTask.pauseRequest == 1){
                       text = "任务暂停" + "   已下载：" + progress + "%";
                       callbackstr = "任务暂停";
                   }else{
                       text = "任务等待" + "   已下载：" + progress + "%";
                       callbackstr = "任务等待";
                   }
               }

               // statusListener is set only by startDownload. It receives null for any state not
               // matched above.
               statusListener.onMessage(callbackstr);
               // 下载完成 后 。
               // 从任务列表移除该任务
               if (result == -1) {
                   // The removal runs under the list's own lock and stops at the first matching
                   // id. If no id matches, the list is left unchanged.
                   List<DownloadTask> list = DownloadJobManager.getInstance().getJobs();
                   synchronized (list) {
                       for (int i = 0; i < list.size(); i++) {
                           if (list.get(i).getJobId() == jobId) {
                               list.remove(i);
                               break;
                           }
                       }
                   }
               }

               // 更新通知
               if (!TextUtils.isEmpty(text)) {
                   // The finished case is skipped because its branch already posted its own
                   // notifications. downloading is recomputed here so it drops to false once the
                   // state leaves DOWDING.
                   if (!"下载完成".equals(text)) {
                       downloading = currentTask.getState() == DownloadState.DOWDING;
                       if(currentTask.isResumable()){
                           DownloadNotifier.showNotification(context, "page.SplashAct", 0, 0, text);

                       }
                   }

               }
               Logger.log("SystemUpdate", "SystemUpdateresult：" + text);
           }
       }
    }
    public UpdateManager(Context cxt) {
        context = cxt;
    }
    /**
     * The listener is registered before the job is created, so the job's first callbacks already
     * reach onProgress.
     */
    public void startDownload(String url, String category, boolean resumable, final MessageCallback resultListener) {
        statusListener =   resultListener ;
        DownloadJobManager.getInstance().setListener(this);
        downloadId = DownloadJobManager.getInstance().createJob(
                context, "1", url, StorageUtil.getDownloadDir(), category , 1 ,resumable);
    }
    /**
     * Removes the job by the id stored from the last startDownload.
     */
    public void cancelDownload(){
        DownloadJobManager.getInstance().removeJob(downloadId);
    }

    /**
     * Builds a notification whose tap opens the downloaded APK in the package installer. It reads
     * the static currentTask, so it needs a prior onProgress call. The cls argument is not used.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showInstallNotification(String title, String
            text, Class<?> cls) {
        Context mContext = MouseApplication.getAppContext();
        NotificationManager notifyMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // Below Android N a file Uri is used. From N on, a file Uri handed to another app throws
        // FileUriExposedException, so a FileProvider content Uri with authority packageName +
        // ".fileprovider" is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            installIntent.setDataAndType(Uri.fromFile(new File(currentTask.getSaveDir().getPath() +"/"+currentTask.getFileName())),"application/vnd.android.package-archive");
        } else {
            Uri contentUri =FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(currentTask.getSaveDir().getPath() +"/"+currentTask.getFileName()));
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件

        }
        // Required when starting an activity from a non-activity context.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                installIntent, 0);

        //通知栏消息
        Notification.Builder builder = new Notification.Builder(
                mContext);
        builder.setSmallIcon(R.mipmap.icon_logo);
        builder.setTicker("小花鼠");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // R.string.app_name serves as the notification id, so each new call replaces the previous
        // install notification.
        notifyMgr.notify(R.string.app_name,
                builder.build());
    }
    /**
     * Starts the installer immediately instead of waiting for a tap. The Uri rules are the same as
     * in showInstallNotification.
     */
    public static void installApk(Context cxt, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        } else {
            Uri contentUri =FileProvider.getUriForFile(cxt, cxt.getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件

        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        cxt.startActivity(intent);
        // When the update is forced, the process exits right after handing the APK to the
        // installer.
        if(MouseApplication.updateInfo.force_update) {
            System.exit(0);
        }
    }
}

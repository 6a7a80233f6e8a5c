/*
 * Posts or cancels one app notification whose tap launches an activity of this app named by
 * targetClass. The NotificationManager is fetched from the first context given and cached
 * statically. Both methods use the same static notification id, so a new notification replaces the
 * previous one and cancelNotification removes it.
 */
package com.obnovan.mouse.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.obnovan.mouse.R;

public class DownloadNotifier {

    public static int notificationId = 0;
    private static NotificationManager notificationManager = null;

    private static NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * The activity name is the package name plus "." plus targetClass, so a targetClass of
     * "ui.MainActivity" gives the package name followed by ".ui.MainActivity". A what of 11 marks
     * the notification ongoing so the user cannot swipe it away; other values add no flags. The
     * notificationId parameter is not used for posting: notify takes the static field.
     */
    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showNotification(Context context, String targetClass, int what,
                                        int notificationId, String note) {
        String tag = context.getString(R.string.app_name);

        // 设置一个pending intent 点击notification时响应的页面.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName()
                + "." + targetClass));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 and no flags, so repeated calls with the same target share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.icon_logo);
        builder.setTicker("小花鼠");
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentTitle(tag);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(note);
        Notification notification = builder.build();

        switch (what) {
            case 11:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                break;
            case 12:
                break;
            default:
                if (!TextUtils.isEmpty(note)) {
                }
                break;
        }

        getNotificationManager(context).notify(DownloadNotifier.notificationId, notification);
    }

    public static void cancelNotification(Context context) {
        getNotificationManager(context).cancel(DownloadNotifier.notificationId);
    }

}

/*
 * Process-wide registry of live activities: BaseActivity adds each one in onCreate and removes it
 * in onDestroy, and room screens are tracked in a second list. finishAll closes every registered
 * activity. When roomEnabled is set, openRoom replaces any open room screens with a new
 * RoomActivity.
 */
package com.obnovan.mouse.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.page.RoomActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ActivityStack instance = null;
    private List<Activity> activities = new ArrayList<Activity>();

    private List<Activity> roomActivities = new ArrayList<Activity>();
    public static boolean roomEnabled;

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void removeActivity(Activity activity)
    {
        activities.remove(activity);
    }

    public void addActivity(Activity activity)
    {
        activities.add(activity);
    }

    public void addRoomActivity(Activity activity)
    {
        roomActivities.add(activity);
    }
    public void removeRoomActivity(Activity activity)
    {
        roomActivities.remove(activity);
    }


    public void finishAll()
    {
        // Finishing does not remove entries here; each activity leaves the list through its own
        // onDestroy.
        for(Activity activity : activities)
        {
            if(activity != null)
            {
                activity.finish();
            }
        }
    }


    /**
     * Does nothing unless roomEnabled is set.
     */
    public void openRoom(final Context context,int roomId) {

        if(roomEnabled == true) {

            // 告诉原先关闭房间的动作
            EventBusManager.getInstance().post(new RoomEvent.CloseRoom());

            final Intent intent = new Intent(context, RoomActivity.class);
            intent.putExtra("roomId", roomId);
            // The new room starts 100 ms later on the calling thread's Looper, after the CloseRoom
            // event and the finish calls below have run. The finished room activities stay in
            // roomActivities until removeRoomActivity is called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                context.startActivity(intent);
                }
            }, 100);

            for(Activity activity : roomActivities)
            {
                if(activity != null)
                {
                    activity.finish();
                }
            }
        }

    }

    public void startActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }

    public void startActivityWithExtras(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        intent.putExtras(bundle);
        // The context must be an Activity or the cast throws; results come back with request code
        // 0.
        Activity activity = (Activity)context;
        activity.startActivityForResult(intent, 0);
    }





}

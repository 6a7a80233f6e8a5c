package com.obnovan.mouse.page;

import android.os.Bundle;
import android.widget.TextView;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.CallBack.RoomEventCallBack;
import com.obnovan.mouse.capi.Community;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.utils.SharedPrefsUtil;

/**
 * The voice room: opens the room given by the "roomId" extra in the engine for the signed-in
 * user, and closes it when the screen goes.
 */
public class RoomActivity extends BaseActivity implements RoomEventCallBack {

    private long roomHandle;
    private int roomId;
    /** The room's game handle, for the avoid-number game. */
    public long roomGameHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle bundle) {
        roomId = getIntent().getIntExtra("roomId", 0);
        ((TextView) findViewById(R.id.act_room_tv_id)).setText("ID:" + roomId);
        ActivityStack.roomEnabled = true;
        ActivityStack.getInstance().addRoomActivity(this);
        roomHandle = CommunityRoom.getInstance().alloc();
        SharedPrefsUtil.putPreference(this, "room_handle", roomHandle);
        CommunityRoom.getInstance().open(MouseApplication.userHandle, roomHandle, 0, "", this);
        CommunityRoom.getInstance().join(roomHandle, roomId, "");
    }

    @Override
    public void onRoomEvent(long handle, long eventId) {
        Community.getInstance().releaseEvent(Community.getInstance().getEvent(eventId));
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeRoomActivity(this);
        CommunityRoom.getInstance().close(roomHandle);
        CommunityRoom.getInstance().free(roomHandle);
        super.onDestroy();
    }
}

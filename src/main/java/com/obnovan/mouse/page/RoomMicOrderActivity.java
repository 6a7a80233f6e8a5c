/*
 * Lists a room's mic queue and the users now on mic, and lets the current user act on queued
 * users. The queue is fetched through CommunityRoom and arrives as a RoomMicOrderList event.
 * On-mic rows start from the intent extra and are replaced by MicListChange events. Tapping a
 * queued row expands its action panel. Each panel button either posts an event and closes the
 * screen, or calls CommunityRoom with roomHandle and the user's ID. A timer drives the handler,
 * which redraws on-mic rows so their remaining time counts down from micTime.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomUsers.Users;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent.MicListChange;
import com.obnovan.mouse.capi.event.RoomEvent.RoomAtUser;
import com.obnovan.mouse.capi.event.RoomEvent.RoomMicOrderList;
import com.obnovan.mouse.capi.event.RoomEvent.RoomSendGift;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.widget.ImageViewRoomUserHead;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.mouse.widget.timer.MyTimer;
import com.obnovan.utils.ForbidSpeakHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomMicOrderActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG=RoomMicOrderActivity.class.getSimpleName();

    private RecyclerView micOrderRecycler;
    private RoomMicOrderWaitAdapter waitAdapter;
    private List<Users> waitUsers;
    private Users clickedUser;
    /**
     * Room handle from the intent extra "room_handle", or 0 when absent. Every CommunityRoom call
     * made here uses it.
     */
    private long roomHandle;
    private RecyclerView onMicRecycler;
    private RoomMicOrderOnMicAdapter onMicAdapter;
    private List<Users> onMicUsers;
    private Users myUser;
    /**
     * Allowed mic time in seconds from the intent extra "micTime", or 0 when absent. The on-mic
     * countdown subtracts from it.
     */
    private int micTime;
    private MyTimer micTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_mic_order);
        setCommenStatusBar();
        // Registration comes before initView, which sends the mic-order query, so the subscribers
        // are in place before any reply event.
        EventBusManager.getInstance().register(this);
        roomHandle=getIntent().getLongExtra("room_handle",0l);
        micTime=getIntent().getIntExtra("micTime",0);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("麦序列表");
        setFinish();
        setupViews();
        loadMicOrder();
    }

    private void loadMicOrder() {
        CommunityRoom.getInstance().queryMicOrder(roomHandle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMicOrderList(RoomMicOrderList microderList){
        // The field is replaced by the list from the event together with the adapter's rows, so
        // click positions index the rows shown. Only a non-empty order replaces the rows.
        List<Users> order=microderList.roomMicOrder.getOrder();
        if (order!=null&&order.size()>0){
            waitUsers=order;
            waitAdapter.setNewData(waitUsers);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMicListChange(MicListChange micListChange){
        // A null list leaves the current rows unchanged. An empty list is accepted and clears
        // them, unlike the queue handler above.
        if (micListChange.mDatasRoomSpeakerInfo!=null){
            onMicAdapter.setNewData(micListChange.mDatasRoomSpeakerInfo);
        }
    }

    private void setupViews() {
        // Both casts assume the launching intent put a List of Users and a Users under these keys.
        // myUser is read in every wait-row bind, so it must be present.
        onMicUsers= (List<Users>) getIntent().getSerializableExtra("mDatasRoomSpeakerInfo");
        myUser= (Users) getIntent().getSerializableExtra("mRoomUserInfo");

        waitUsers=new ArrayList<>();
        micOrderRecycler= (RecyclerView) findViewById(R.id.act_room_mic_order_recycler);
        micOrderRecycler.setLayoutManager(new LinearLayoutManager(this));
        onMicRecycler= (RecyclerView) findViewById(R.id.act_room_mic_order_recycler_onmic);
        onMicRecycler.setLayoutManager(new LinearLayoutManager(this));
        waitAdapter=new RoomMicOrderWaitAdapter(R.layout.item_room_users,waitUsers);
        waitAdapter.setEnableLoadMore(false);
        waitAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Flips only the tapped user's expanded flag and redraws that one row.
                // convertWaitUser then shows or hides the row's pop_layout from the flag.
                waitUsers.get(position).setExpanded(!waitUsers.get(position).isExpanded());
                waitAdapter.notifyItemChanged(position);
            }
        });
        waitAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Kept in a field so the shut-up, manager, guest and mic branches below read the
                // same user the panel belongs to.
                clickedUser=waitUsers.get(position);
                switch (view.getId()) {
                    case R.id.pop_room_user_tv_chat:
                        // Chat and gift hand the chosen user to other subscribers as an event,
                        // then close this screen so they can act on it.
                        EventBusManager.getInstance().post(new RoomAtUser(false,waitUsers.get(position)));
                        finish();
                        break;
                    case R.id.pop_room_user_tv_gift:
                        EventBusManager.getInstance().post(new RoomSendGift(waitUsers.get(position)));
                        finish();
                        break;
                    case R.id.pop_room_user_tv_shutup:
                        // The forbid-speak dialog is anchored to the activity's main layout and
                        // gets the room handle and the clicked user's ID.
                        ForbidSpeakHelper.showForbidSpeakDialog(RoomMicOrderActivity.this,findViewById(R.id.act_room_mic_order_main),roomHandle,clickedUser.getUser());
                        break;
                    case R.id.pop_room_user_tv_set_manager:
                        CommunityRoom.getInstance().setUserTop(roomHandle,clickedUser.getUser(),1);
                        break;
                    case R.id.pop_room_user_tv_guest:
                        CommunityRoom.getInstance().guestManager(roomHandle,clickedUser.getUser(),1);
                        break;
                    case R.id.pop_room_user_tv_mic1:
                        // The mic1, mic2 and mic3 buttons map to mic indexes 0, 1 and 2. After the
                        // request the user is removed from the local queue at the tapped position,
                        // and the whole list is redrawn because the positions after it shift.
                        CommunityRoom.getInstance().setMicUser(roomHandle,0,clickedUser.getUser());
                        waitUsers.remove(position);
                        waitAdapter.notifyDataSetChanged();
                        break;
                    case R.id.pop_room_user_tv_mic2:
                        CommunityRoom.getInstance().setMicUser(roomHandle,1,clickedUser.getUser());
                        waitUsers.remove(position);
                        waitAdapter.notifyDataSetChanged();
                        break;
                    case R.id.pop_room_user_tv_mic3:
                        CommunityRoom.getInstance().setMicUser(roomHandle,2,clickedUser.getUser());
                        waitUsers.remove(position);
                        waitAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });
        onMicAdapter=new RoomMicOrderOnMicAdapter(R.layout.item_room_mic_order_onmic,onMicUsers);
        micOrderRecycler.setAdapter(waitAdapter);
        onMicRecycler.setAdapter(onMicAdapter);
        micOrderRecycler.addItemDecoration(new RecycleViewDivider(
                  this, LinearLayoutManager.HORIZONTAL, 2, R.color.divider));
        onMicRecycler.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.HORIZONTAL, 2, R.color.divider));

        // The handler passed here is the one that redraws on-mic rows on message what 1. The timer
        // is cancelled in onDestroy.
        micTimer = new MyTimer(24*60*60*1000, 1000, handler);
        micTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    public class RoomMicOrderWaitAdapter extends BaseQuickAdapter<Users,BaseViewHolder> {

        public RoomMicOrderWaitAdapter(int layoutResId, List<Users> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Users item) {
            convertWaitUser(helper, item);
        }


        /**
         * Fills a queued-user row and decides which panel actions the viewer sees. The choice
         * depends on whether myUser and the row's user fall in the rule set 50, 95, 100, 120, 254
         * or 255, and on how their rules compare.
         */
        protected void convertWaitUser(BaseViewHolder helper, Users item) {
            ((ImageViewRoomUserHead)helper.getView(R.id.item_room_users_ImageViewRoomUserHead)).setData(40,40,item.getFace(),-1,-1,item.getRule(),item.getMicIndex(),item.getNobility());
            helper.setText(R.id.item_room_users_name,item.getName())
                    .setText(R.id.item_room_users_id,"ID:"+item.getUser());
            LinearLayout popLayout=(LinearLayout)helper.getView(R.id.pop_layout);
            if (item.isExpanded()){
                popLayout.setVisibility(View.VISIBLE);
            }else {
                popLayout.setVisibility(View.GONE);
            }
            helper.setText(R.id.item_room_users_rule, NobilityUtils.getNobilityTitle(item.getRule()));

            // the current user holds a management role
            if(myUser.getRule()==50||myUser.getRule()==95||myUser.getRule()==100||myUser.getRule()==120||myUser.getRule()==254||myUser.getRule()==255){
                // Viewer in the rule set and target outside it: the middle actions and shut-up are
                // shown, and the mic-assign row is shown only if the target is not on mic.
                if(item.getRule()!=50&&item.getRule()!=95&&item.getRule()!=100&&item.getRule()!=120&&item.getRule()!=254&&item.getRule()!=255){
                    helper.getView(R.id.pop_room_user_line1).setVisibility(View.VISIBLE);
                    helper.getView(R.id.pop_room_user_ll_middle).setVisibility(View.VISIBLE);
                    helper.getView(R.id.pop_room_user_line2).setVisibility(View.VISIBLE);
                    if (item.isOnMic()){
                        helper.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
                    }else {
                        helper.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.VISIBLE);
                    }
                    helper.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.VISIBLE);
                    helper.getView(R.id.pop_room_user_line_shutup).setVisibility(View.VISIBLE);
                }else if(myUser.getRule()>=item.getRule()){
                    helper.getView(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
                    helper.getView(R.id.pop_room_user_line2).setVisibility(View.GONE);

                    helper.getView(R.id.pop_room_user_line_shutup).setVisibility(View.VISIBLE);
                    helper.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.VISIBLE);
                    if (item.isOnMic()){
                        helper.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
                        helper.getView(R.id.pop_room_user_line1).setVisibility(View.GONE);
                    }else {
                        helper.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.VISIBLE);
                        helper.getView(R.id.pop_room_user_line1).setVisibility(View.VISIBLE);
                    }
                }else {
                    helper.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
                    helper.getView(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
                    helper.getView(R.id.pop_room_user_line1).setVisibility(View.GONE);
                    helper.getView(R.id.pop_room_user_line2).setVisibility(View.GONE);
                    helper.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);

                    helper.getView(R.id.pop_room_user_line_shutup).setVisibility(View.GONE);
                }
            }else {
                helper.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
                helper.getView(R.id.pop_room_user_line_shutup).setVisibility(View.GONE);
                helper.getView(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
                // Viewer outside the rule set: only line1 stays visible and every management
                // action is hidden.
                helper.getView(R.id.pop_room_user_line1).setVisibility(View.VISIBLE);
                helper.getView(R.id.pop_room_user_line2).setVisibility(View.GONE);
                helper.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);

                // When the row is the viewer's own entry and the viewer is on mic, the shut-up
                // divider is shown although the shut-up button stays hidden.
                if(item.getUser() == myUser.getUser()&&myUser.isOnMic()){
                    helper.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
                    helper.getView(R.id.pop_room_user_line_shutup).setVisibility(View.VISIBLE);
                }

            }

            // Registers the panel buttons so taps reach the OnItemChildClickListener set up in
            // setupViews with the row position.
            helper.addOnClickListener(R.id.pop_room_user_tv_chat).
                    addOnClickListener(R.id.pop_room_user_tv_gift).
                    addOnClickListener(R.id.pop_room_user_tv_shutup).
                    addOnClickListener(R.id.pop_room_user_tv_set_manager).
                    addOnClickListener(R.id.pop_room_user_tv_guest).
                    addOnClickListener(R.id.pop_room_user_tv_mic1).
                    addOnClickListener(R.id.pop_room_user_tv_mic2).
                    addOnClickListener(R.id.pop_room_user_tv_mic3);
            ImageView ivNobility= (ImageView) helper.getView(R.id.item_room_users_iv_nobility);
            NobilityUtils.setNobilityIcon(ivNobility,item.getNobility());

        }
    }

    public class RoomMicOrderOnMicAdapter extends BaseQuickAdapter<Users,BaseViewHolder> {

        public RoomMicOrderOnMicAdapter(int layoutResId, @Nullable List<Users> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Users item) {
            convertOnMicUser(helper,item);
        }

        protected void convertOnMicUser(BaseViewHolder helper, Users item) {
            helper.setText(R.id.item_room_mic_order_onmic_tv_name,item.getName());
            ((ImageViewRoomUserHead)helper.getView(R.id.item_room_mic_order_onmic_ImageViewRoomUserHead)).setData(40,40,item.getFace(),-1,-1,item.getRule(),item.getMic(),item.getNobility());
            // Remaining seconds are micTime minus item.getTime() minus the whole seconds since the
            // item was received. For example, micTime 300, time 100 and a receive 50,000 ms ago
            // give 300-100-50 = 150. That is over 60, so it shows "2分30秒".
            int secondsLeft= (int) (micTime-item.getTime()-(System.currentTimeMillis()-item.getReceiveTimestamp())/1000);
            // Negative results are clamped to 0 so an overrun never shows a negative time. Exactly
            // 60 takes the seconds-only branch below.
            if(secondsLeft<0){secondsLeft=0;}
            if (secondsLeft>60){
                helper.setText(R.id.item_room_mic_order_onmic_tv_mictime,secondsLeft/60+"分"+secondsLeft%60+"秒");
            }else {
                helper.setText(R.id.item_room_mic_order_onmic_tv_mictime,secondsLeft+"秒");
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops event delivery to the finished activity. Cancelling the timer stops
        // further redraw messages.
        EventBusManager.getInstance().unregister(this);
        micTimer.cancel();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Redrawing every on-mic row re-runs convertOnMicUser, which recomputes each
                    // countdown from the current clock.
                    onMicAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
}

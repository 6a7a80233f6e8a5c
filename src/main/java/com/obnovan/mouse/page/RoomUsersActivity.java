/*
 * Shows a room's users, received through the launching Intent, in a list. Tapping a row opens an
 * action panel under it, and the buttons in that panel depend on the viewer's rule value, the row
 * user's rule value and the row user's mic state. Some actions post a RoomEvent on the event bus
 * and close the screen; others call CommunityRoom with the room handle from the Intent. The
 * activity and its adapter share one users list object, so flag changes made on it appear once the
 * adapter is notified. Mic-list events arrive on the main thread, rewrite each user's mic number
 * and on-mic flag from the newest speaker list, and redraw only the rows whose flag changed.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomMic;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.widget.ImageViewRoomUserHead;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.ForbidSpeakHelper;
import com.obnovan.utils.Logger;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomUsersActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RoomUsersAdapter adapter;

    /**
     * Comes from the Intent's "mDatasUsers" extra. The adapter is built on this same list object,
     * so setExpanded and setOnMic calls made here are what the rows show after a notify call.
     */
    private List<RoomUsers.Users> users;
    /**
     * Mic slots from the Intent. The three mic buttons take entries 0, 1 and 2 by position and
     * pass each entry's own getIndex value to setMicUser, not the position.
     */
    private List<RoomMic.Mic> mics;
    private View emptyView;
    private View errorView;

    /**
     * The viewing user. bindItem reads its rule value to choose the panel buttons, and
     * onEventMicListChange keeps its on-mic flag in step with the speaker list.
     */
    private RoomUsers.Users currentUser;
    /**
     * User of the row whose panel button was last tapped. Its mic state is refreshed from
     * speakerInfos before the action runs.
     */
    private RoomUsers.Users clickedUser;
    /**
     * Read from the "room_handle" extra, or 0 if it is absent, and passed to every CommunityRoom
     * call on this screen.
     */
    private long roomHandle;
    /**
     * Current speakers, each with a user id and a mic number. The list starts from the Intent and
     * each MicListChange event replaces it whole.
     */
    private List<RoomUsers.Users> speakerInfos;

    private final String TAG = "RoomUsersActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_users);
        this.setCommenStatusBar();
        // Registered before any view is built and unregistered in onDestroy, so mic-list events
        // reach this screen only while it exists.
        EventBusManager.getInstance().register(this);

        roomHandle = getIntent().getLongExtra("room_handle",0);
        // Must run after setContentView. loadIntentData inside initView looks up views, and the
        // empty and error views are inflated against the recycler's parent.
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("用户列表");
        setFinish();
        loadIntentData();
        // recyclerView has to be assigned by loadIntentData before this line, because its parent
        // is the inflation root. Tapping either the empty view or the error view runs onRefresh
        // again.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomUsersActivity.this.onRefresh();
            }
        });
        errorView = getLayoutInflater().inflate(R.layout.error_view, (ViewGroup) recyclerView.getParent(), false);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomUsersActivity.this.onRefresh();
            }
        });
    }

    private void loadIntentData(){
        currentUser = (RoomUsers.Users) getIntent().getSerializableExtra("mRoomUserInfo");
        users = (List<RoomUsers.Users>) getIntent().getSerializableExtra("mDatasUsers");
        mics = (List<RoomMic.Mic>) getIntent().getSerializableExtra("mDatasMic");
        speakerInfos = (List<RoomUsers.Users>) getIntent().getSerializableExtra("mDatasRoomSpeakerInfo");

        //初始化Recycler
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.act_room_users_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RoomUsersAdapter(R.layout.item_room_users, users);//绑定adapter与数据的关系
        adapter.setEnableLoadMore(false);//禁止上拉加载
        swipeRefreshLayout.setEnabled(false);//禁止下拉刷新
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                if(users.get(i).getUser() == currentUser.getUser()){//点自己不行
                    return;
                }
                // Tapping an open row closes only that row. Tapping another row first clears every
                // flag and then opens it, which needs a full redraw because any row may have been
                // open. Example: row 2 is open and row 5 is tapped; all flags are cleared, row 5
                // is set, and the whole list is redrawn.
                if(users.get(i).isExpanded()){
                    users.get(i).setExpanded(false);
                    adapter.notifyItemChanged(i);
                }else {
                    for (RoomUsers.Users user:users){
                        user.setExpanded(false);
                    }
                    users.get(i).setExpanded(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // The row's user is cached before the switch because the manager, mute and guest
                // actions act on clickedUser. syncClickedUserMic updates its on-mic flag and mic
                // number first.
                clickedUser = users.get(i);
                syncClickedUserMic();
                switch (view.getId()){
                    case R.id.pop_room_user_tv_chat://@TA
                        // The false flag is passed to RoomAtUser as it is. RoomUsersForAtActivity
                        // sends its needDeleteAt value in the same argument.
                        EventBusManager.getInstance().post(new RoomEvent.RoomAtUser(false,users.get(i)));
                        finish();
                        break;
                    case R.id.pop_room_user_tv_gift://送礼物

                        EventBusManager.getInstance().post(new RoomEvent.RoomSendGift(users.get(i)));
                        finish();
                        break;
                    case R.id.pop_room_user_tv_set_manager://任命管理   1
                        // The trailing 1 goes to setUserTop unchanged. The row's rule value is not
                        // changed here, so the panel keeps its current buttons until the list
                        // entry changes.
                        CommunityRoom.getInstance().setUserTop(roomHandle,clickedUser.getUser(),1);
                        break;
                    case R.id.pop_room_user_tv_shutup://禁言
                        // The mute dialog is anchored on the screen's root view and receives the
                        // room handle and the target's user id.
                        ForbidSpeakHelper.showForbidSpeakDialog(RoomUsersActivity.this,findViewById(R.id.act_room_users_main),roomHandle,clickedUser.getUser());
                        break;
                    case R.id.pop_room_user_tv_guest://拉TA嘉宾
                        CommunityRoom.getInstance().guestManager(roomHandle,clickedUser.getUser(),1);
                        break;
                    case R.id.pop_room_user_tv_mic1://头麦
                        // The row is marked on-mic right after the request so that bindItem hides
                        // its mic buttons at once. The next MicListChange event sets the flag
                        // again from that event's speaker list.
                        CommunityRoom.getInstance().setMicUser(roomHandle,mics.get(0).getIndex(),clickedUser.getUser());
                        users.get(i).setOnMic(true);
                        adapter.notifyItemChanged(i);
                        break;
                    case R.id.pop_room_user_tv_mic2://二麦
                        CommunityRoom.getInstance().setMicUser(roomHandle,mics.get(1).getIndex(),clickedUser.getUser());
                        users.get(i).setOnMic(true);
                        adapter.notifyItemChanged(i);
                        break;
                    case R.id.pop_room_user_tv_mic3://三麦
                        CommunityRoom.getInstance().setMicUser(roomHandle,mics.get(2).getIndex(),clickedUser.getUser());
                        users.get(i).setOnMic(true);
                        adapter.notifyItemChanged(i);
                        break;
                    default:
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.HORIZONTAL, 2,
                R.color.divider));
    }

    /**
     * Scans speakerInfos by user id. The flag is cleared first, so a user who is not found ends up
     * off mic. On the first match both the flag and the mic number are copied. With an empty
     * speaker list the user stays off mic.
     */
    private void syncClickedUserMic(){
        clickedUser.setOnMic(false);
        for (int i=0;i<speakerInfos.size();i++){
            if(clickedUser.getUser() == speakerInfos.get(i).getUser()){
                clickedUser.setOnMic(true);
                clickedUser.setMicIndex(speakerInfos.get(i).getMic());
                break;
            }
        }
    }

    /**
     * Runs on the main thread, so it can touch the adapter directly. An empty speaker list clears
     * every on-mic flag, including currentUser's. Otherwise each user is matched to the speakers
     * by id, and only rows whose on-mic flag flips are redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMicListChange(RoomEvent.MicListChange event) {
        speakerInfos  = event.mDatasRoomSpeakerInfo;
        //初始化所有用户的头麦状态
        if(speakerInfos.size() == 0){
            currentUser.setOnMic(false);
            for (int i=0;i<users.size();i++){
                if(users.get(i).isOnMic()){
                    users.get(i).setOnMic(false);
                    adapter.notifyItemChanged(i);
                }
            }
        }else {
            for (int i=0;i<users.size();i++) {
                int matched = -1;
                for (int j = 0; j < speakerInfos.size(); j++) {
                    if(users.get(i).getUser() == speakerInfos.get(j).getUser()){
                        matched = j;
                        break;
                    }
                }
                //修改麦序号
                if(matched >= 0){//用户在麦上
                    // The mic number is copied on every match, even when no redraw follows. A user
                    // who moves from one mic to another keeps the on-mic flag, and the row shows
                    // the new number the next time it is bound.
                    users.get(i).setMicIndex(speakerInfos.get(matched).getMic());
                    if(!users.get(i).isOnMic()){//用户原本不在麦上
                        users.get(i).setOnMic(true);
                        // currentUser's flag is set by matching user id so that the viewer checks
                        // in bindItem see the new state.
                        if(currentUser.getUser() == users.get(i).getUser()){
                            currentUser.setOnMic(true);
                        }
                        adapter.notifyItemChanged(i);
                    }
                }else {//用户不在麦上
                    if(users.get(i).isOnMic()){//用户原本在麦上
                        users.get(i).setOnMic(false);
                        if(currentUser.getUser() == users.get(i).getUser()){
                            currentUser.setOnMic(false);
                        }
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        }
        Logger.log(TAG,speakerInfos.size()+"");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }

    /**
     * Gives the same users list to the adapter again after refreshDelay milliseconds and stops the
     * spinner; no data is reloaded. Pull-to-refresh is disabled in loadIntentData, so only the
     * click handlers on the empty and error views call this.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setNewData(users);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, refreshDelay);
    }

    /**
     * Delay in milliseconds for onRefresh. The field initialiser runs when the activity is
     * constructed, so declaring it after its use changes nothing.
     */
    private int refreshDelay = 1000;

    //===================== adapter=============================
    public class RoomUsersAdapter extends BaseQuickAdapter<RoomUsers.Users,BaseViewHolder> {
        /**
         * Built on the activity's users list, so rows show changes made to that list in place once
         * a notify call runs.
         */
        public RoomUsersAdapter(int layoutResId, List<RoomUsers.Users> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder holder, RoomUsers.Users item) {
            bindItem(holder,item);
        }

        /**
         * Sets every part of the row on each bind because rows are recycled. A visibility left
         * unset would carry over from the row last bound to this holder. Panel visibility follows
         * isExpanded; the button groups follow the viewer's and the row user's rule values.
         */
        protected void bindItem(BaseViewHolder holder, final RoomUsers.Users item) {
            ((ImageViewRoomUserHead) holder.getView(R.id.item_room_users_ImageViewRoomUserHead))
                    .setData(40,40,item.getFace(),-1,-1,item.getRule(),item.getMicIndex(),item.getNobility());
            holder.setText(R.id.item_room_users_name,item.getName())
                    .setText(R.id.item_room_users_id,"ID:"+item.getUser());
            LinearLayout popLayout = (LinearLayout) holder.getView(R.id.pop_layout);
            if(item.isExpanded()){
                popLayout.setVisibility(View.VISIBLE);
            }else {
                popLayout.setVisibility(View.GONE);
            }
            holder.setText(R.id.item_room_users_rule, NobilityUtils.getNobilityTitle(item.getRule()));
            // Checks the viewer: only the six rule values listed here unlock management buttons. A
            // viewer with any other value takes the last branch.
            if(currentUser.getRule() == 50 || currentUser.getRule() ==95 || currentUser.getRule() ==100 || currentUser.getRule() ==120 || currentUser.getRule() ==254 || currentUser.getRule() ==255){
                if(item.getRule() ==50 || item.getRule() ==95 || item.getRule() ==100 || item.getRule() ==120 || item.getRule() ==254 || item.getRule() ==255){
                    // Viewer and target are both in the listed set. The viewer gets mute, and gets
                    // the bottom group while the target is off mic, only when the viewer's value
                    // is at least the target's. Example: a viewer with 100 and a target with 95
                    // shows them; a viewer with 95 and a target with 100 hides the mute, middle
                    // and bottom groups. Equal values pass.
                    if(currentUser.getRule()>=item.getRule()){
                        holder.getView(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_line2).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.VISIBLE);
                        holder.getView(R.id.pop_room_user_line_shutup).setVisibility(View.VISIBLE);

                        if(item.isOnMic()){
                            holder.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
                            holder.getView(R.id.pop_room_user_line1).setVisibility(View.GONE);
                        }else {
                            holder.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.VISIBLE);
                            holder.getView(R.id.pop_room_user_line1).setVisibility(View.VISIBLE);
                        }
                    }else {
                        holder.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_line1).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_line2).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
                        holder.getView(R.id.pop_room_user_line_shutup).setVisibility(View.GONE);
                    }
                }else {//普通用户
                    // The target is outside the listed set: the middle group and mute are shown,
                    // and the bottom group is shown only while the target is off mic.
                    holder.getView(R.id.pop_room_user_line1).setVisibility(View.VISIBLE);
                    holder.getView(R.id.pop_room_user_ll_middle).setVisibility(View.VISIBLE);
                    holder.getView(R.id.pop_room_user_line2).setVisibility(View.VISIBLE);
                    if(item.isOnMic()){
                        holder.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
                    }else {
                        holder.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.VISIBLE);
                    }
                    holder.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.VISIBLE);
                    holder.getView(R.id.pop_room_user_line_shutup).setVisibility(View.VISIBLE);
                }
            }else {//自己是普通用户  只管自己麦上的人
                // On the viewer's own row, while the viewer is on mic, only the mute separator
                // stays visible; the mute button itself is hidden in both branches.
                if(item.getUser() == currentUser.getUser() && currentUser.isOnMic()){
                    holder.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
                    holder.getView(R.id.pop_room_user_line_shutup).setVisibility(View.VISIBLE);
                }else {
                    holder.getView(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
                    holder.getView(R.id.pop_room_user_line_shutup).setVisibility(View.GONE);
                }
                holder.getView(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
                holder.getView(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
                holder.getView(R.id.pop_room_user_line2).setVisibility(View.GONE);
                holder.getView(R.id.pop_room_user_line1).setVisibility(View.VISIBLE);
            }
            // Child clicks are registered on every bind so that taps reach onItemChildClick with
            // the row's position.
            holder.addOnClickListener(R.id.pop_room_user_tv_chat)
                    .addOnClickListener(R.id.pop_room_user_tv_gift)
                    .addOnClickListener(R.id.pop_room_user_tv_shutup)
                    .addOnClickListener(R.id.pop_room_user_tv_set_manager)
                    .addOnClickListener(R.id.pop_room_user_tv_guest)
                    .addOnClickListener(R.id.pop_room_user_tv_mic1)
                    .addOnClickListener(R.id.pop_room_user_tv_mic2)
                    .addOnClickListener(R.id.pop_room_user_tv_mic3);
            NobilityUtils.setNobilityIcon((ImageView) holder.getView(R.id.item_room_users_iv_nobility),item.getNobility());
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        EventBusManager.getInstance().unregister(this);
    }
}

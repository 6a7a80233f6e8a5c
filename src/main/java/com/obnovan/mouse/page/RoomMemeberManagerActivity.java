/*
 * Lists a room's members and lets the signed-in user manage those ranked below them. queryMembers
 * asks CommunityRoom for the members. The pages come back as RoomEvent.RoomMemebersEvent and are
 * split into the shown list and an applicants list, and the message icon opens
 * RoomMemeberMessageManagerActivity with the applicants. Tapping a row expands it to show its
 * actions: the personal homepage, a rule change in RoomMemberRuleActivity, and removal. A
 * RoomEvent.RoomMember reply, from removal or a rule change, either shows the failure reason or
 * triggers a fresh query.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomMembers;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.im.activity.PersonalHomepageActivity;
import com.obnovan.mouse.widget.recyclerView.MyLinearLayoutManager;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 家族成员列表管理页面
 */

public class RoomMemeberManagerActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = RoomMemeberManagerActivity.class.getSimpleName();
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageView messageIcon;
    private RoomMemeberManagerAdapter adapter;
    /**
     * All members received so far across pages; displayedMembers and applicants are filtered from
     * it.
     */
    private List<RoomMembers.Member> members;
    /**
     * This same list instance is given to the adapter, so clearing and refilling it changes what
     * the list shows.
     */
    private List<RoomMembers.Member> displayedMembers;
    private List<RoomMembers.Member> applicants;
    private long roomHandle; // 房间句柄
    private long userId; // 登录用户ID
    private int deletePosition; // delete 点击位置
    /**
     * Read from the "mRoomUserInfo" extra in onCreate before initView. Its rule decides on each
     * row whether the rule and delete actions appear, so it must be present before rows bind.
     */
    private RoomUsers.Users currentUser; // 当前登录用户

    /***
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_member_manager);
        ActivityStack.getInstance().addRoomActivity(this);
        setCommenStatusBar();
        EventBusManager.getInstance().register(this);
        currentUser = (RoomUsers.Users) getIntent().getSerializableExtra("mRoomUserInfo");
        initView(savedInstanceState);
    }

    /***
     * 初始化控件
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("家族成员");
        setFinish();
        messageIcon = (ImageView) findViewById(R.id.common_control_right_iv);
        messageIcon.setOnClickListener(this);
        messageIcon.setImageResource(R.mipmap.icon_message);// 设置统一消息管理图表
        messageIcon.setVisibility(View.VISIBLE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_room_memeber_manager_swipeRefresh);
        // Pull-to-refresh is switched off, so the list only reloads through queryMembers.
        refreshLayout.setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.act_room_memeber_manager_recycler);
        recyclerView.addItemDecoration(new RecycleViewDivider(this,
            LinearLayoutManager.HORIZONTAL, 1, R.color.line_divider));
        // setupRecycler creates the lists and adapter before the first query, so they exist when
        // its reply is handled.
        setupRecycler();

        // Both values default to 0 when no preference is stored. userId is compared with each
        // row's user to keep the own row from expanding.
        roomHandle = (long) SharedPrefsUtil.getPreference(this, "room_handle", 0L);
        userId = (long) SharedPrefsUtil.getPreference(this, "user_id", 0L);
        queryMembers();// 查询家族成员列表
    }

    /***
     * 初始化recyclerView
     */
    private void setupRecycler() {
        members = new ArrayList<>();
        displayedMembers = new ArrayList<>();
        applicants = new ArrayList<>();
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        adapter = new RoomMemeberManagerAdapter(R.layout.item_room_member_manager,
            displayedMembers);
        adapter.setOnItemClickListener(
            new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                    // The signed-in user's own row never expands, so it offers no actions on
                    // itself.
                    if (userId != displayedMembers.get(i).getUser()) {
                        // A second tap on the open row closes just that row. Tapping another row
                        // closes all the others first; for example, with row 0 open, tapping row 2
                        // leaves only row 2 open and redraws the whole list.
                        if (displayedMembers.get(i).isExpanded()) {
                            displayedMembers.get(i).setExpanded(false);
                            adapter.notifyItemChanged(i);
                        } else {
                            for (int j = 0; j < displayedMembers.size(); j++) {
                                displayedMembers.get(j).setExpanded(false);
                            }
                            displayedMembers.get(i).setExpanded(true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        recyclerView.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomMember(RoomEvent.RoomMember member) {
        // Closes the progress shown by a delete tap. The same event also arrives after a rule
        // change made in RoomMemberRuleActivity.
        hideProgress();
        if (member.member.getResult() == 0) { // 失败
            ToastUtil.showLongToast(this, member.member.getReason());
        } else {
            // Any non-zero result counts as success and reloads the member list.
            queryMembers();
        }
    }

    /***
     * 获取成员列表
     */
    private void queryMembers() {
        CommunityRoom.getInstance().queryMember(roomHandle);
    }

    /***
     * 加载成员列表回调
     *
     * @param events member event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomMembers(RoomEvent.RoomMemebersEvent events) {
        // Page 0 starts a fresh list, and later pages are appended to members. displayedMembers
        // and applicants are rebuilt from the whole accumulated list each time.
        if (events.roomMembers.getPage_index() == 0) {
            members.clear();
        }
        displayedMembers.clear();
        applicants.clear();
        // For example, page 0 with 20 members and then page 1 with 5 gives 25 in members, and both
        // filtered lists are rebuilt from all 25.
        members.addAll(events.roomMembers.getMember());
        for (int i = 0; i < members.size(); i++) {
            // Level 10 members go into the visible list. Level 1 members go into applicants, which
            // feeds the message page. Members at other levels appear in neither.
            if (members.get(i).getLevel() == 10) {
                displayedMembers.add(members.get(i));
            } else if (members.get(i).getLevel() == 1) {
                applicants.add(members.get(i));
            }
        }
        // setNewData is handed the list the adapter already holds and refreshes the rows.
        adapter.setNewData(displayedMembers);
        // The dot on the message icon shows only while applicants is not empty.
        if (applicants != null && applicants.size() > 0) {
            findViewById(R.id.common_control_right_iv_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.common_control_right_iv_point).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_control_right_iv: // message manager
                Intent intent = new Intent(this, RoomMemeberMessageManagerActivity.class);
                // applicants is an ArrayList, so the cast to Serializable holds. The message page
                // gets the level 1 members as built by the latest member event.
                intent.putExtra("mDatasMembersInformal", (Serializable) applicants);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
    }

    /***
     * recyclerView Adapter
     */
    public class RoomMemeberManagerAdapter
        extends BaseQuickAdapter<RoomMembers.Member, BaseViewHolder> {

        public RoomMemeberManagerAdapter(int layoutResId, List<RoomMembers.Member> data) {
            super(layoutResId, data);
        }

        /**
         * Binds one member row on each bind: the text fields, action visibility by rule, expansion
         * from the item's flag, and fresh click listeners that capture this item.
         */
        @Override
        protected void convert(final BaseViewHolder helper, final RoomMembers.Member item) {
            helper.setText(R.id.item_room_tv_name, item.getName());
            helper.setText(R.id.item_room_tv_jiontime, item.getDate());
            helper.setText(R.id.item_room_tv_id, item.getUser() + "");
            helper.setText(R.id.item_room_tv_rule,
                NobilityUtils.getNobilityTitle(item.getRule()));

            // For example, a current rule of 95 against a member at 50 shows the rule and delete
            // actions, while equal rules such as 50 and 50 hide them.
            if (currentUser.getRule() > item.getRule()) { // Only show management actions for members with a lower rule
                helper.getView(R.id.item_room_member_manager_rule).setVisibility(View.VISIBLE);
                helper.getView(R.id.item_room_member_manager_delete).setVisibility(View.VISIBLE);
                helper.getView(R.id.item_room_member_manager_line1).setVisibility(View.VISIBLE);
                helper.getView(R.id.item_room_member_manager_line2).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.item_room_member_manager_rule).setVisibility(View.GONE);
                helper.getView(R.id.item_room_member_manager_delete).setVisibility(View.GONE);
                helper.getView(R.id.item_room_member_manager_line1).setVisibility(View.GONE);
                helper.getView(R.id.item_room_member_manager_line2).setVisibility(View.GONE);
            }

            // Both branches set visibility on every bind, so a recycled view never keeps another
            // row's open state.
            if (item.isExpanded()) { // 当前点击项
                helper.getView(R.id.item_room_member_manager_ll_expanded)
                    .setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.item_room_member_manager_ll_expanded).setVisibility(View.GONE);
            }
            // Listeners are set again on each bind so they act on the item now bound, not on one
            // bound to this view earlier.
            helper.getView(R.id.item_room_member_manager_rule).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // 权限修改
                        Intent intent = new Intent(RoomMemeberManagerActivity.this,
                            RoomMemberRuleActivity.class);
                        // Uses the "memeber" key that RoomMemberRuleActivity reads.
                        intent.putExtra("memeber", item);
                        startActivity(intent);
                    }
                });
            helper.getView(R.id.item_room_member_manager_homepage).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // 个人主页
                        Intent intent = new Intent(RoomMemeberManagerActivity.this,
                            PersonalHomepageActivity.class);
                        // Passes the member's user id under "ext_user_id".
                        intent.putExtra("ext_user_id", item.getUser());
                        startActivity(intent);
                    }
                });
            helper.getView(R.id.item_room_member_manager_delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // 剔除成员
                        // The progress stays up until onEventRoomMember hides it.
                        showProgress(true, "");
                        deletePosition = helper.getAdapterPosition();
                        // Removal is a memberManager call with level 0 and the member's current
                        // rule. The list changes only after a successful reply triggers a
                        // re-query.
                        CommunityRoom.getInstance()
                            .memberManager(roomHandle, item.getUser(), 0, item.getRule());
                    }
                });
        }

    }

}

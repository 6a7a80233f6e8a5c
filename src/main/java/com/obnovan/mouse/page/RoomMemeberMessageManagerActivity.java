/*
 * Lists pending join applicants for a room, taken from the launching intent, and lets the user
 * accept or reject each one or reject all at once. Each decision calls CommunityRoom.memberManager
 * with the room handle from preferences, the applicant's user, a level (10 from the agree button,
 * 0 from disagree or clear) and the applicant's rule, and then shows progress. The answer comes
 * back as a RoomEvent.RoomMember on the main thread. The row at the shared position index is then
 * removed from the list the adapter displays. The activity listens on the event bus from onCreate
 * until onDestroy.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomMembers;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.widget.recyclerView.MyLinearLayoutManager;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomMemeberMessageManagerActivity extends BaseActivity implements OnClickListener {
    private final String tag = RoomMemeberMessageManagerActivity.class.getSimpleName();
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    private TextView topRightText;
    private RoomMemeberMessageManagerAdapter memberAdapter;
    private List<RoomMembers.Member> members;
    private long roomHandle;
    /**
     * Index of the row whose answer is awaited: the tapped holder's layout position, or 0 when
     * clearing, read by onEventRoomMember to choose the row to remove.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_member_message_manager);

        EventBusManager.getInstance().register(this);
        setCommenStatusBar();
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("申请加入家族");
        setFinish();
        topRightText = (TextView) findViewById(R.id.common_control_right_tv);
        topRightText.setOnClickListener(this);
        topRightText.setText("清空");
        topRightText.setVisibility(View.VISIBLE);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.act_room_memeber_message_manager_swipeRefresh);
        // Pull-to-refresh is disabled, so the list changes only through the answer events below.
        swipeRefresh.setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.act_room_memeber_message_manager_recycler);
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, 1, R.color.line_divider));
        setupRecycler();
        loadRoomHandle();
    }

    /**
     * 设置Recycler相关信息
     */
    private void setupRecycler() {
        members = new ArrayList<>();
        // The adapter is given this same list object, so a removal here followed by
        // notifyDataSetChanged updates the screen.
        members = (ArrayList<RoomMembers.Member>) getIntent().getSerializableExtra("mDatasMembersInformal");
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        memberAdapter = new RoomMemeberMessageManagerAdapter(R.layout.item_room_member_message_manager, members);
        recyclerView.setAdapter(memberAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomMember(RoomEvent.RoomMember member) {
        hideProgress();
        // A result of 0 only hides the progress and shows the reason carried by the event; no row
        // is removed.
        if (member.member.getResult() == 0) {
            ToastUtil.showLongToast(this, member.member.getReason());
        } else {
            // A level of 0 or 10 removes the applicant at position, and any other level leaves the
            // list unchanged. Example: tapping agree on the third row sets position 2, and a
            // successful level-10 answer removes members[2].
            if (member.member.getLevel() == 0) {
                members.remove(position);
                memberAdapter.notifyDataSetChanged();
            } else if (member.member.getLevel() == 10) {
                members.remove(position);
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadRoomHandle() {
        // The value comes back as an Object and is cast to Long; 0L is used when no room handle
        // has been saved.
        roomHandle = (Long) SharedPrefsUtil.getPreference(RoomMemeberMessageManagerActivity.this, "room_handle", 0L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_control_right_tv:
                showProgress(true, "");
                // Clearing sends one reject (level 0) per listed applicant, and each answer comes
                // back separately through onEventRoomMember, which drops the first row each time.
                position = 0;
                // Nothing is removed inside the loop, so members.size() stays fixed and one
                // request goes out for every applicant shown at the moment of the click.
                for (int i = 0; i < members.size(); i++) {
                    //清空就是拒绝
                    CommunityRoom.getInstance().memberManager(roomHandle, members.get(i).getUser(), 0, members.get(i).getRule());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so the destroyed activity no longer receives
        // answer events.
        EventBusManager.getInstance().unregister(this);
    }

    /**
     * recyclerview 申请成员信息适配器
     *
     */
    public class RoomMemeberMessageManagerAdapter extends BaseQuickAdapter<RoomMembers.Member, BaseViewHolder> {

        public RoomMemeberMessageManagerAdapter(int layoutResId, List<RoomMembers.Member> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomMembers.Member item) {
            bindMember(helper, item);
        }

        /**
         * Each listener captures this holder and member and reads the layout position only when
         * tapped, so it gets the row's current place even after earlier rows were removed.
         */
        protected void bindMember(final com.chad.library.adapter.base.BaseViewHolder holder, final RoomMembers.Member member) {
            holder.setText(R.id.item_room_member_message_tv_name, member.getName());
            holder.setText(R.id.item_room_member_message_tv_id, member.getUser() + "");
            holder.setText(R.id.item_room_member_message_tv_reason, member.getReason());
            holder.getView(R.id.item_room_member_message_iv_disagree).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    position = holder.getLayoutPosition();
                    showProgress(true, "");
                    CommunityRoom.getInstance().memberManager(roomHandle, member.getUser(), 0, member.getRule());
                }
            });
            holder.getView(R.id.item_room_member_message_iv_agree).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    position = holder.getLayoutPosition();
                    showProgress(true, "");
                    CommunityRoom.getInstance().memberManager(roomHandle, member.getUser(), 10, member.getRule());
                }
            });
        }
    }
}

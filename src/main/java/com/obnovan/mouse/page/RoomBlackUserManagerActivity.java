/*
 * Manages a room's blacklist. It reads the room handle from preferences, asks CommunityRoom for
 * the blacklisted users, and receives them later as a RoomBlackUsers EventBus event on the main
 * thread. Tapping a row opens a bottom dialog chosen by kick_type: type 1 offers unban or kick
 * with a chosen duration, type 2 offers unban only. Unban calls cancelBlackUser and removes the
 * row locally at once. A kick only sends kickUser, and the RoomKickOut event that follows reloads
 * the whole list. The activity registers with EventBus in initView and unregisters in onDestroy.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.BlackUsers;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.widget.Dialog.BaseNiceDialog;
import com.obnovan.mouse.widget.Dialog.NiceDialog;
import com.obnovan.mouse.widget.Dialog.ViewConvertListener;
import com.obnovan.mouse.widget.Dialog.ViewHolder;
import com.obnovan.mouse.widget.Pop_SingleSelection;
import com.obnovan.mouse.widget.recyclerView.MyLinearLayoutManager;
import com.obnovan.utils.DateUtils;
import com.obnovan.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 黑名单管理
public class RoomBlackUserManagerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private final String TAG = "RoomBlackUserManagerActivity";

    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    /* 数据 */
    RoomBlackUsersAdapter adapter;
    /**
     * Replaced by event.users on every refresh. The item click reads this field, so a clicked
     * position indexes the same list the adapter shows.
     */
    private List<BlackUsers.Users> users;
    /**
     * Read from preferences with a default of 0 and used by every CommunityRoom call on this
     * screen.
     */
    private long roomHandle;

    /* 踢出时长选项 */
    private String[] timeUnits;
    /**
     * Runs parallel to timeUnits: the picker's index chooses the entry at the same position.
     */
    private int[] timeMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_blackusers_manager);
        setCommenStatusBar();
        // 初始化页面UI
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("黑名单管理");
        setFinish();
        // Registered before onRefresh sends the first request, so the reply event has a
        // subscriber.
        EventBusManager.getInstance().register(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_room_memeber_manager_swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.act_room_memeber_manager_recycler);

        // 设置适配器
        initAdapter();
        // 获取房间句柄
        loadRoomHandle();
        // 获取黑名单列表
        onRefresh();
    }

    private void loadRoomHandle() {
        roomHandle = (long) SharedPrefsUtil.getPreference(this, "room_handle", 0l);
    }

    private void initAdapter() {
        users = new ArrayList<>();
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        adapter = new RoomBlackUsersAdapter(R.layout.item_room_blackuser_manager, users);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position is captured when the dialog opens and is reused later to remove
                // that row.
                BlackUsers.Users item = users.get(position);
                // 禁言用户：可解封或踢出家族
                if (item.getKick_type() == 1) {
                    showBanDialog(item, position);
                    // 被踢出用户：可解封
                } else if (item.getKick_type() == 2) {
                    showUnbanDialog(item, position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    // 解除封禁
    public void showUnbanDialog(BlackUsers.Users item, int position) {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_bottom_one_item)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setText(R.id.btn_dialog_one_item_first, "解封");
                        holder.setOnClickListener(R.id.btn_dialog_one_item_first, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // 黑名单解禁
                                CommunityRoom.getInstance().cancelBlackUser(roomHandle, item.getUser());

                                users.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        holder.setOnClickListener(R.id.btn_dialog_one_item_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setShowBottom(true)
                .show(getSupportFragmentManager());
    }

    /**
     * 禁言用户操作：解封或踢出家族
     */
    public void showBanDialog(BlackUsers.Users item, int position) {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_bottom_two_items)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setText(R.id.btn_dialog_two_items_first, "解封");
                        holder.setText(R.id.btn_dialog_two_items_second, "踢出家族");
                        holder.setOnClickListener(R.id.btn_dialog_two_items_first, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // 黑名单解禁
                                CommunityRoom.getInstance().cancelBlackUser(roomHandle, item.getUser());

                                users.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        holder.setOnClickListener(R.id.btn_dialog_two_items_second, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The ban dialog is dismissed before the duration picker opens,
                                // and the user is passed on to it.
                                showKickDurationPicker(item);
                            }
                        });
                        holder.setOnClickListener(R.id.btn_dialog_two_items_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setShowBottom(true)
                .show(getSupportFragmentManager());
    }

    /**
     * 踢出时间
     */
    private void showKickDurationPicker(BlackUsers.Users item) {
        // Durations are in minutes: 1440 is 24×60 for one day, 43200 is 30×1440 for a month, and
        // 525600 is 365×1440 for a year.
        timeUnits = new String[]{"1天", "1月", "1年"};
        timeMinutes = new int[]{1440, 43200, 525600};
        Pop_SingleSelection pop = new Pop_SingleSelection(timeUnits,
                this,
                findViewById(R.id.act_room_blackuser_main),
                null,
                "踢出时间",
                0,
                false,
                false,
                new Pop_SingleSelection.SelectionCallBack() {
                    @Override
                    public void selectionCallBack(String select, int index) {
                        // 踢出家族
                        CommunityRoom.getInstance().kickUser(roomHandle, item.getUser(), 2,
                                timeMinutes[index], "");
                    }
                });
    }

    @Override
    public void onRefresh() {
        // 请求数据
        CommunityRoom.getInstance().requestBlackUsers(roomHandle);
    }

    // 获取黑名单列表回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomBlackUsers(RoomEvent.RoomBlackUsers event) {
        // Stops the swipe spinner that the pull gesture started.
        refreshLayout.setRefreshing(false);
        users = event.users;
        adapter.setNewData(users);
    }

    // 更改成员状态回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomKickOut(RoomEvent.RoomKickOut event) {
        // 成员状态变化后重新获取黑名单
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    public class RoomBlackUsersAdapter extends BaseQuickAdapter<BlackUsers.Users, BaseViewHolder> {

        public RoomBlackUsersAdapter(int layoutResId, List<BlackUsers.Users> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, BlackUsers.Users item) {
            bindItem(helper, item);
        }

        protected void bindItem(BaseViewHolder vh, BlackUsers.Users item) {
            vh.setText(R.id.item_room_blackuser_tv_name, item.getName());
            vh.setText(R.id.item_room_blackuser_tv_id, item.getUser() + "");
            // kick_type values outside 0 to 2 set no type text.
            switch (item.getKick_type()) {
                case 0:
                    vh.setText(R.id.item_room_blackuser_tv_type, "未知类型");
                    break;
                case 1:
                    vh.setText(R.id.item_room_blackuser_tv_type, "禁言");
                    break;
                case 2:
                    vh.setText(R.id.item_room_blackuser_tv_type, "踢出家族");
                    break;
            }

            // 时间格式处理
            if (DateUtils.isToday(item.getKick_time() * 1000l)) {
                vh.setText(R.id.item_room_blackuser_tv_time, DateUtils.formatTimeOfDay(item.getKick_time() * 1000l));
            } else {
                vh.setText(R.id.item_room_blackuser_tv_time, DateUtils.formatDate(item.getKick_time() * 1000l));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
    }

}

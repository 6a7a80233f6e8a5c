/*
 * Lists a room's guests. It reads the room handle from preferences, calls queryGuest, and takes
 * the reply as a RoomGuestEvent on the main thread, keeping only guests whose level is 10. A page
 * index of 0 clears the list first, and later pages are appended. Each row's delete icon calls
 * guestManager with 0 and removes that row locally. Pull-to-refresh is turned off.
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
import com.obnovan.mouse.bean.RoomGuest;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.widget.recyclerView.MyLinearLayoutManager;
import com.obnovan.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 嘉宾管理页
public class RoomGuestManagerActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "RoomGuestManagerActivity";

    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;

    /* 数据 */
    RoomGuestManagerAdapter adapter;
    private List<RoomGuest.Guest> guests;
    private long roomHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_guest_manager);
        // Registered before initView issues queryGuest, so the reply event has a subscriber.
        EventBusManager.getInstance().register(this);
        setCommenStatusBar();
        // 初始化页面UI
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("嘉宾管理");
        setFinish();

        // 禁用下拉刷新
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_room_memeber_manager_swipeRefresh);
        // The refresh layout stays in the page layout but cannot be pulled, so the only reload is
        // the one done in initView.
        refreshLayout.setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.act_room_memeber_manager_recycler);

        // 初始化列表
        initList();
        // 加载数据
        loadGuests();
    }

    private void initList() {
        guests = new ArrayList<>();
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        adapter = new RoomGuestManagerAdapter(R.layout.item_room_guest_manager, guests);
        recyclerView.setAdapter(adapter);
    }

    private void loadGuests() {
        showProgress(true, "");
        // 获取房间句柄
        roomHandle = (long) SharedPrefsUtil.getPreference(this, "room_handle", 0l);
        CommunityRoom.getInstance().queryGuest(roomHandle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomGuest(RoomEvent.RoomGuestEvent event) {
        hideProgress();
        if (event != null && event.roomGuest != null) {
            // Page 0 starts a fresh list; later pages add to the rows already shown.
            if (event.roomGuest.getPage_index() == 0) {
                guests.clear();
            }

            List<RoomGuest.Guest> listData = event.roomGuest.getGuest();
            // Rows are filtered here. For example, a page of five guests with two at level 10 adds
            // only those two.
            for (int i = 0; i < listData.size(); i++) {
                // 只保留level为10的嘉宾
                if (listData.get(i).getLevel() == 10) {
                    guests.add(listData.get(i));
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    public class RoomGuestManagerAdapter extends BaseQuickAdapter<RoomGuest.Guest, BaseViewHolder> {

        public RoomGuestManagerAdapter(int layoutResId, List<RoomGuest.Guest> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomGuest.Guest item) {
            bindItem(helper, item);
        }

        protected void bindItem(final BaseViewHolder vh, final RoomGuest.Guest item) {
            vh.setText(R.id.item_room_guet_tv_name, item.getName());
            vh.setText(R.id.item_room_guet_tv_id, item.getUser() + "");
            vh.setText(R.id.item_room_guet_tv_jiontime, item.getDate());
            vh.getView(R.id.item_room_guet_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 删除嘉宾
                    CommunityRoom.getInstance().guestManager(roomHandle, item.getUser(), 0);
                    // getAdapterPosition is read at click time rather than at bind time, so the
                    // index stays right after earlier rows have been removed.
                    guests.remove(vh.getAdapterPosition());
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
    }
}

/*
 * Lists the room's users, minus the signed-in user, so that one can be picked to address. Tapping
 * a row posts RoomAtUser with that user and closes the screen. The list comes from the Intent's
 * "mDatasUsers" extra, the signed-in id from the "user_id" preference, and the flag sent with the
 * event from the "needDeleteAt" extra. Rows show the same head image, name, id, rule title and
 * nobility icon as the room user list, with the action panel always hidden.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.widget.ImageViewRoomUserHead;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.SharedPrefsUtil;

import java.util.Iterator;
import java.util.List;

public class RoomUsersForAtActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RoomUsersAdapter adapter;

    private List<RoomUsers.Users> users;

    private long currentUserId;

    /**
     * True when the extra is absent. It is passed unchanged as the first argument of RoomAtUser.
     */
    private boolean needDeleteAt;

    private final String TAG = "RoomUsersForAtActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_users);
        this.setCommenStatusBar();

        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("选择私聊对象");
        setFinish();

        loadData();
    }

    private void loadData(){
        // 0 when no id is stored; in that case only users whose id is 0 are removed.
        currentUserId = (Long) SharedPrefsUtil.getPreference(this,"user_id",0L);
        needDeleteAt = getIntent().getBooleanExtra("needDeleteAt",true);

        users = (List<RoomUsers.Users>) getIntent().getSerializableExtra("mDatasUsers");
        // Entries are removed through the iterator because removing them inside a for-each loop
        // would throw ConcurrentModificationException. Every entry with the signed-in id is
        // dropped, not just the first.
        Iterator<RoomUsers.Users> iterator = users.iterator();
        while (iterator.hasNext()) {
            RoomUsers.Users user = iterator.next();
            if (user.getUser()==currentUserId) {
                iterator.remove();
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.act_room_users_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets the filtered list, so the position in the click handler indexes the
        // same list the handler reads from.
        adapter = new RoomUsersAdapter(R.layout.item_room_users, users);//绑定adapter与数据的关系
        adapter.setEnableLoadMore(false);//禁止上拉加载
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // Posting the event and finishing at once returns the pick to whichever screen
                // subscribes to RoomAtUser.
                EventBusManager.getInstance().post(new RoomEvent.RoomAtUser(needDeleteAt,users.get(i)));
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.HORIZONTAL, 2,
                R.color.divider));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
        }
    }

    //===================== adapter=============================
    public class RoomUsersAdapter extends BaseQuickAdapter<RoomUsers.Users,BaseViewHolder> {
        public RoomUsersAdapter(int layoutResId, List<RoomUsers.Users> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder holder, RoomUsers.Users item) {
            bindItem(holder,item);
        }

        protected void bindItem(BaseViewHolder holder, final RoomUsers.Users item) {
            ((ImageViewRoomUserHead) holder.getView(R.id.item_room_users_ImageViewRoomUserHead))
                    .setData(40,40,item.getFace(),-1,-1,item.getRule(),item.getMicIndex(),item.getNobility());
            holder.setText(R.id.item_room_users_name,item.getName())
                    .setText(R.id.item_room_users_id,"ID:"+item.getUser());
            LinearLayout popLayout = (LinearLayout) holder.getView(R.id.pop_layout);

            // The panel is always hidden because this screen only picks a user, and no child click
            // listeners are registered on the row.
            popLayout.setVisibility(View.GONE);
        holder.setText(R.id.item_room_users_rule, NobilityUtils.getNobilityTitle(item.getRule()));
        NobilityUtils.setNobilityIcon((ImageView) holder.getView(R.id.item_room_users_iv_nobility),item.getNobility());
    }
    }
}

/*
 * Shows chat rooms as topics in a two-column staggered grid, loaded through PostController.
 * onViewCreated builds the views and starts the first load with the spinner on; pull-to-refresh
 * repeats the same load. Each successful result replaces the list, gets item types in a repeating
 * pattern of eight so cells mix big and small layouts, and toggles the empty label. Tapping a room
 * opens its detail screen only when a current IM user exists.
 */
package com.obnovan.mouse.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseFragment;
import com.obnovan.mouse.im.activity.TopicDetailActivity;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.model.Room;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.recyclerView.SpacesItemDecoration;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.UmengStats;

import java.util.ArrayList;
import java.util.List;

public class TopicFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TopicAdapter adapter;
    /**
     * Created before the adapter so the adapter starts with an empty list. Each load replaces it,
     * and setNewData then gives the adapter the same list.
     */
    private List<Room> rooms;
    private TextView emptyLabel;


    public static TopicFragment newInstance(){
        return new TopicFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_topic;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // Set by hand because setRefreshing from code does not call onRefresh.
        swipeRefreshLayout.setRefreshing(true);
        loadTopics();

    }

    @Override
    public void initView() {
        StatusBarUtil.setTranslucentForImageView(getActivity(), 0, null);
        rooms = new ArrayList<>();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.act_topic_recycler);
        // Two columns, scrolling vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacesItemDecoration(6, 6));
        adapter = new TopicAdapter(rooms);
        recyclerView.setAdapter(adapter);
        emptyLabel = (TextView) rootView.findViewById(R.id.noRoomLabel);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are ignored without any message when no IM user is signed in.
                if (IMUserManager.getInstance(getContext()).getCurrentUser() != null) {
                    Intent intent = new Intent(getContext(), TopicDetailActivity.class);
                    // position indexes rooms, which matches the adapter because both hold the same
                    // list after each load. Only the roomId is passed, under the key "room".
                    intent.putExtra("room", rooms.get(position).roomId);
                    getContext().startActivity(intent);
                    UmengStats.onEvent(getContext().getApplicationContext(),"topic_item");

                }
            }
        });
    }

    private void loadTopics() {
        PostController controller = new PostController(getBaseActivity());
        controller.loadRooms(new PostController.RoomListCallback() {
            @Override
            public void onSuccess(List<Room> result) {

                swipeRefreshLayout.setRefreshing(false);
                rooms = result;
                for (int i = 0; i < rooms.size(); i++) {

                    // Positions 1, 2, 3 and 6 of every block of eight get type 1 and the rest get
                    // type 2. For example, i=9 gives 9%8=1 (type 1), and i=12 gives 4 (type 2).
                    if(i % 8 == 1 || i % 8 == 2 || i % 8 == 3 || i % 8 == 6){
                        rooms.get(i).itemType = 1;
                    }else{
                        rooms.get(i).itemType = 2;
                    }
                }

                adapter.setNewData(rooms);

                // The empty label is shown only when the load returns no rooms.
                if(rooms.size() > 0){
                    emptyLabel.setVisibility(View.GONE);
                }else{
                    emptyLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                // On failure the spinner stops and the current list is left as it was.
                swipeRefreshLayout.setRefreshing(false);
                ToastUtil.showToast(getContext(), "网络异常");
            }
        });
    }

    @Override
    protected void initArguments() {

    }

    @Override
    public void onRefresh() {
        loadTopics();
    }

    /**
     * Chooses the layout per item from Room.itemType.
     */
    public class TopicAdapter extends BaseMultiItemQuickAdapter<Room, BaseViewHolder> {
        @Override
        protected void convert(BaseViewHolder baseViewHolder, Room room) {
            bindRoom(baseViewHolder, room);
        }

        public TopicAdapter(List<Room> data) {
            super(data);
            // These type ids must match the values loadTopics assigns. Type 1 uses the big layout
            // and type 2 the small one.
            addItemType(1, R.layout.item_topic_big);
            addItemType(2, R.layout.item_topic_small);
        }

        protected void bindRoom(BaseViewHolder holder, Room room) {
            holder.setText(R.id.item_topic_tv_name, room.name);
            ImageView ivCover = holder.getView(R.id.item_topic_iv_cover);

            // Loads the cover from room.photoUrl into the cell's image view. The two resource ids
            // are passed to the loader unchanged.
            ImageLoaderManager.getInstance().displayWithError(room.photoUrl, R.drawable.bg_white_round_corner,
                    R.mipmap.image_default_square, ivCover);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

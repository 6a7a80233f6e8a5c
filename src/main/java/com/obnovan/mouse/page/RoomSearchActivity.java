/*
 * Searches the rooms of a hall by numeric ID or by name and shows the results as tappable cards in
 * a two-column staggered grid. The hall handle is read from shared preferences, and a search
 * starts from the keyboard's search action or the search icon. Each search shows progress and
 * posts HallSearch(true). The results arrive as a HallSearchData event, which hides progress and
 * refills the adapter. Tapping a card opens RoomActivity with that room's ID, and onDestroy posts
 * HallSearch(false).
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomList.Rooms;
import com.obnovan.mouse.capi.CommunityHall;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.HallEvent.HallSearch;
import com.obnovan.mouse.capi.event.HallEvent.HallSearchData;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.recyclerView.SpacesItemDecoration;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomSearchActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = RoomSearchActivity.class.getSimpleName();
    private EditText searchEdit;
    private ImageView searchButton;
    private long hallHandle;
    private RoomSearchAdapter searchAdapter;
    private List<Rooms> rooms;
    private RecyclerView resultRecycler;
    int pageWidth;
    LinearLayout.LayoutParams itemLayoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_search);
        setCommenStatusBar();
        initView(savedInstanceState);
        EventBusManager.getInstance().register(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Card size comes from the screen width less 30dp. Each card is half of that wide, with
        // height in a 98:180 ratio. For a 1080px screen at density 3: pageWidth = 1080-90 = 990,
        // width 495, height 495*98/180 = 269 with integer division.
        pageWidth = CommonUtils.getScreenWidth(this) - CommonUtils.dipToPx(this, 30);
        itemLayoutParams = new LinearLayout.LayoutParams(pageWidth / 2, pageWidth / 2 * 98 / 180);
        setTopBarTitle("家族搜索");
        setFinish();
        searchEdit = (EditText) findViewById(R.id.act_room_search_et_search);
        EmojiFilter.setMaxLength(searchEdit,20);
        searchButton = (ImageView) findViewById(R.id.act_room_search_iv_search);
        searchButton.setOnClickListener(this);
        resultRecycler = (RecyclerView) findViewById(R.id.act_room_search_recycler);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed by returning true. Other editor actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        setupResults();
        loadHallHandle();
    }

    private void search() {
        String key = searchEdit.getText().toString();
        // An empty key shows a toast and sends no request, so no progress indicator is left
        // waiting for a reply.
        if (CommonUtils.isEmpty(key)) {
            ToastUtil.showLongToast(this, "搜索内容不能为空");
        } else {
            showProgress(true, "");
            EventBusManager.getInstance().post(new HallSearch(true));
            // All-digit text within an int is looked up as a room ID, anything else as a room name;
            // both use the trimmed text.
            if (CommonUtils.isNumeric(key) && key.length() <= 10 && Long.parseLong(key) <= Integer.MAX_VALUE) {
                CommunityHall.getInstance().requestRoomByID(hallHandle, Integer.parseInt(key.trim()));
            } else {
                CommunityHall.getInstance().requestRoomByName(hallHandle, key.trim());
            }
        }
    }

    private void setupResults() {
        searchAdapter = new RoomSearchAdapter(R.layout.item_world_image, rooms);
        rooms = new ArrayList<>();
        resultRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        resultRecycler.addItemDecoration(new SpacesItemDecoration(CommonUtils.dipToPx(this, 4), CommonUtils.dipToPx(this, 4)));
        resultRecycler.setAdapter(searchAdapter);
        // The listener indexes the rooms field, which the search-result handler replaces with the
        // list it shows, so the position matches the tapped card.
        searchAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                openRoom(rooms.get(position).getId());
            }
        });
    }

    private void openRoom(int roomId) {
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra("roomId", roomId);
        startActivity(intent);
    }

    public class RoomSearchAdapter extends BaseQuickAdapter<Rooms, BaseViewHolder> {

        public RoomSearchAdapter(int layoutResId, List<Rooms> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Rooms item) {
            convertRoom(helper, item);
        }

        protected void convertRoom(BaseViewHolder helper, Rooms item) {
            RelativeLayout relativeLayout = (RelativeLayout) helper.getView(R.id.item_word_rl_main);
            // Every card shares the one precomputed LayoutParams, so all cards get the same size
            // whatever their image.
            relativeLayout.setLayoutParams(itemLayoutParams);
            ImageView iv = (ImageView) helper.getView(R.id.item_word_iv_bg);
            // Loads the room image rounded with radius 5, with a local mipmap as the placeholder.
            ImageLoaderManager.getInstance().displayRounded(RoomSearchActivity.this, item.getImage(), R.mipmap.xiaohuashu, 5, iv);
            helper.setText(R.id.item_word_tv_hot, "" + item.getHot());
            helper.setText(R.id.item_word_tv_name, item.getName());
        }
    }

    private void loadHallHandle() {
        // Defaults to 0L when no hall handle is stored. The value is read once here and used by
        // every later search.
        hallHandle = (long) SharedPrefsUtil.getPreference(this, "hall_handle", 0L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventGetSearchData(HallSearchData hallSearchData) {
        // Pairs with showProgress in search().
        hideProgress();

        rooms = hallSearchData.roomList.getRooms();
        if (rooms != null && rooms.size() > 0) {
            searchAdapter.setNewData(rooms);
        } else {
            // A null or empty result still replaces the adapter data, clearing earlier results
            // before the no-result toast.
            searchAdapter.setNewData(rooms);
            ToastUtil.showLongToast(this, "搜索无结果");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_room_search_iv_search:
                search();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posts HallSearch(false) to pair with the HallSearch(true) sent by each search, before
        // unregistering this screen.
        EventBusManager.getInstance().post(new HallSearch(false));
        EventBusManager.getInstance().unregister(this);
    }
}

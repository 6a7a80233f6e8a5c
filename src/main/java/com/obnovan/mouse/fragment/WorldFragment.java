/*
 * Builds the scrolling "world" home screen: a header with a banner carousel, quick-entry tiles and
 * per-category room grids, above a two-column grid of rooms from the last category. Data comes
 * from two HTTP requests (banners, the user's own room) and from a native hall session that
 * answers category and room-list requests through one callback. That callback parses each event
 * into shared fields and posts a numbered message to a handler, which updates the adapters and
 * header. initView must run first: it creates the lists, adapters and header, opens the hall
 * session and then fires the first data request. Search screens and room creation feed state back
 * through bus events.
 */
package com.obnovan.mouse.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseFragment;
import com.obnovan.mouse.bean.Banners;
import com.obnovan.mouse.bean.MyRoom;
import com.obnovan.mouse.bean.RoomList;
import com.obnovan.mouse.bean.WordCategory;
import com.obnovan.mouse.capi.CallBack.HallEventCallBack;
import com.obnovan.mouse.capi.Community;
import com.obnovan.mouse.capi.CommunityEvent;
import com.obnovan.mouse.capi.CommunityHall;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.ConstantsCapi;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.HallEvent;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.page.MoneyTreeActivity;
import com.obnovan.mouse.page.RankingListActivity;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.mouse.page.RoomSearchActivity;
import com.obnovan.mouse.webview.WebViewActivity;
import com.obnovan.mouse.widget.recyclerView.WorldLoadMoreView;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.GlideImageLoader;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SafeClickListener;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.UmengStats;
import com.obnovan.utils.WeakHandler;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own pull-to-refresh listener and as the load-more listener of the bottom room
 * grid.
 */
public class WorldFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Recycler inside the header that holds one row per header category, each with its own nested
     * room grid.
     */
    private RecyclerView categoryRecyclerView;

    private RecyclerView mainRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WordAdapter wordAdapter;
    private WordItemBottomAdapter bottomAdapter;
    private View headerView;
    private TextView bottomNameText;
    private ImageView bottomImage;
    private TextView searchText;
    private TextView familyNameText;
    private ImageView familyIcon;
    private RelativeLayout searchBackground;
    private RelativeLayout leaderboardsLayout;
    private RelativeLayout moneyTreeLayout;
    private RelativeLayout createFamilyLayout;
    private Banner banner;
    private MyRoom myRoom;
    /**
     * Log tag used by the banner request callbacks.
     */
    private final String tag;
    private List<Banners> banners;
    private List<String> bannerImages;
    /**
     * Header categories: every child category except the last, rebuilt on each category-list
     * event.
     */
    private List<WordCategory.Child> categories;
    private List<RoomList.Rooms> categoryRooms;
    /**
     * Holds only the last child category, whose rooms fill the bottom grid instead of a header
     * row.
     */
    private List<WordCategory.Child> bottomCategories;
    private List<RoomList.Rooms> bottomRooms;
    /**
     * Full child list from the latest category-list event; its last entry decides which room lists
     * go to the bottom grid.
     */
    private List<WordCategory.Child> allCategories;
    private RoomList roomList;
    /**
     * When true, room-list events are forwarded to the search screen instead of updating this
     * screen.
     */
    private boolean isSearching;
    long userHandle;
    long userId;
    private long hallHandle;
    private int loadPage;
    /**
     * Corner radius passed to the rounded image loader for every room tile.
     */
    private int roundRadius;
    private int itemSpacing;
    /**
     * Screen width less a zero-dp margin, so with the current value it equals the screen width in
     * pixels.
     */
    int contentWidth;
    /**
     * Size of a normal room tile, filled in by initView; bigItemParams is the double-height
     * variant used for the first tile of the first header row.
     */
    LinearLayout.LayoutParams itemParams;
    LinearLayout.LayoutParams bigItemParams;
    LinearLayout.LayoutParams bannerParams;
    private WordCategory wordCategory;

    /**
     * Sets defaults and builds the handler and click listener here so both exist before initView
     * wires them to views; myRoomId 0 means the user has no room yet.
     */
    public WorldFragment() {
        this.tag = "WorldFragment";
        this.myRoomId = 0;
        this.roundRadius = 5;
        this.handler = new MessageHandler(this);
        this.clickListener = new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                switch (v.getId()) {
                    case R.id.head_word_rl_creat_family:
                        // A room id from loadMyRoom or a create-room event makes this tile enter
                        // that room; otherwise it opens the create-family web page with a URL
                        // built for the current user handle.
                        if (myRoomId != 0) {
                            enterRoom(myRoomId);
                            UmengStats.onEvent(getContext().getApplicationContext(), "world_my_room");
                        } else {
                            WebViewActivity.start(getContext(), CommunityUser.getInstance().getRealUrl(userHandle, "https://app.example/room/create"), null, "创建家族");
                            UmengStats.onEvent(getContext().getApplicationContext(), "world_creat_room");
                        }
                        break;
                    case R.id.head_word_rl_leaderboards:
                        startActivity(new Intent(getContext(), RankingListActivity.class));
                        UmengStats.onEvent(getContext().getApplicationContext(), "world_rank");
                        break;
                    case R.id.head_word_rl_moneytree:
                        startActivity(new Intent(getContext(), MoneyTreeActivity.class));
                        UmengStats.onEvent(getContext().getApplicationContext(), "world_money_tree");
                        break;
                    case R.id.frag_word_tv_search:
                        startActivity(new Intent(getContext(), RoomSearchActivity.class));
                        UmengStats.onEvent(getContext().getApplicationContext(), "world_search");
                        break;
                }

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the search and create-room subscribers
        // only fire while the fragment exists.
        EventBusManager.getInstance().register(this);
    }

    public static WorldFragment newInstance() {
        return new WorldFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_world;
    }

    @Override
    protected void initArguments() {

    }

    @Override
    public void initView() {
        // Spacing unit for tile padding: tiles get one unit on the outer side and two on the inner
        // side, so with 6 px per unit the gap between columns is 12 px.
        itemSpacing = CommonUtils.dipToPx(getContext(), 2.0F);
        int screenWidth = CommonUtils.getScreenWidth(getContext());
        contentWidth = screenWidth - CommonUtils.dipToPx(getContext(), 0.0F);
        // Half the content width per column, height at a 98:180 ratio with integer division, e.g.
        // a 1080 px width gives 540 px wide by 540*98/180 = 294 px tall.
        itemParams = new LinearLayout.LayoutParams(contentWidth / 2, ((contentWidth / 2) * 98 / 180));
        // Twice the normal tile height (588 px on a 1080 px screen), so the large tile spans two
        // small tiles in the staggered grid.
        bigItemParams = new LinearLayout.LayoutParams(contentWidth / 2, ((contentWidth / 2) * 98 / 180) * 2);
        // Banner height is 41% of screen width, truncated: 1080 px gives 442 px.
        bannerParams = new LinearLayout.LayoutParams(screenWidth, screenWidth * 41 / 100);
        categories = new ArrayList<>();
        bottomCategories = new ArrayList<>();
        bottomRooms = new ArrayList<>();
        categoryRooms = new ArrayList<>();
        searchBackground = (RelativeLayout) rootView.findViewById(R.id.frag_word_rl_search_bg);
        searchText = (TextView) rootView.findViewById(R.id.frag_word_tv_search);
        searchText.setOnClickListener(clickListener);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_word);
        swipeRefreshLayout.setOnRefreshListener(this);
        mainRecyclerView = (RecyclerView) rootView.findViewById(R.id.frag_word_rv_main);
        // Bottom adapter shares the bottomRooms list at first; later it is given the list from
        // each bottom-category room-list event.
        bottomAdapter = new WordItemBottomAdapter(R.layout.item_world_image, bottomRooms);
        // Load more is enabled, but onLoadMoreRequested ends it at once, so the grid shows only
        // the rooms of the latest room-list event.
        bottomAdapter.setOnLoadMoreListener(this, mainRecyclerView);
        bottomAdapter.setLoadMoreView(new WorldLoadMoreView());
        bottomAdapter.setEnableLoadMore(true);
        mainRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mainRecyclerView.setAdapter(bottomAdapter);
        // The position passed here is looked up in bottomRooms, which is the same list handed to
        // setNewData when rooms arrive.
        bottomAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                enterRoom(bottomRooms.get(position).getId());
            }
        });
        // Must follow creation of bottomAdapter, because initHeader attaches the header to it and
        // wires clickListener and the categories list.
        initHeader();
        loadPage = 0;
        // Runs before refreshData because that sends its category request on hallHandle and
        // loadMyRoom reads userId, both set here.
        initHallEvents();
        refreshData();
        // Makes the status bar translucent over the search background view only.
        StatusBarUtil.setTranslucentForImageView(getActivity(), 0, searchBackground);
    }

    /**
     * Configures the carousel once; images arrive later from loadBanners, and the banner is
     * started and stopped in onStart and onStop.
     */
    private void initBanner() {
        bannerImages = new ArrayList<>();
        banner = (Banner) headerView.findViewById(R.id.banner);
        banner.setLayoutParams(bannerParams);
        // Each slide stays for 5000 ms before autoplay advances.
        banner.setDelayTime(5000);
        // 设置点击监听
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // The click position indexes the latest parsed banner list; a banner with a null
                // or empty link does nothing.
                if (banners != null && banners.size() > 0) {
                    if (banners.get(position).getLink() != null && !banners.get(position).getLink().isEmpty()) {
                        WebViewActivity.start(getContext(), banners.get(position).getLink(), null, "banner");
                        // Only the first five positions send an analytics event; later positions
                        // still open their link.
                        switch (position) {
                            case 0:
                                UmengStats.onEvent(getContext().getApplicationContext(), "world_banner_0");
                                break;
                            case 1:
                                UmengStats.onEvent(getContext().getApplicationContext(), "world_banner_1");
                                break;
                            case 2:
                                UmengStats.onEvent(getContext().getApplicationContext(), "world_banner_2");
                                break;
                            case 3:
                                UmengStats.onEvent(getContext().getApplicationContext(), "world_banner_3");
                                break;
                            case 4:
                                UmengStats.onEvent(getContext().getApplicationContext(), "world_banner_4");
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the banner list as JSON, converts it to a list, copies out the image URLs and
     * restarts the carousel with them; errors are only logged.
     */
    private void loadBanners() {
        OkHttpUtils.get()
                .url("https://app.example/android/banner.json")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String bannersJson, int id) {
                        Logger.d(tag, "banner" + bannersJson);
                        // TypeToken carries the generic List type to Gson, which would otherwise
                        // not know the element type.
                        banners = CommonUtils.getGson().fromJson(bannersJson, new TypeToken<List<Banners>>() {
                        }.getType());
                        // Cleared first so a refresh replaces the images instead of appending to
                        // the previous set.
                        bannerImages.clear();
                        for (int i = 0; i < banners.size(); i++) {
                            bannerImages.add(banners.get(i).getImage());
                        }
                        banner.setImages(bannerImages)
                                .setImageLoader(new GlideImageLoader())
                                .start();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.d(tag + "Exception", e.toString());
                    }
                });
    }

    /**
     * Receives the numbered messages sent from the hall callback and applies them to the views;
     * the owner fragment is passed in by the WeakHandler base.
     */
    private static class MessageHandler extends WeakHandler<WorldFragment> {

        public MessageHandler(WorldFragment owner) {
            super(owner);
        }

        @Override
        protected void onHandleMessage(WorldFragment owner, Message msg) {
            // Codes: 0 after a category list, 2 after a header category's rooms, 3 after the
            // bottom category's rooms.
            switch (msg.what) {
                case 0:
                    // Titles the bottom section with the name and image of the last category, the
                    // one whose rooms fill the bottom grid.
                    if (owner.wordCategory != null) {
                        owner.bottomNameText.setText(owner.allCategories.get(owner.allCategories.size() - 1).getName());
                        ImageLoaderManager.getInstance().displayFromUrl(owner.allCategories.get(owner.allCategories.size() - 1).getImage(), owner.bottomImage);
                    }
                    break;

                case 2:
                    if (owner.categories != null && owner.categories.size() > 0) {
                        // Each message 2 rebinds all header rows, so a row fills in as soon as its
                        // room list has been attached to its category.
                        owner.wordAdapter.setNewData(CommonUtils.removeDuplicates(owner.categories));
                    }
                    // The header starts hidden in initHeader and is first shown once some header
                    // category has room data.
                    owner.headerView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    if (owner.bottomRooms != null && owner.bottomRooms.size() > 0) {
                        owner.bottomAdapter.setNewData(owner.bottomRooms);
                    }
                    // Only the bottom category's room list ends the refresh spinner and the
                    // loading state begun in initHallEvents.
                    owner.swipeRefreshLayout.setRefreshing(false);
                    owner.hideProgress();
                    break;
            }
        }
    }

    /**
     * Created in the constructor; events are handed to it with sendEmptyMessage from the hall
     * callback instead of touching views there.
     */
    private final WorldFragment.MessageHandler handler;

    /**
     * First load: clears search mode, then starts both HTTP requests and asks the hall for the
     * category list, whose answer arrives as a hall event.
     */
    private void refreshData() {
        isSearching = false;
        loadBanners();
        loadMyRoom();
        CommunityHall.getInstance().requestCategory(hallHandle, 0);
    }

    /**
     * Asks the server for rooms owned by the current user and switches the family tile between "my
     * family" and "create family".
     */
    private void loadMyRoom() {
        // Uses the application-wide user handle to build the URL, while the user_id parameter
        // comes from the id read in initHallEvents.
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.example/user/owner/list");
        OkHttpUtils.get()
                .url(url)
                .tag(this)
                .addParams("user_id", userId + "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String myRoomJson, int id) {
                        // A result of 1 with at least one entry takes the first entry's room id; a
                        // result of 1 with no entries shows the create entry; any other result
                        // leaves the tile as it was.
                        myRoom = CommonUtils.getGson().fromJson(myRoomJson, MyRoom.class);
                        if (myRoom != null) {
                            if (myRoom.getResult() == 1) {
                                if (myRoom.getData() != null && myRoom.getData().size() > 0) {
                                    // Room ids arrive as strings and are parsed to int, as
                                    // enterRoom expects.
                                    myRoomId = Integer.parseInt(myRoom.getData().get(0).getRoom_id());
                                    showMyFamilyEntry();
                                } else {
                                    showCreateFamilyEntry();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On request failure the tile falls back to the create-family state;
                        // myRoomId keeps its earlier value.
                        showCreateFamilyEntry();
                    }
                });
    }

    /**
     * Room the family tile enters; 0 until loadMyRoom or a create-room event supplies one.
     */
    private int myRoomId;
    private SafeClickListener clickListener;

    /**
     * Changes only the label and icon; the click behaviour depends on myRoomId alone.
     */
    private void showCreateFamilyEntry() {
        familyNameText.setText("创建家族");
        familyIcon.setImageResource(R.mipmap.icon_fast_entrance_family);
    }

    private void showMyFamilyEntry() {
        familyNameText.setText("我的家族");
        familyIcon.setImageResource(R.mipmap.icon_fast_entrance_myfamily);
    }

    /**
     * Shows the loading state, reads the stored user handle and id (0 when absent), opens a new
     * hall session and routes every hall event through one callback.
     */
    private void initHallEvents() {
        showLoading();
        userHandle = (long) SharedPrefsUtil.getPreference(getContext(), "user_handle", 0L);
        userId = (long) SharedPrefsUtil.getPreference(getContext(), "user_id", 0L);
        // The handle allocated here is closed and freed in onDestroy.
        hallHandle = CommunityHall.getInstance().alloc();
        // Stored under hall_handle in shared preferences, where other code can read this session's
        // handle.
        SharedPrefsUtil.putPreference(getContext(), "hall_handle", hallHandle);
        // All hall responses, category lists and room lists alike, come back through this one
        // callback.
        CommunityHall.getInstance().open(hallHandle, userHandle, new HallEventCallBack() {
            @Override
            public void onHallEvent(long hall_handle, long event_id) {
                Logger.d("onHallEvent", "hall_handle" + "：" + hall_handle + ",event_id" + ":" + event_id);
                // The event id is resolved to an event object first; its type and JSON data are
                // read from that object.
                long event = Community.getInstance().getEvent(event_id);
                int type = CommunityEvent.getInstance().getType(event);
                Logger.d("type", "" + type);
                switch (type) {
                    case ConstantsCapi.EVENT_TYPE_CATEGORY_LIST:
                        String categoryListJson = CommunityEvent.getInstance().getData(event);
                        Logger.d("WorldFragment", "CATEGORY_LIST = " + categoryListJson);
                        wordCategory = CommonUtils.getGson().fromJson(categoryListJson, WordCategory.class);
                        // Replacing allCategories also changes which category the room-list branch
                        // treats as the bottom one.
                        allCategories = wordCategory.getCategory().getChild();
                        categories.clear();
                        bottomCategories.clear();
                        // 最后一个分类显示在底部列表，其余显示在头部列表
                        for (int k = 0; k < allCategories.size(); k++) {
                            // Requests rooms for every category, the last one included; answers
                            // come back as separate room-list events, in no order this code relies
                            // on. E.g. four children A, B, C, D: A to C become header rows, D
                            // feeds the bottom grid.
                            CommunityHall.getInstance().requestCategoryRoom(hall_handle, allCategories.get(k).getId());
                            if (k == allCategories.size() - 1) {
                                bottomCategories.add(allCategories.get(k));
                            } else {
                                categories.add(allCategories.get(k));
                            }
                        }
                        // Sent after the split so the handler can read the last category's name
                        // and image.
                        handler.sendEmptyMessage(0);
                        break;
                    case ConstantsCapi.EVENT_TYPE_ROOM_LIST:
                        String roomListJson = CommunityEvent.getInstance().getData(event);
                        roomList = CommonUtils.getGson().fromJson(roomListJson, RoomList.class);
                        Logger.d("WorldFragment", "ROOM_LIST = " + roomListJson);
                        // Search results use the same room-list event type, so this flag decides
                        // where they go.
                        if (isSearching) {
                            // 搜索
                            EventBusManager.getInstance().post(new HallEvent.HallSearchData(roomList));
                        } else {
                            // Room lists are matched to categories by id; one for the last
                            // category goes to the bottom grid, any other to the matching header
                            // category.
                            if (roomList.getCategory() == allCategories.get(allCategories.size() - 1).getId()) {
                                bottomCategories.get(0).setRoomList(roomList);
                                // Reassigns the field to the event's list, which message 3 passes
                                // to the adapter and the click listener indexes.
                                bottomRooms = roomList.getRooms();
                                handler.sendEmptyMessage(3);
                            } else {
                                // Attaches the room list to each header category with that id; if
                                // none match, message 2 still rebinds the rows.
                                for (int t = 0; t < categories.size(); t++) {
                                    if (categories.get(t).getId() == roomList.getCategory()) {
                                        categories.get(t).setRoomList(roomList);
                                    }
                                }
                                handler.sendEmptyMessage(2);
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        // Reports the end at once, with the end view shown, so no further pages are requested.
        bottomAdapter.loadMoreEnd(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
        // Close comes before free, so the session ends before its handle is released.
        CommunityHall.getInstance().close(hallHandle);
        CommunityHall.getInstance().free(hallHandle);
    }

    @Override
    public void onStart() {
        super.onStart();
        //开始轮播
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        //结束轮播
        banner.stopAutoPlay();
    }

    /**
     * Same requests as refreshData, but isSearching is left as it is.
     */
    @Override
    public void onRefresh() {
        loadBanners();
        loadMyRoom();
        CommunityHall.getInstance().requestCategory(hallHandle, 0);
    }

    // 进入房间
    private void enterRoom(int id) {
        // RoomActivity reads the room as the int extra roomId.
        Intent roomIntent = new Intent(getContext(), RoomActivity.class);
        roomIntent.putExtra("roomId", id);
        startActivity(roomIntent);
    }

    /**
     * Header list: one row per header category with an image, a name and a nested two-column room
     * grid.
     */
    public class WordAdapter extends BaseQuickAdapter<WordCategory.Child, BaseViewHolder> {

        public WordAdapter(int layoutResId, List<WordCategory.Child> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, WordCategory.Child item) {
            convertCategory(helper, item);
        }


        /**
         * Builds a fresh room adapter for the row on every bind; the row's layout position becomes
         * the adapter type, so only the first row gets the featured layout.
         */
        protected void convertCategory(final BaseViewHolder helper, final WordCategory.Child data) {
            ImageView view = (ImageView) helper.getView(R.id.item_word_image);
            ImageLoaderManager.getInstance().displayFromUrl(data.getImage(), view);
            helper.setText(R.id.item_word_tv_left, data.getName());
            RecyclerView rv = (RecyclerView) helper.getView(R.id.item_word_rv_image);
            if (data.getRoomList() != null) {
                // categoryRooms is shared by the whole fragment, so a category without a room list
                // yet binds with the list left from the previous bind, empty at first.
                categoryRooms = data.getRoomList().getRooms();
            }
            // Tiles in this nested grid open their room through the enclosing fragment's
            // enterRoom.
            WordItemCommenAdapter adapter = new WordItemCommenAdapter(R.layout.item_world_image, categoryRooms, helper.getLayoutPosition());
            rv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            rv.setAdapter(adapter);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    enterRoom(((RoomList.Rooms) adapter.getData().get(position)).getId());
                    // In the first row, positions 0 to 4 send distinct analytics events named
                    // after their tile slot; rooms in other rows all send one common event.
                    if (helper.getLayoutPosition() == 0) {
                        switch (position) {
                            case 0:
                                UmengStats.onEvent(WorldFragment.this.getContext().getApplicationContext(), "world_room_recommend_left_big");
                                break;
                            case 1:
                                UmengStats.onEvent(WorldFragment.this.getContext().getApplicationContext(), "world_room_recommend_right_top");
                                break;
                            case 2:
                                UmengStats.onEvent(WorldFragment.this.getContext().getApplicationContext(), "world_room_recommend_right_middle");
                                break;
                            case 3:
                                UmengStats.onEvent(WorldFragment.this.getContext().getApplicationContext(), "world_room_recommend_left_small");
                                break;
                            case 4:
                                UmengStats.onEvent(WorldFragment.this.getContext().getApplicationContext(), "world_room_recommend_right_bottom");
                                break;
                        }
                    } else {
                        UmengStats.onEvent(WorldFragment.this.getContext().getApplicationContext(), "world_room_common");
                    }
                }
            });
        }
    }

    /**
     * Bottom grid tiles: fixed size and column-dependent padding.
     */
    public class WordItemBottomAdapter extends BaseQuickAdapter<RoomList.Rooms, BaseViewHolder> {
        public WordItemBottomAdapter(int layoutResId, List<RoomList.Rooms> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomList.Rooms item) {
            convertRoom(helper, item);
        }

        protected void convertRoom(BaseViewHolder helper, final RoomList.Rooms data) {
            RelativeLayout ll = (RelativeLayout) helper.getView(R.id.item_word_rl_main);
            // Every tile has the same size, so the staggered grid lines up in even rows.
            ll.setLayoutParams(itemParams);
            // Layout position counts the header at 0, so the first room is at 1 and odd positions
            // get the left-column padding (two units on the left) while even ones get the
            // right-column padding.
            if (helper.getLayoutPosition() % 2 == 0) {
                ll.setPadding(itemSpacing, itemSpacing, itemSpacing * 2, itemSpacing);
            } else {
                ll.setPadding(itemSpacing * 2, itemSpacing, itemSpacing, itemSpacing);
            }
            ImageView roomImage = (ImageView) helper.getView(R.id.item_word_iv_bg);
            ImageLoaderManager.getInstance().displayRounded(WorldFragment.this.getContext(), data.getImage(), R.mipmap.xiaohuashu, roundRadius, roomImage);
            helper.setText(R.id.item_word_tv_hot, data.getHot() + "");
            helper.setText(R.id.item_word_tv_name, data.getName());
        }
    }

    /**
     * Room tiles inside a header row, laid out by adapterType, the row's position in the header
     * list.
     */
    public class WordItemCommenAdapter extends BaseQuickAdapter<RoomList.Rooms, BaseViewHolder> {
        /**
         * 0 for the first header row, which uses the featured layout; any other value gives a
         * plain two-column grid.
         */
        int adapterType;
        public WordItemCommenAdapter(int layoutResId, List<RoomList.Rooms> data, int type) {
            super(layoutResId, data);
            adapterType = type;
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomList.Rooms item) {
            convertRoom(helper, item);
        }

        protected void convertRoom(BaseViewHolder helper, final RoomList.Rooms data) {
            RelativeLayout ll = (RelativeLayout) helper.getView(R.id.item_word_rl_main);
            // Featured layout: position 0 is the double-height tile in the left column, 1 and 2
            // stack beside it on the right, then 3 falls to the left and 4 to the right, matching
            // the analytics names in WordAdapter.
            if (adapterType == 0) {
                if (helper.getLayoutPosition() == 0) {
                    ll.setLayoutParams(bigItemParams);
                    ll.setPadding(itemSpacing * 2, itemSpacing, itemSpacing, itemSpacing);
                } else {
                    ll.setLayoutParams(itemParams);
                    // Positions 1 and 2 both sit in the right column, so parity alone would pad 1
                    // as a left-column tile.
                    if (helper.getLayoutPosition() == 1 || helper.getLayoutPosition() == 2) {
                        ll.setPadding(itemSpacing, itemSpacing, itemSpacing * 2, itemSpacing);
                    } else if (helper.getLayoutPosition() % 2 == 0) {
                        ll.setPadding(itemSpacing, itemSpacing, itemSpacing * 2, itemSpacing);
                    } else {
                        ll.setPadding(itemSpacing * 2, itemSpacing, itemSpacing, itemSpacing);
                    }
                }
            } else {
                // Without a header, the first room is at 0, so even positions take the left-column
                // padding here, the reverse of the bottom adapter.
                ll.setLayoutParams(itemParams);
                if (helper.getLayoutPosition() % 2 == 0) {
                    ll.setPadding(itemSpacing * 2, itemSpacing, itemSpacing, itemSpacing);
                } else {
                    ll.setPadding(itemSpacing, itemSpacing, itemSpacing * 2, itemSpacing);
                }
            }
            ImageView roomImage = (ImageView) helper.getView(R.id.item_word_iv_bg);
            ImageLoaderManager.getInstance().displayRounded(WorldFragment.this.getContext(), data.getImage(), R.mipmap.xiaohuashu, roundRadius, roomImage);
            helper.setText(R.id.item_word_tv_hot, data.getHot() + "");
            helper.setText(R.id.item_word_tv_name, data.getName());
        }
    }

    /**
     * Inflates the header, hidden until the first header rooms arrive, wires its tiles and banner,
     * and attaches it to the bottom adapter so the whole screen scrolls as one list.
     */
    private void initHeader() {
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.head_home_world, null);
        // Made visible by handler message 2.
        headerView.setVisibility(View.GONE);
        familyNameText = (TextView) headerView.findViewById(R.id.item_fast_entrance_tv_name_myfamily);
        familyIcon = (ImageView) headerView.findViewById(R.id.item_fast_entrance_iv_family);
        initBanner();
        categoryRecyclerView = (RecyclerView) headerView.findViewById(R.id.frag_word_rv_main);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        wordAdapter = new WordAdapter(R.layout.item_world, categories);
        categoryRecyclerView.setAdapter(wordAdapter);
        bottomImage = (ImageView) headerView.findViewById(R.id.head_word_iv_bottom);
        bottomNameText = (TextView) headerView.findViewById(R.id.head_word_tv_name_bottom);
        leaderboardsLayout = (RelativeLayout) headerView.findViewById(R.id.head_word_rl_leaderboards);
        leaderboardsLayout.setOnClickListener(clickListener);
        moneyTreeLayout = (RelativeLayout) headerView.findViewById(R.id.head_word_rl_moneytree);
        moneyTreeLayout.setOnClickListener(clickListener);
        createFamilyLayout = (RelativeLayout) headerView.findViewById(R.id.head_word_rl_creat_family);
        createFamilyLayout.setOnClickListener(clickListener);
        // The header becomes position 0 of the bottom grid, which shifts every room's layout
        // position by one.
        bottomAdapter.addHeaderView(headerView);
    }

    /**
     * The search screen toggles this flag so room-list answers are forwarded to it while it is
     * searching.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHallSearch(HallEvent.HallSearch search) {
        isSearching = search.isSearchData;
    }

    /**
     * After a room is created, the family tile enters it and shows the "my family" state without a
     * new server request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCreateRoom(RoomEvent.CreateRoom createRoom) {
        myRoomId = createRoom.roomId;
        showMyFamilyEntry();
    }
}

/*
 * Shows one topic room, with its name, description and cover image, above a paged list of posts
 * that the user can refresh, extend, like, comment on and open images from. onCreate looks up the
 * room through PostController using the "room" intent extra, then builds the views. showRoomInfo
 * then either starts loading or, when offline, shows a retry view. joinRoomAndLoad first joins the
 * IM topic and then the room, unless the current user's id is already among the room's member ids,
 * and only after that loads posts. The activity stays registered with the event bus for its
 * lifetime, so a comment added on another screen raises the count on the row whose comment button
 * was last tapped.
 */
package com.obnovan.mouse.im.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.exception.ArrownockException;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.im.event.Placeholders;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.model.Post;
import com.obnovan.mouse.im.model.Room;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.page.ViewBigImageActivity;
import com.obnovan.mouse.widget.NoNetWorkView;
import com.obnovan.mouse.widget.recyclerView.CustomLoadMoreView;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.UmengStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    private final String tag = "TopicDetailActivity";

    private SwipeRefreshLayout refreshLayout;
    private TopicDetailsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView nameText, introText;
    private NoNetWorkView emptyView;
    private ImageView coverImage, addButton;
    private PostController roomController;
    private Room room;
    private User currentUser;

    private List<Post> posts;
    private String roomId;
    private Drawable praisedIcon, unpraisedIcon;
    /**
     * Layout position of the row whose comment button was last tapped. It stays 0 until a tap, and
     * onEventCommentAdd reads it to pick the post whose count to raise.
     */
    private int clickedPosition;
    /**
     * Shared by every row and set again in each bindPost call before it is formatted.
     */
    Calendar calendar;
    /**
     * "HH" is the 0–23 hour field, so 00:30 is shown as "00:30". This one formatter is shared by
     * every row and used only on the main thread.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topic_details);
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        EventBusManager.getInstance().register(this);

        // loadRoom runs first so that room and roomController exist when the later steps read
        // them. initView must run before showRoomInfo, because showRoomInfo uses refreshLayout,
        // the adapter and the header text views.
        loadRoom();
        initView(savedInstanceState);
        showRoomInfo();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Starts empty; rows only appear once a load callback hands data to the adapter.
        posts = new ArrayList<>();
        findViewById(R.id.act_topic_details_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyView = (NoNetWorkView) findViewById(R.id.act_topic_details_emptyView);
        coverImage = (ImageView) findViewById(R.id.act_topic_details_iv_cover);
        nameText = (TextView) findViewById(R.id.act_topic_details_tv_name);
        introText = (TextView) findViewById(R.id.act_topic_details_tv_intro);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.act_topic_details_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(TopicDetailActivity.this));
        recyclerView.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.HORIZONTAL, 1, R.color.line_divider));
        adapter = new TopicDetailsAdapter(R.layout.item_topic_details, posts);
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.setLoadMoreView(new CustomLoadMoreView());
        // Load-more stays off until the first page arrives, so reaching the bottom of an empty
        // list cannot ask for a next page. loadPosts turns it on when a load succeeds.
        adapter.setEnableLoadMore(false);
        recyclerView.setAdapter(adapter);

        addButton = (ImageView) findViewById(R.id.wall_addBtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CreateRoomPostActivity.class);
                // Passes the room id under the same "room" key that loadRoom reads. A RESULT_OK
                // from that screen makes onActivityResult reload this one.
                intent.putExtra("room", room.roomId);
                startActivityForResult(intent,0);
                overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
                UmengStats.onEvent(getApplicationContext(), "topic_create");
            }
        });

        // setCompoundDrawables draws nothing for a drawable without bounds, so both icons get
        // their bounds once here. Every row then reuses these two instances.
        praisedIcon = getResources().getDrawable(R.mipmap.icon_topic_praised);
        praisedIcon.setBounds(0, 0, praisedIcon.getMinimumWidth(), praisedIcon.getMinimumHeight());
        unpraisedIcon = getResources().getDrawable(R.mipmap.icon_topic_unpraised);
        unpraisedIcon.setBounds(0, 0, unpraisedIcon.getMinimumWidth(), unpraisedIcon.getMinimumHeight());
    }

    private void loadRoom() {
        if (getIntent().hasExtra("room")) {
            roomId = getIntent().getStringExtra("room");
            Logger.log(tag,"roomId == " + roomId);
            roomController = new PostController(this);
            room = roomController.getRoom(roomId);
        }
    }

    /**
     * Also runs again from onActivityResult, which reloads the header and restarts join-and-load
     * from the first page.
     */
    private void showRoomInfo() {
        nameText.setText(room.name);
        // The intro text is only set for a non-empty description; otherwise the view keeps its
        // existing text.
        if (room.description != null && room.description.length() > 0) {
            introText.setText("简介:" + room.description);
        }
        ImageLoaderManager.getInstance().displayImage(room.photoUrl, R.mipmap.xiaohuashu_head, coverImage);

        currentUser = IMUserManager.getInstance(this).getCurrentUser();
        // When offline, the retry callback checks connectivity again. Only when the network is
        // back does it hide the empty view and start the same join-and-load path; while still
        // offline, a retry does nothing.
        if (CommonUtils.isNetworkConnected(TopicDetailActivity.this)) {
            refreshLayout.setRefreshing(true);
            joinRoomAndLoad();
        } else {
            showNoNetworkView(emptyView, new NoNetWorkView.EmptyCallback() {
                @Override
                public void refresh() {
                    if (CommonUtils.isNetworkConnected(TopicDetailActivity.this)) {
                        hideEmptyView(emptyView);
                        refreshLayout.setRefreshing(true);
                        joinRoomAndLoad();
                    }
                }
            });
        }
    }

    /**
     * Fetches the first page, passing the two null arguments through as they are, and both
     * callbacks stop the spinner. On failure the rows and the load-more setting stay as they were.
     */
    public void loadPosts(String roomId) {
        roomController.loadPosts(roomId, null, null, new PostController.PostCallback() {
            @Override
            public void onFailure(String s) {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(List<Post> lists) {
                refreshLayout.setRefreshing(false);
                adapter.setEnableLoadMore(true);
                // setNewData replaces every row rather than appending, which lets the first load
                // and pull-to-refresh share this method.
                adapter.setNewData(lists);
            }
        });
    }

    private void joinRoomAndLoad() {
        // Membership means room.usersIds holds the current user's userId. If usersIds is null, the
        // user is treated as not joined.
        if (room.usersIds == null || room.usersIds.indexOf(currentUser.userId) == -1) {
            Logger.log(tag, "没有加入圈子");

            // Joining happens in sequence: first the IM topic, using the user's clientId and
            // room.topicId, then the room record, and only then the posts. Posts are loaded with
            // the room id that the join callback returns.
            IMManager.getInstance(this).joinTopic(currentUser.clientId, room.topicId, new IMManager.JoinTopicCallback() {
                @Override
                public void onSuccess(final String topicId) {
                    roomController.joinRoom(room.roomId, currentUser.userId, new PostController.JoinRoomCallback() {
                        @Override
                        public void onSuccess(String roomId) {
                            Logger.log(tag,"roomId="+roomId);
                            loadPosts(roomId);
                        }
                        @Override
                        public void onFailure(final String alert) {
                            // runOnUiThread puts the toast on the main thread, whichever thread
                            // delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   Toast toast = Toast.makeText(
                                            getBaseContext(), alert, Toast.LENGTH_LONG);
                                   toast.show();
                                }
                            });
                        }
                    });

                }
                @Override
                public void onError(final ArrownockException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(
                                    getBaseContext(), e.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                    }                    });
                }
            });
        } else {
            Logger.log(tag, "已经加入圈子");
            // Already a member: both joins are skipped and posts load with the id taken from the
            // intent.
            loadPosts(roomId);
        }
    }


    @Override
    public void onRefresh() {
        // Load-more is turned off during a refresh so a scroll to the bottom cannot append a page
        // to a list that is about to be replaced. loadPosts turns it back on when the load
        // succeeds.
        adapter.setEnableLoadMore(false);
        loadPosts(roomId);
    }

    @Override
    public void onLoadMoreRequested() {
        // The controller tracks hasMore from its earlier loads. When no more pages exist,
        // loadMoreEnd(false) keeps the end-of-list footer visible instead of hiding it.
        if (roomController.hasMore()) {
            roomController.loadMorePosts(roomId, null, null, new PostController.PostCallback() {
                @Override
                public void onFailure(String s) {
                    adapter.loadMoreFail();
                }

                @Override
                public void onSuccess(List<Post> lists) {
                    // Appends the new page, then loadMoreComplete resets the footer so the next
                    // scroll to the end can request another page.
                    adapter.addData(lists);
                    adapter.loadMoreComplete();
                }
            });
        } else {
            adapter.loadMoreEnd(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // 此方法在主线程执行
    public void onEventCommentAdd(Placeholders.Spare event) {
        // The row is chosen by clickedPosition, not by anything in the event. For example, tapping
        // comment on row 3 when its count is 5 and then posting a comment makes row 3 show 6. Only
        // the local Post object changes, and notifyItemChanged rebinds just that row.
        Post post = adapter.getData().get(clickedPosition);
        post.commentCount += 1;
        adapter.notifyItemChanged(clickedPosition, post);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any RESULT_OK reloads the header and the list.
        if (resultCode == RESULT_OK) {
            showRoomInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus no longer delivers events to this
        // activity once it is destroyed.
        EventBusManager.getInstance().unregister(this);
    }

    /**
     * Declared as an inner class so rows can use the activity's icons, controller, calendar, date
     * formatter and clickedPosition.
     */
    public class TopicDetailsAdapter extends BaseQuickAdapter<Post, BaseViewHolder> {

        public TopicDetailsAdapter(int layoutResId, List data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Post post) {
            bindPost(holder, post);
        }

        /**
         * Views are recycled between posts, so each bind sets every piece of view state it uses:
         * visibility, enabled state, icon, text and click listeners. Otherwise a row could keep
         * state left over from the previous post.
         */
        protected void bindPost(final BaseViewHolder holder, final Post post) {
            ImageView imageView = (ImageView) holder.getView(R.id.item_topic_details_iv_head);
            ImageLoaderManager.getInstance().displayImage(post.owner.userPhotoUrl, R.mipmap.xiaohuashu_head, imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), PersonalHomepageActivity.class);
                    intent.putExtra("user_id", post.owner.userId);
                    // The profile screen gets userName parsed as an int, so this tap needs
                    // userName to be a decimal integer. Otherwise parseInt throws
                    // NumberFormatException.
                    intent.putExtra("ext_user_id",Integer.parseInt(post.owner.userName));
                    startActivity(intent);
                }
            });

            holder.setText(R.id.item_topic_details_tv_name, post.owner.nickname);
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(post.createdAt);
            // Applies the device's current default time zone each time a row is bound.
            dateFormat.setTimeZone(TimeZone.getDefault());
            holder.setText(R.id.item_topic_details_tv_time, dateFormat.format(calendar.getTime()));

            TextView textView = (TextView) holder.getView(R.id.item_topic_details_tv_content);
            if (post.content != null && post.content.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(post.content);
            } else {
                textView.setVisibility(View.GONE);
            }

            final TextView praiseText = (TextView) holder.getView(R.id.item_topic_details_tv_praise);
            // Each bind resets the like control: it is enabled, shows the unpraised icon and
            // displays the stored likeCount.
            praiseText.setEnabled(true);
            praiseText.setText("" + post.likeCount);
            praiseText.setCompoundDrawables(unpraisedIcon, null, null, null);

            final TextView commentText = (TextView) holder.getView(R.id.item_topic_details_tv_comment);
            commentText.setText("" + post.commentCount);
            commentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row was bound, so it
                    // matches where the row sits at that moment.
                    clickedPosition = holder.getLayoutPosition();
                    Intent intent = new Intent(v.getContext(), TopicCommentActivity.class);
                    intent.putExtra("post", post.postId);
                    startActivity(intent);
                    UmengStats.onEvent(getApplicationContext(), "topic_content_comment");
                }
            });

            praiseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the view stops repeat likes on this bound row. The count on screen
                    // goes up by one from the displayed text, so "7" becomes "8". likePost gets a
                    // null callback, and post.likeCount is not changed here, so a rebind shows the
                    // stored count again.
                    praiseText.setEnabled(false);
                    praiseText.setCompoundDrawables(praisedIcon, null, null, null);
                    praiseText.setText("" + (Integer.parseInt(praiseText.getText().toString()) + 1));
                    roomController.likePost(IMUserManager.getInstance(TopicDetailActivity.this).getCurrentUser(), post, null);
                    UmengStats.onEvent(getApplicationContext(), "topic_content_like");
                }
            });

            RecyclerView imagesRecyclerView = (RecyclerView) holder.getView(R.id.item_topic_details_recyclerview);
            // photoUrls is a comma-separated string; for example "a.jpg,b.jpg,c.jpg" gives three
            // entries. split drops trailing empty strings but keeps empty ones in the middle, so
            // "a,,b" gives three entries with an empty one in the middle.
            final List list = new ArrayList<String>();
            if (post.photoUrls != null && post.photoUrls.length() > 0) {
                String[] photos = post.photoUrls.split(",");
                for (int i = 0; i < photos.length; i++) {
                    list.add(photos[i]);
                }
            }

            if(list.size() > 0) {
                imagesRecyclerView.setVisibility(View.VISIBLE);
                // Posts with 1, 2 or 4 images use large tiles in two columns, which shows 4 images
                // as a 2×2 grid. Posts with 3, or 5 and more, use small tiles in three columns, so
                // 3 images fill one row and 9 fill three.
                if (list.size()==1 || list.size()==2 || list.size()==4) {
                    // A new adapter and layout manager are built on each bind, because every post
                    // has its own image list.
                    BigImageAdapter bigAdapter = new BigImageAdapter(R.layout.item_topic_image_big, list);
                    imagesRecyclerView.setLayoutManager(new GridLayoutManager(TopicDetailActivity.this, 2));
                    imagesRecyclerView.setAdapter(bigAdapter);
                    bigAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            // Opens the image viewer at the tapped index with the post's full URL
                            // list. The ArrayList cast holds because list was created as an
                            // ArrayList.
                            Bundle bundle  = new Bundle();
                            bundle.putInt("selet",2);
                            bundle.putInt("code", position);
                            bundle.putStringArrayList("imageuri", (ArrayList<String>) list);
                            Intent intent = new Intent(TopicDetailActivity.this, ViewBigImageActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            UmengStats.onEvent(getApplicationContext(), "topic_content_image");
                        }
                    });
                } else {
                    SmallImageAdapter smallAdapter = new SmallImageAdapter(R.layout.item_topic_image_small, list);
                    imagesRecyclerView.setLayoutManager(new GridLayoutManager(TopicDetailActivity.this, 3));
                    imagesRecyclerView.setAdapter(smallAdapter);
                    smallAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            // Same viewer launch as the large-tile branch: the tapped index plus
                            // the full URL list.
                            Bundle bundle  = new Bundle();
                            bundle.putInt("selet",2);
                            bundle.putInt("code", position);
                            bundle.putStringArrayList("imageuri", (ArrayList<String>) list);
                            Intent intent = new Intent(TopicDetailActivity.this, ViewBigImageActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            UmengStats.onEvent(getApplicationContext(), "topic_content_image");
                        }
                    });
                }
            } else {
                imagesRecyclerView.setVisibility(View.GONE);
                // Removing the adapter means a recycled row cannot keep showing the previous
                // post's images.
                imagesRecyclerView.setAdapter(null);
            }
        }
    }

    /**
     * Fills each large tile with one URL, drawn with rounded corners (radius argument 5), a
     * round-cornered placeholder and a default square image on error.
     */
    public class BigImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public BigImageAdapter(int layoutResId, @Nullable List<String> list) {
            super(layoutResId, list);
        }
        @Override
        protected void convert(BaseViewHolder baseViewHolder, String s) {
            loadBigImage(baseViewHolder, s);
        }
        protected void loadBigImage(BaseViewHolder holder, String url) {
            ImageView imageView = (ImageView) holder.getView(R.id.item_topic_image_big);
            ImageLoaderManager.getInstance().displayRoundedWithError(
                    TopicDetailActivity.this, url, R.drawable.bg_white_round_corner, R.mipmap.image_default_square, 5, imageView);
        }
    }

    /**
     * Works the same way as BigImageAdapter but fills the small tile layout used by the
     * three-column grid.
     */
    public class SmallImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public SmallImageAdapter(int layoutResId, @Nullable List<String> list) {
            super(layoutResId, list);
        }
        @Override
        protected void convert(BaseViewHolder baseViewHolder, String s) {
            loadSmallImage(baseViewHolder, s);
        }

        protected void loadSmallImage(BaseViewHolder holder, String url) {
            ImageView imageView = (ImageView) holder.getView(R.id.item_topic_image_small);
            ImageLoaderManager.getInstance().displayRoundedWithError(
                    TopicDetailActivity.this, url, R.drawable.bg_white_round_corner, R.mipmap.image_default_square, 5, imageView);
        }
    }
}

/*
 * Shows the signed-in user's own posts in a swipe-to-refresh list that loads more pages on demand.
 * Each row has delete, like and comment actions and a grid of the post's images. onCreate
 * registers for events, then initView builds the views and loadData creates the PostController and
 * reads the current user, which fetchTopics and onLoadMoreRequested both use, so those must run
 * after it. The first page replaces the adapter's rows and later pages are appended, while the
 * posts field follows the list that deleteTopic reads post ids from. A comment tap stores its row
 * in commentPosition so the comment-added event can raise that row's count.
 */
package com.obnovan.mouse.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.DeleteTopic;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.activity.TopicCommentActivity;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.event.Placeholders;
import com.obnovan.mouse.im.model.Post;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.NoNetWorkView;
import com.obnovan.mouse.widget.recyclerView.CustomLoadMoreView;
import com.obnovan.utils.Logger;
import com.obnovan.utils.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MyTopicActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        BaseQuickAdapter.RequestLoadMoreListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TopicDetailsAdapter topicAdapter;
    /**
     * Read in loadData; its id and name identify whose posts are requested for the first and later
     * pages.
     */
    private User currentUser;
    /**
     * After a first page this is the returned list, and after a later page it is the adapter's own
     * data list, so row positions index it directly.
     */
    private List<Post> posts;
    private PostController postController;
    /**
     * Shared by every row; bounds are set once in initView because setCompoundDrawables draws
     * nothing for a drawable without bounds.
     */
    private Drawable praisedIcon, unpraisedIcon;
    private final String logTag = "MyTopicActivity";
    private NoNetWorkView noNetworkView;
    private View emptyView;
    /**
     * Row of the last tapped comment button, kept until a comment-added event arrives.
     */
    private int commentPosition;
    /**
     * One formatter for all rows; "kk" gives hours 1 to 24, so a time just after midnight shows as
     * 24:mm.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm");
    /**
     * Reassigned on every row bind rather than kept per row.
     */
    Calendar dateCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_topic);
        // Needed for onEventCommentAdd; the matching unregister is in onDestroy.
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
        loadData();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setFinish();
        setTopBarTitle("我的话题");
        posts = new ArrayList<>();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_mytopic_swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.act_mytopic_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        topicAdapter = new TopicDetailsAdapter(
                R.layout.item_personal_homepage_topic_details, posts);
        topicAdapter.setOnLoadMoreListener(this, recyclerView);
        topicAdapter.setLoadMoreView(new CustomLoadMoreView());
        // Paging stays off until the first page has answered; both fetchTopics callbacks turn it
        // back on.
        topicAdapter.setEnableLoadMore(false);
        recyclerView.setAdapter(topicAdapter);
        praisedIcon = getResources().getDrawable(R.mipmap.icon_topic_praised);
        praisedIcon.setBounds(0, 0, praisedIcon.getMinimumWidth(),
                praisedIcon.getMinimumHeight());
        unpraisedIcon = getResources().getDrawable(R.mipmap.icon_topic_unpraised);
        unpraisedIcon.setBounds(0, 0, unpraisedIcon.getMinimumWidth(),
                unpraisedIcon.getMinimumHeight());
        noNetworkView = (NoNetWorkView) findViewById(R.id.act_mytopic_emptyview);
        // Inflated against the list's parent for layout params but not attached, so the adapter
        // can add it as its empty view.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view,
                (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view retries the first page just like a swipe.
                onRefresh();
            }
        });
        setCommenStatusBar();
    }

    /**
     * Also called from onActivityResult, so each reload builds a new PostController and rereads
     * the current user.
     */
    private void loadData() {
        postController = new PostController(this);
        currentUser = IMUserManager.getInstance(this).getCurrentUser();
        if (CommonUtils.isNetworkConnected(this)) {
            refreshLayout.setRefreshing(true);
            fetchTopics();
        } else {
            // While offline the retry callback checks the connection again and does nothing if it
            // is still down.
            showNoNetworkView(noNetworkView, new NoNetWorkView.EmptyCallback() {
                @Override
                public void refresh() {
                    if (CommonUtils.isNetworkConnected(MyTopicActivity.this)) {
                        hideEmptyView(noNetworkView);
                        refreshLayout.setRefreshing(true);
                        fetchTopics();
                    }
                }
            });
        }
    }

    /**
     * Requests the first page for currentUser and replaces whatever rows were shown.
     */
    public void fetchTopics() {
        postController.loadPosts(null, currentUser.userId, currentUser.userName,
                new PostController.PostCallback() {

                    @Override
                    public void onSuccess(List<Post> result) {
                        // posts is the list the adapter currently holds (null after a null page),
                        // so clearing it drops the old rows; afterwards posts refers to result.
                        if (posts != null) {
                            posts.clear();
                        }
                        posts = result;
                        // For a null or empty page the old rows are already gone, so only the
                        // empty view remains.
                        if (result == null || result.size() <= 0) {
                            topicAdapter.setEmptyView(emptyView);
                        } else {
                            topicAdapter.setNewData(result);
                        }
                        // The spinner stops and paging is re-enabled after either outcome.
                        refreshLayout.setRefreshing(false);
                        topicAdapter.setEnableLoadMore(true);
                    }

                    @Override
                    public void onFailure(String errorInfo) {
                        refreshLayout.setRefreshing(false);
                        topicAdapter.setEnableLoadMore(true);
                        // A failed first load also shows the empty view, whose tap retries.
                        topicAdapter.setEmptyView(emptyView);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Paging is turned off first so no page append starts while the first page is being
        // reloaded.
        topicAdapter.setEnableLoadMore(false);
        fetchTopics();
    }

    @Override
    public void onLoadMoreRequested() {
        // The controller decides whether more pages exist; with none, or no user, paging is ended
        // and the end view stays visible.
        if (postController.hasMore() && currentUser != null) {
            postController.loadMorePosts(null, currentUser.userId,
                    currentUser.userName, new PostController.PostCallback() {
                        @Override
                        public void onSuccess(List<Post> result) {
                            // Pointing posts at the adapter's list keeps deleteTopic's positions
                            // in step with appended rows.
                            posts = topicAdapter.getData();
                            topicAdapter.addData(result);
                            topicAdapter.loadMoreComplete();
                        }

                        @Override
                        public void onFailure(String errorInfo) {
                            topicAdapter.loadMoreFail();
                        }
                    });
        } else {
            topicAdapter.loadMoreEnd(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Sends a delete request for the post at position with the app key; the caller has already
     * shown progress, so both callbacks hide it. The row is removed only when the reply's meta
     * status is "ok".
     */
    private void deleteTopic(final int position) {
        OkHttpUtils.post().url("http://cloud.dorrevex.com/v2/posts/delete.json")
                .addParams("key", getString(R.string.app_key))
                .addParams("post_id", posts.get(position).postId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        hideProgress();
                        showToast("删除失败，请重试");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        hideProgress();
                        Logger.d(logTag, response);
                        // An unparseable-to-null reply or any status other than "ok" ends in the
                        // retry toast.
                        DeleteTopic deleteTopic = CommonUtils.getGson().fromJson(response, DeleteTopic.class);
                        if (deleteTopic != null && "ok".equals(deleteTopic.getMeta().getStatus())) {
                            topicAdapter.remove(position);
                        } else {
                            showToast("删除失败，请重试");
                        }
                    }
                });
    }

    /**
     * Binds one image URL into the large image layout with rounded corners of radius 5 and a
     * square placeholder.
     */
    public class BigImageAdapter extends BaseQuickAdapter<String,
            BaseViewHolder> {

        public BigImageAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, String string) {
            loadImage(baseViewHolder, string);
        }

        protected void loadImage(final BaseViewHolder helper, String string) {
            ImageView imageView = helper.getView(R.id.item_topic_image_big);
            ImageLoaderManager.getInstance().displayRounded(MyTopicActivity.this,
                    string, R.mipmap.image_default_square, 5, imageView);
        }
    }

    /**
     * Same as BigImageAdapter but for the small image layout used by three-column grids.
     */
    public class SmallImageAdapter extends BaseQuickAdapter<String,
            BaseViewHolder> {

        public SmallImageAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, String string) {
            loadImage(baseViewHolder, string);
        }

        protected void loadImage(final BaseViewHolder helper, String string) {
            ImageView imageView = helper.getView(R.id.item_topic_image_small);
            ImageLoaderManager.getInstance().displayRounded(MyTopicActivity.this,
                    string, R.mipmap.image_default_square, 5, imageView);
        }
    }

    /**
     * Binds one post row: delete, date, text, like, comment and its image grid.
     */
    public class TopicDetailsAdapter extends BaseQuickAdapter<Post,
            BaseViewHolder> {

        public TopicDetailsAdapter(int layoutResId, List<Post> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder,
                               Post post) {
            bindTopic(baseViewHolder, post);
        }

        protected void bindTopic(final BaseViewHolder mHolder, final Post post) {
            TextView tv_delete = mHolder.getView(R.id.item_topic_details_tv_delete);
            // Delete is always visible in this list.
            tv_delete.setVisibility(View.VISIBLE);
            tv_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonUtils.showAlertDialog(MyTopicActivity.this,
                            null,
                            "确定删除吗?",
                            "确认",
                            "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            showProgress(true, "");
                                            // Uses the holder's position at tap time, so it still
                                            // points at the right row after earlier rows were
                                            // removed.
                                            deleteTopic(mHolder.getLayoutPosition());
                                            break;
                                    }
                                }
                            },
                            null,
                            false);
                }
            });
            // The formatted text has the form year-month-day time; splitting on "-" gives year,
            // month and "day time", and splitting that last part on the space gives day and time.
            dateCalendar = Calendar.getInstance();
            dateCalendar.setTimeInMillis(post.createdAt);
            dateFormat.setTimeZone(TimeZone.getDefault());
            // "yyyy-MM-dd kk:mm" is split into month, day and time
            String[] dateStrings = dateFormat.format(dateCalendar.getTime()).split("-");
            String[] daysAndTime = dateStrings[2].split(" ");
            mHolder.setText(R.id.item_topic_details_tv_month, dateStrings[1] + "月");
            mHolder.setText(R.id.item_topic_details_tv_day, daysAndTime[0]);
            mHolder.setText(R.id.item_topic_details_tv_time, daysAndTime[1]);
            final TextView tv_content = mHolder.getView(R.id.item_topic_details_tv_content);
            if (post.content != null && post.content.length() > 0) {
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(post.content);
            } else {
                tv_content.setVisibility(View.GONE);
            }
            final TextView tv_praise = mHolder.getView(R.id.item_topic_details_tv_praise);
            // Rows are recycled, so every bind resets the like button to enabled, unpraised and
            // post.likeCount.
            tv_praise.setEnabled(true);
            tv_praise.setText(post.likeCount + "");
            tv_praise.setCompoundDrawables(unpraisedIcon, null, null, null);
            TextView tv_comment = mHolder.getView(R.id.item_topic_details_tv_comment);
            tv_comment.setText(post.commentCount + "");
            tv_comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // onEventCommentAdd later updates the row stored here.
                    commentPosition = mHolder.getLayoutPosition();
                    Intent intent = new Intent(v.getContext(),
                            TopicCommentActivity.class);
                    intent.putExtra("post", post.postId);
                    startActivity(intent);
                }
            });
            tv_praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling stops repeat taps; the shown count rises by one from its current
                    // text, so "7" becomes "8".
                    v.setEnabled(false);
                    tv_praise.setCompoundDrawables(praisedIcon, null, null,
                            null);
                    tv_praise.setText(Integer.parseInt(tv_praise.getText()
                            .toString()) + 1 + "");
                    postController.likePost(IMUserManager.getInstance(
                            MyTopicActivity.this).getCurrentUser(), post, null);
                }
            });
            RecyclerView photoRecycler = (RecyclerView) mHolder.getView(R.id.item_topic_details_recyclerview);
            final List<String> images = new ArrayList<>();
            // photoUrls is a comma-separated list; null leaves the grid empty.
            if (post.photoUrls != null) {
                String[] photoUrls = post.photoUrls.split(",");
                for (int i = 0; i < photoUrls.length; i++) {
                    images.add(photoUrls[i]);
                }
            }
            if (images.size() > 0) {
                photoRecycler.setVisibility(View.VISIBLE);
                // One, two or four images use two columns of large tiles, so four fill a two by
                // two square; other counts use three columns, e.g. five give a row of three and a
                // row of two.
                if (images.size() == 1 || images.size() == 2
                        || images.size() == 4) {
                    BigImageAdapter bigAdapter = new BigImageAdapter(
                            R.layout.item_topic_image_big, images);
                    photoRecycler.setLayoutManager(new GridLayoutManager(MyTopicActivity.this,
                            2));
                    photoRecycler.setAdapter(bigAdapter);
                    bigAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter,
                                                View view, int position) {
                            Bundle mBundle = new Bundle();
                            // The viewer gets 2 under "selet", the tapped index under "code" and
                            // all URLs under "imageuri"; the cast holds because images was built
                            // as an ArrayList.
                            mBundle.putInt("selet", 2);
                            mBundle.putInt("code", position);
                            mBundle.putStringArrayList("imageuri",
                                    (ArrayList<String>) images);
                            Intent mIntent = new Intent(MyTopicActivity.this,
                                    ViewBigImageActivity.class);
                            mIntent.putExtras(mBundle);
                            startActivity(mIntent);
                        }
                    });
                } else {
                    SmallImageAdapter smallAdapter = new SmallImageAdapter(
                            R.layout.item_topic_image_small, images);
                    photoRecycler.setLayoutManager(new GridLayoutManager(MyTopicActivity.this,
                            3));
                    photoRecycler.setAdapter(smallAdapter);
                    smallAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter,
                                                View view, int position) {
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("selet", 2);
                            mBundle.putInt("code", position);
                            mBundle.putStringArrayList("imageuri",
                                    (ArrayList<String>) images);
                            Intent mIntent = new Intent(MyTopicActivity.this,
                                    ViewBigImageActivity.class);
                            mIntent.putExtras(mBundle);
                            startActivity(mIntent);
                        }
                    });
                }
            } else {
                // Without images the adapter is cleared so a recycled row shows no pictures from
                // an earlier post.
                photoRecycler.setAdapter(null);
            }
        }
    }

    /**
     * Delivered on the main thread; it assumes commentPosition still names the row whose comment
     * screen was opened, adds one to that post's count and redraws only that row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCommentAdd(Placeholders.Spare spare) {
        Post p = topicAdapter.getData().get(commentPosition);
        Logger.d(logTag, p.toString());
        p.commentCount++;
        Logger.d(logTag, p.toString());
        topicAdapter.notifyItemChanged(commentPosition, p);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return reloads the list from the first page.
        if (resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreate so this activity gets no events after it is destroyed.
        EventBusManager.getInstance().unregister(this);
    }
}

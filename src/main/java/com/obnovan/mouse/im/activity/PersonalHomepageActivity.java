/*
 * Shows one user's profile and that user's posts. onCreate builds the views first, then loadUser
 * fetches the profile from the social server's users/profile.json. Only after the profile parses
 * into the user field does loadPosts ask PostController for the first page and turn on load-more.
 * Later pages come through onLoadMoreRequested, which reads the same user field and
 * PostController's hasMore. Each post row gets its own small three-column image grid, and tapping
 * an image opens ViewBigImageActivity on that post's images.
 */
package com.obnovan.mouse.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.model.Post;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.page.ViewBigImageActivity;
import com.obnovan.mouse.widget.recyclerView.CustomLoadMoreView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 个人主页: a user's name, photo and posts. Extras: "user_id" the social user id (String, may be
 * absent) and "ext_user_id" the app's user id (int from the topic screens, long from the family
 * screens).
 */
public class PersonalHomepageActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {

    private ImageView headImage;
    private TextView nameText, signatureText;
    private PostAdapter adapter;
    private PostController postController;
    /**
     * Set only by a successful profile response. loadPosts and onLoadMoreRequested read its userId
     * and userName, so they must never run before it is assigned.
     */
    private User user;
    /**
     * Shared by all rows. convert splits its output on "-" and " ", so changing the pattern
     * changes which index holds the month, the day and the time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because loadUser's response writes into the text views and the
        // adapter that it creates.
        initView(savedInstanceState);
        loadUser();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_personal_homepage);
        setCommenStatusBar();
        setFinish();
        setTopBarTitle("个人主页");
        headImage = (ImageView) findViewById(R.id.act_homepage_iv_head);
        nameText = (TextView) findViewById(R.id.act_homepage_tv_name);
        signatureText = (TextView) findViewById(R.id.act_homepage_tv_signature);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.act_homepage_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PostAdapter(new ArrayList<Post>());
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.setLoadMoreView(new CustomLoadMoreView());
        // Load-more stays off until loadPosts receives its first page, so the empty list cannot
        // fire onLoadMoreRequested while user is still null.
        adapter.setEnableLoadMore(false);
        recyclerView.setAdapter(adapter);
        postController = new PostController(this);
    }

    /** The user by social id when given, else by app id; then the user's posts. */
    private void loadUser() {
        // getExtras is null when the intent carries no extras. get returns the boxed Integer or
        // Long as it was put, and String.valueOf below turns either into its decimal text.
        Object extUserId = getIntent().getExtras() == null ? null : getIntent().getExtras().get("ext_user_id");
        String userId = getIntent().getStringExtra("user_id");
        GetBuilder builder = OkHttpUtils.get().url(PostController.SOCIAL_URL + "users/profile.json")
                .addParams("key", getString(R.string.app_key));
        // The social id wins when both extras are present. Otherwise ext_user_id is sent as the
        // text of whatever extUserId holds.
        if (userId != null) {
            builder.addParams("user_id", userId);
        } else {
            builder.addParams("ext_user_id", String.valueOf(extUserId));
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showToast("用户不存在");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // A missing "response" or "user" key, or a body that is not JSON, throws here.
                    // That case takes the same toast as a network error and leaves the views and
                    // the post list untouched.
                    user = new User(new JSONObject(response).getJSONObject("response").getJSONObject("user"));
                } catch (Exception e) {
                    showToast("用户不存在");
                    return;
                }
                nameText.setText(user.nickname);
                signatureText.setText(user.signature);
                ImageLoaderManager.getInstance().displayImage(user.userPhotoUrl, R.mipmap.xiaohuashu_head, headImage);
                // Posts are requested only after user is assigned, because loadPosts reads its
                // userId and userName.
                loadPosts();
            }
        });
    }

    private void loadPosts() {
        // The first argument is passed as null. On success setNewData replaces the whole list with
        // the first page, and only then is load-more enabled.
        postController.loadPosts(null, user.userId, user.userName, new PostController.PostCallback() {
            @Override
            public void onSuccess(List<Post> posts) {
                adapter.setNewData(posts);
                adapter.setEnableLoadMore(true);
            }

            @Override
            public void onFailure(String error) {
                showToast(error);
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        // When the controller reports no further pages, nothing is requested. loadMoreEnd(false)
        // puts the footer into its end-of-list state instead of hiding it.
        if (!postController.hasMore()) {
            adapter.loadMoreEnd(false);
            return;
        }
        postController.loadMorePosts(null, user.userId, user.userName, new PostController.PostCallback() {
            @Override
            public void onSuccess(List<Post> posts) {
                // Append first, then loadMoreComplete resets the footer so the next scroll to the
                // bottom can request again.
                adapter.addData(posts);
                adapter.loadMoreComplete();
            }

            @Override
            public void onFailure(String error) {
                // Only the footer changes on failure. The posts already shown stay, and no toast
                // appears.
                adapter.loadMoreFail();
            }
        });
    }

    /** One post: date, text, like and comment counts, and its images opening the big-image pager. */
    private class PostAdapter extends BaseQuickAdapter<Post, BaseViewHolder> {
        PostAdapter(List<Post> data) {
            super(R.layout.item_personal_homepage_topic_details, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, final Post post) {
            // The shared row layout carries a delete control, and it is always hidden on this
            // screen.
            holder.getView(R.id.item_topic_details_tv_delete).setVisibility(View.GONE);
            // The formatted value has the shape yyyy-MM-dd HH:mm. Splitting on "-" or a space
            // yields four pieces: index 1 is the month, 2 the day and 3 the HH:mm time.
            String[] date = dateFormat.format(new Date(post.createdAt)).split("[- ]");
            holder.setText(R.id.item_topic_details_tv_month, date[1] + "月")
                    .setText(R.id.item_topic_details_tv_day, date[2])
                    .setText(R.id.item_topic_details_tv_time, date[3])
                    .setText(R.id.item_topic_details_tv_content, post.content)
                    .setText(R.id.item_topic_details_tv_praise, "" + post.likeCount)
                    .setText(R.id.item_topic_details_tv_comment, "" + post.commentCount);
            RecyclerView images = holder.getView(R.id.item_topic_details_recyclerview);
            final ArrayList<String> urls = new ArrayList<String>();
            // photoUrls is a comma-separated list. Null or empty gives no images, while "a,b"
            // gives the two URLs a and b.
            if (post.photoUrls != null && post.photoUrls.length() > 0) {
                urls.addAll(Arrays.asList(post.photoUrls.split(",")));
            }
            // Rows are recycled, so the grid's visibility is set both ways on every bind.
            // Otherwise a post without images could show the previous post's grid.
            images.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
            // A new three-column layout manager and image adapter are created on each bind, so the
            // grid never keeps the previous post's list.
            images.setLayoutManager(new GridLayoutManager(PersonalHomepageActivity.this, 3));
            BaseQuickAdapter<String, BaseViewHolder> imageAdapter =
                    new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_topic_image_small, urls) {
                        @Override
                        protected void convert(BaseViewHolder h, String url) {
                            ImageLoaderManager.getInstance().displayRounded(PersonalHomepageActivity.this, url,
                                    R.mipmap.image_default_square, 5, (ImageView) h.getView(R.id.item_topic_image_small));
                        }
                    };
            // urls is final, so each listener opens exactly this post's list.
            imageAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter a, View view, int position) {
                    Intent intent = new Intent(PersonalHomepageActivity.this, ViewBigImageActivity.class);
                    intent.putExtra("selet", 2);
                    // code carries the tapped image's index and imageuri the post's whole URL
                    // list, so the viewer opens at that image among all of them.
                    intent.putExtra("code", position);
                    intent.putStringArrayListExtra("imageuri", urls);
                    startActivity(intent);
                }
            });
            images.setAdapter(imageAdapter);
        }
    }
}

/*
 * Shows the comments on a post and lets the user add a plain comment or a reply. The "post" id
 * from the intent drives loading: cached comments are shown first, then a server load that also
 * replaces the list. Tapping a comment sets replyToUserId to its author and shows "回复 name" as the
 * hint; tapping the input field clears both. Sending uploads the text with that reply target; on
 * success it appends the parsed comment, resets the input and posts an event on the shared bus.
 */
package com.obnovan.mouse.im.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.im.adapter.CommentListAdapter;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.SocialUploader;
import com.obnovan.mouse.im.event.Placeholders;
import com.obnovan.mouse.im.model.Comment;
import com.obnovan.utils.EmojiFilter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicCommentActivity extends BaseActivity {

    private CommentListAdapter commentAdapter;

    private ListView commentListView;

    private EditText commentEditText;

    private TextView sendButton;

    private String postId;

    /**
     * Null means a plain comment; otherwise it holds the user id of the comment's author being
     * replied to.
     */
    private String replyToUserId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initView(savedInstanceState);
        // Runs after initView, because loading fills commentAdapter, which is created there.
        loadPostFromIntent();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_comment_topic);
        setCommenStatusBar();

        setTopBarTitle("评论");

        setFinish();

        commentListView = (ListView) findViewById(R.id.comment_listview);

        commentAdapter = new CommentListAdapter(this);
        commentListView.setAdapter(commentAdapter);
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped comment's owner becomes the reply target until a send succeeds or the
                // input is tapped.
                replyToUserId = commentAdapter.getComment(position).owner.userId;

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                        (INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(commentEditText, 0);

                commentEditText.setHint("回复  " + commentAdapter.getComment(position).owner.nickname);
                // The scroll to the tapped comment is posted 300 ms later, after the keyboard has
                // been requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commentListView.smoothScrollToPosition(position);
                    }
                }, 300);

            }
        });

        commentEditText = (EditText) findViewById(R.id.comment_btn_et);
        // Caps a comment at 500 characters.
        EmojiFilter.setMaxLength(commentEditText, 500);

        sendButton = (TextView) findViewById(R.id.comment_btn_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored, but whitespace-only text is sent.
                if (commentEditText.getText().toString().length() != 0) {
                    // Disabled until the server answers, so a second tap cannot send it again.
                    sendButton.setEnabled(false);
                    SocialUploader.createComment(v.getContext(), postId, replyToUserId,
                            IMUserManager.getInstance(v
                                    .getContext()).getCurrentUser().userId, commentEditText.getText()
                                    .toString(),
                            new IAnSocialCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // A sent reply resets to plain-comment mode, with the hint and
                                    // text cleared.
                                    replyToUserId = null;
                                    commentEditText.setHint("");
                                    commentEditText.setText("");
                                    sendButton.setEnabled(true);
                                    try {
                                        Comment comment = new Comment();
                                        // The new comment is nested as response.comment in the
                                        // server reply.
                                        comment.parseJSON(response.getJSONObject("response")
                                                .getJSONObject("comment"));
                                        commentAdapter.addComment(comment);
                                        commentListView.smoothScrollToPosition(commentAdapter
                                                .getCount() - 1);
                                        // A Placeholders.Spare event on the shared event bus tells
                                        // other listeners a comment was added.
                                        EventBusManager.getInstance().post(new Placeholders
                                                .Spare());

                                    } catch (JSONException e) {
                                        // On a parse error the input has already been cleared and
                                        // the button re-enabled, but the comment is not added to
                                        // the list.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(JSONObject response) {
                                    // On failure the text and reply target stay, so tapping send
                                    // again retries the same comment.
                                    sendButton.setEnabled(true);
                                }
                            });
                }

            }
        });
        commentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field returns to plain-comment mode.
                replyToUserId = null;
                commentEditText.setHint("");
            }
        });

    }

    private void loadPostFromIntent() {

        // Without a "post" extra, postId stays null and no comments are loaded.
        if (getIntent().hasExtra("post")) {

            postId = getIntent().getStringExtra("post");

            loadComments();
        }
    }

    private void loadComments() {

        // The cache is read first for a quick list. The server load then calls setComments, which
        // replaces the cached list.
        refreshComments();
        SocialUploader.loadComments(this, postId, new SocialUploader.CommentLoadCallback() {
            @Override
            public void onLoaded(List<Comment> comments) {
                commentAdapter.setComments(comments);
                // Jumps to the last, newest comment.
                commentListView.setSelection(comments.size() - 1);
            }

            @Override
            public void onFailure() {

            }
        });

    }

    private void refreshComments() {
        SocialUploader.loadCachedComments(postId, new SocialUploader.CommentLoadCallback() {
            @Override
            public void onLoaded(List<Comment> comments) {
                commentAdapter.setComments(comments);
                commentListView.setSelection(comments.size() - 1);
            }

            @Override
            public void onFailure() {

            }
        });
    }

}

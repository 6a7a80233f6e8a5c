/*
 * Backs a ListView of comments from a list the adapter owns. setComments replaces the list,
 * addComment appends one entry, and each change redraws the view. getView reuses a recycled row
 * when one is given and fills the avatar, name line, text and MM-dd HH:mm time for the comment at
 * that position.
 */
package com.obnovan.mouse.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.Comment;
import com.obnovan.mouse.imageloader.ImageLoaderManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of a post's comments: the author, "回复 name" for a reply, the text and the time.
 */
public class CommentListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * setComments copies the entries into this list, so later changes to the caller's list do not
     * show until it is passed in again.
     */
    private final List<Comment> comments = new ArrayList<Comment>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public CommentListAdapter(Context context) {
        this.context = context;
    }

    public Comment getComment(int position) {
        return comments.get(position);
    }

    public void addComment(Comment comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    public void setComments(List<Comment> list) {
        comments.clear();
        comments.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a comment when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when the list has none to recycle. Every field is set below
        // either way, so nothing from an earlier comment stays.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_topic_comment, parent, false);
        }
        Comment comment = comments.get(position);
        ImageView head = (ImageView) view.findViewById(R.id.item_comment_iv_head);
        ImageLoaderManager.getInstance().displayImage(comment.owner.userPhotoUrl, R.mipmap.xiaohuashu_head, head);
        String name = comment.owner.nickname;
        // A null replyTo marks a top-level comment. Otherwise the name line reads "A 回复 B", with A
        // the author and B the person replied to.
        if (comment.replyTo != null) {
            name = name + " 回复 " + comment.replyTo.nickname;
        }
        ((TextView) view.findViewById(R.id.item_comment_tv_name)).setText(name);
        ((TextView) view.findViewById(R.id.item_comment_tv_content)).setText(comment.content);
        ((TextView) view.findViewById(R.id.item_comment_tv_time)).setText(dateFormat.format(new Date(comment.createdAt)));
        return view;
    }
}

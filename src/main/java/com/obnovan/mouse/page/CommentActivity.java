/*
 * Activity showing a comment input box that returns the trimmed text to its caller. Sending
 * non-blank text sets RESULT_OK with the text under the commentContent extra, then closes. Tapping
 * outside the box or pressing back closes without setting a result here. About a second after
 * creation, it reports the top of the bottom bar to whichever of three static listeners is set.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.widget.emoji.FaceRelativeLayout;
import com.obnovan.utils.EmojiFilter;

public class CommentActivity extends BaseActivity {

    private EditText commentInput;
    /**
     * These static listeners are shared by all instances and read by the handler in onCreate. A
     * null listener is skipped.
     */
    private static TopChangeListener topChangeListener;
    private static TopOffsetListener topOffsetListener;
    private static TopListener topListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_facerelativelayout);

        setCommenStatusBar();
        Intent intent = getIntent();
        // The hint depends on this extra: when it is empty or missing, the general hint is shown;
        // otherwise the hint names the user being replied to.
        final String commentToUser = intent.getStringExtra("commentToUser");
        intent.getStringExtra("userId");
        commentInput = (EditText) findViewById(R.id.et_comment_room);
        // The input is limited to 200 characters through EmojiFilter.
        EmojiFilter.setMaxLength(commentInput, 200);
        commentInput.setFocusable(true);
        commentInput.setFocusableInTouchMode(true);
        if(TextUtils.isEmpty(commentToUser)) {
            commentInput.setHint("我也说一句...");
        } else {
            commentInput.setHint("回复: " + commentToUser);
        }
        findViewById(R.id.comment_iv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input trims to empty and is ignored, so the box stays open.
                String commentContent = ((EditText)findViewById(R.id.et_comment_room)).getText().toString().trim();
                if(!TextUtils.isEmpty(commentContent)) {
                    Intent intent = new Intent();
                    intent.putExtra("commentContent", commentContent);
                    // The result has to be set before hideComment calls finish, or the caller
                    // would not receive it.
                    setResult(RESULT_OK, intent);
                    hideComment();
                }

            }
        });
        // This empty listener makes the comment box consume taps, so they do not reach the outer
        // layout's listener, which closes the screen.
        findViewById(R.id.layout_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.faceRelativeLayout_comment);
        // Tapping the surrounding layout closes the screen, and no result is set on this path.
        mFaceRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commentInput.getText().toString().equals("")) {
                }
                hideComment();
            }
        });
        final RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        // The Handler is created on the main thread, so handleMessage runs there. By that time
        // layout has happened and getTop returns the placed position.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(topListener != null) {
                    topListener.onTopChanged(bottomLayout.getTop());
                }
                if(topChangeListener != null) {
                    topChangeListener.onTopChanged(bottomLayout.getTop());
                }
                if(topOffsetListener != null) {
                    topOffsetListener.onTopChanged(bottomLayout.getTop());
                }
            };
        };
        // The worker thread only posts the message. The one-second delay is counted on the main
        // looper that the handler is bound to.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }).start();
    }

    @Override
    public void initView(Bundle savedInstanceState) {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key on ACTION_DOWN closes the screen through hideComment and consumes the
        // event. Every other key goes to the default handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            hideComment();
            return true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * The comment box is hidden before the activity finishes.
     */
    private void hideComment() {
        findViewById(R.id.layout_comment).setVisibility(View.GONE);
        finish();
    }

    public interface TopChangeListener {
        void onTopChanged(int top);
    }

    public interface TopOffsetListener {
        void onTopChanged(int top);
    }

    public interface TopListener {
        void onTopChanged(int top);
    }

}

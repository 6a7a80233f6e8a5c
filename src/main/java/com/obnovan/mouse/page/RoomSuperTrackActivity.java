/*
 * Shows a room's "super track" feed, a list of gift sends and bugle messages passed in through the
 * launching Intent, and lets the user post a bugle of their own. onCreate reads the extras and
 * tags each entry with a view type, setupViews builds the list and input widgets, and
 * SuperTrackAdapter inflates a different row layout per type. Sending goes out through
 * CommunityRoom, and the outcome comes back as an EventBus event, as do replacement lists for the
 * feed. Registration with EventBusManager starts in onCreate and ends in onDestroy, so both event
 * handlers only run while the activity is alive.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.GiftSendResult;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.gift.GiftNumberView;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.emoji.FaceConversionUtil;
import com.obnovan.mouse.widget.emoji.FaceRelativeLayout;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.DateUtils;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.Logger;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.UmengStats;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides its own views, this activity handles clicks on the send button and, through its row
 * listener, switches to the room an entry came from.
 */
public class RoomSuperTrackActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = RoomSuperTrackActivity.class.getSimpleName();
    private SuperTrackAdapter trackAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Native handle of the current room, read from the "room_handle" extra; 0 if the extra is
     * missing, and passed unchanged to sendBugle.
     */
    private long roomHandle;
    private EditText commentEditText;
    private Button sendButton;
    private FaceRelativeLayout faceLayout;
    private CheckBox rumorCheckBox;
    /**
     * Backing list shared with trackAdapter; the row click listener indexes into it by adapter
     * position, so it must stay the list the adapter shows.
     */
    private List<GiftSendResult> giftSendResults;
    /**
     * Id of the room this screen was opened from, used to hide the go-to-room icon and skip
     * navigation for entries from this same room.
     */
    private int roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_super_track);
        setCommenStatusBar();
        // Registered before any view exists, so an event posted to the main thread during setup
        // would find commentEditText or trackAdapter still null.
        EventBusManager.getInstance().register(this);
        ActivityStack.getInstance().addRoomActivity(this);
        roomHandle = getIntent().getLongExtra("room_handle",0);
        roomId = getIntent().getIntExtra("roomId",0);
        // The list arrives serialized and is used without a null check, so every caller must
        // supply the "mGiftSendResultList" extra.
        giftSendResults = (List<GiftSendResult>) getIntent().getSerializableExtra("mGiftSendResultList");
        Logger.d(TAG, "mGiftSendResultList长度==" + giftSendResults.size());
        // item type 2: bugle entry, item type 1: gift entry
        for (int i = 0; i < giftSendResults.size(); i++) {
            if (giftSendResults.get(i).bugle != null) {
                giftSendResults.get(i).setItemType(GiftSendResult.TRUMPET);
            } else {
                giftSendResults.get(i).setItemType(GiftSendResult.GIFT);
            }
        }
        // Called last because setupViews hands giftSendResults to the adapter, and each item needs
        // its type set first.
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("超级跑道");
        setFinish();
        setupViews();
        sendButton = (Button) findViewById(R.id.comment_iv_send);
        sendButton.setOnClickListener(this);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.faceRelativeLayout_comment);
        // Only the argument 2 is shown here; what it selects is decided inside FaceRelativeLayout.
        faceLayout.setCurrentPage(2);
    }

    private void setupViews() {
        commentEditText = (EditText) findViewById(R.id.et_comment_room);
        // Passes a limit of 40 to EmojiFilter for the comment box.
        EmojiFilter.setMaxLength(commentEditText, 40);
        rumorCheckBox = (CheckBox) findViewById(R.id.act_super_track_cb_rumor);
        rumorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the hint changes here; the send call in onClick reads this
                        // checkbox.
                        if(isChecked)  {
                            commentEditText.setHint("谣言喇叭  消耗100钻  不显示昵称");
                        } else {
                            commentEditText.setHint("普通喇叭  消耗50钻");
                        }
                    }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.act_room_users_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Disabling the SwipeRefreshLayout turns off pull-to-refresh; the list is updated only
        // through onEventRoomSuperTrackChange.
        refreshLayout.setEnabled(false);
        trackAdapter = new SuperTrackAdapter(giftSendResults);
        trackAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The view type decides where the room id comes from: trumpet rows read it from
                // the bugle, gift rows from the entry itself. Example: with roomId 5, a gift entry
                // whose getRoom() is 7 opens room 7 and logs "room_super_track_gift", while one
                // with room 5 does nothing.
                if (adapter.getItemViewType(position) == GiftSendResult.TRUMPET) {
                    if (roomId != giftSendResults.get(position).bugle.getRoom()) {
                        ActivityStack.getInstance().openRoom(RoomSuperTrackActivity.this, giftSendResults.get(position).bugle.getRoom());
                        UmengStats.onEvent(getApplicationContext(), "room_super_track_bugle");
                    }
                } else if (adapter.getItemViewType(position) == GiftSendResult.GIFT) {
                    if (roomId != giftSendResults.get(position).getRoom()) {
                        ActivityStack.getInstance().openRoom(RoomSuperTrackActivity.this, giftSendResults.get(position).getRoom());
                        UmengStats.onEvent(getApplicationContext(), "room_super_track_gift");
                    }
                }
            }
        });
        recyclerView.setAdapter(trackAdapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_iv_send:
                if (CommonUtils.isEmpty(commentEditText.getText().toString())) {
                    ToastUtil.showToast(RoomSuperTrackActivity.this, getString(R.string.super_track_input_empty));
                } else {
                    // Blank text is rejected with a toast before any network call. Otherwise the
                    // mode argument is 2 when the rumor checkbox is ticked and 1 when it is not;
                    // the text field is kept until a success result arrives.
                    CommunityRoom.getInstance().sendBugle(roomHandle, commentEditText.getText().toString(), rumorCheckBox.isChecked() ? 2 : 1);
                    UmengStats.onEvent(getApplicationContext(), "room_super_track_send");
                }
                break;
        }
    }

    /**
     * Delivered on the main thread, so touching the views and toasts here is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSendBugle(RoomEvent.RoomSendBugleResult event) {
        if (event.sendBugleResult != null) {
            // Only a result of 1 counts as success; it clears the input and hides the keyboard.
            // Any other value shows the server's reason and leaves the typed text so the user can
            // retry. A null result is ignored.
            if (event.sendBugleResult.getResult() == 1) {
                ToastUtil.showLongToast(this, "发送成功");
                commentEditText.setText("");
                CommonUtils.hideKeyboard(commentEditText, RoomSuperTrackActivity.this);
            } else {
                ToastUtil.showLongToast(this, event.sendBugleResult.getReason());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomSuperTrackChange(RoomEvent.RoomSuperTrackChange event) {
            // The field is swapped for the event's list so the click listener reads the same data
            // the adapter will show; each item is re-tagged the same way as in onCreate because
            // new entries arrive without a type.
            giftSendResults = event.mGiftSendResultList;
            for (int i = 0; i < giftSendResults.size(); i++) {
                if (giftSendResults.get(i).bugle != null) {
                    giftSendResults.get(i).setItemType(GiftSendResult.TRUMPET);
                } else {
                    giftSendResults.get(i).setItemType(GiftSendResult.GIFT);
                }
            }
         // setNewData replaces the adapter's data and redraws the list.
         trackAdapter.setNewData(giftSendResults);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the bus from calling back into a destroyed activity.
        EventBusManager.getInstance().unregister(this);
    }

    /**
     * Inner class, not static, so rows can read the outer roomId to decide icon visibility.
     */
    public class SuperTrackAdapter extends BaseMultiItemQuickAdapter<GiftSendResult, BaseViewHolder> {
        public SuperTrackAdapter(List<GiftSendResult> data) {
            super(data);
            // Each item type maps to one layout; an item with a type not registered here would
            // have no layout to inflate.
            addItemType(GiftSendResult.GIFT, R.layout.item_room_supertrack_gift);
            addItemType(GiftSendResult.TRUMPET, R.layout.item_room_supertrack_trumpet);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, GiftSendResult giftSendResult) {
            convertItem(baseViewHolder, giftSendResult);
        }


        /**
         * Branches on the holder's view type, which matches the item's type set in onCreate or the
         * change handler. Trumpet rows read everything from result.bugle, so a TRUMPET item must
         * have a non-null bugle.
         */
        protected void convertItem(BaseViewHolder helper, GiftSendResult result) {
            switch (helper.getItemViewType()) {
                case GiftSendResult.GIFT:
                    GiftNumberView giftNumberView = helper.getView(R.id.item_room_supertrack_gift_num);
                    // Sets the count directly, without the counting animation, since rows are
                    // rebound while scrolling.
                    giftNumberView.setNumberWithoutAnimation(result.getCount());
                    helper.setText(R.id.item_room_supertrack_gift_name_sender, result.getSender_name());
                    helper.setText(R.id.item_room_supertrack_gift_recever, result.getRecver_name());
                    helper.setText(R.id.item_room_supertrack_gift_tv_time, DateUtils.formatRelativeTime(result.getTime()));
                    ImageView imageView = helper.getView(R.id.item_room_supertrack_gift_img);
                    ImageView headSend = helper.getView(R.id.item_room_supertrack_gift_head_sender);
                    ImageView headRecever = helper.getView(R.id.item_room_supertrack_gift_head_recever);
                    ImageLoaderManager.getInstance().displayFromUrl(result.getGiftImage(), imageView);
                    ImageLoaderManager.getInstance().displayWithPlaceholder(result.getSender_image(), R.mipmap.xiaohuashu_head, headSend);
                    ImageLoaderManager.getInstance().displayWithPlaceholder(result.getRecver_image(), R.mipmap.xiaohuashu_head, headRecever);
                    ImageView trackGotoRoom = helper.getView(R.id.item_room_supertrack_gift_iv_gotoroom);
                    // The arrow hint is visible only for gifts from another room, matching the
                    // click rule that navigates only then.
                    if (roomId == result.getRoom()) {
                        trackGotoRoom.setVisibility(View.GONE);
                    } else {
                        trackGotoRoom.setVisibility(View.VISIBLE);
                    }
                    break;
                case GiftSendResult.TRUMPET:
                    ImageView headImg = helper.getView(R.id.act_room_super_track_iv_head);
                    ImageLoaderManager.getInstance().displayWithPlaceholder(result.bugle.getUser_image(), R.mipmap.xiaohuashu_head, headImg);
                    helper.setText(R.id.act_room_super_track_tv_name, result.bugle.getUser_name());
                    helper.setText(R.id.act_room_super_track_tv_time, DateUtils.formatRelativeTime(result.bugle.getTime()));
                    // The bugle text goes through FaceConversionUtil so that emoji codes in it
                    // render as images.
                    helper.setText(R.id.act_room_super_track_tv_introduction, FaceConversionUtil.getInstace().getExpressionString(mContext, result.bugle.getText()));
                    ImageView trackTrunpetGotoRoom = helper.getView(R.id.act_room_super_track_iv_gotoroom);
                    // The same rule as for gift rows, but it compares the bugle's room, as the
                    // click handler does for trumpet rows.
                    if (roomId == result.bugle.getRoom()) {
                        trackTrunpetGotoRoom.setVisibility(View.GONE);
                    } else {
                        trackTrunpetGotoRoom.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }
}

/*
 * Runs one voice room for the signed-in user. initView allocates and joins a room handle, and also
 * creates a game handle and an equip handle. The engine calls back on its own thread, and
 * readEvent copies each event out. The work is then posted to the main thread, where
 * handleRoomEvent turns it into this screen's state (users, three mic slots, mic order, chat, gift
 * track) and into bus events for the other room screens. Requests from those screens come back as
 * bus events and reach the engine through the room handle. Audio goes through the RTP player,
 * created lazily from media server events, and onDestroy sets closed and tears everything down.
 */
package com.obnovan.mouse.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eldanex.player.PlayerConstants;
import com.eldanex.player.RtpMobilePlayer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.BlackUsers;
import com.obnovan.mouse.bean.Bugle;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.bean.CategoryInfo;
import com.obnovan.mouse.bean.GiftSendResult;
import com.obnovan.mouse.bean.GoodsInfo;
import com.obnovan.mouse.bean.GuestInfo;
import com.obnovan.mouse.bean.RoomAudioConfig;
import com.obnovan.mouse.bean.RoomGuest;
import com.obnovan.mouse.bean.RoomList;
import com.obnovan.mouse.bean.RoomLoginResult;
import com.obnovan.mouse.bean.RoomMediaServer;
import com.obnovan.mouse.bean.RoomMembers;
import com.obnovan.mouse.bean.RoomMessage;
import com.obnovan.mouse.bean.RoomMic;
import com.obnovan.mouse.bean.RoomMicOrder;
import com.obnovan.mouse.bean.RoomPutAndRobMic;
import com.obnovan.mouse.bean.RoomSpeakerInfo;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.bean.RoomVideoConfig;
import com.obnovan.mouse.bean.SendBugleResult;
import com.obnovan.mouse.capi.CallBack.EquipEventCallBack;
import com.obnovan.mouse.capi.CallBack.RoomEventCallBack;
import com.obnovan.mouse.capi.CallBack.RoomGameEventCallBack;
import com.obnovan.mouse.capi.Community;
import com.obnovan.mouse.capi.CommunityEquip;
import com.obnovan.mouse.capi.CommunityEvent;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.CommunityRoomGame;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.ConstantsCapi;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.capi.event.RoomGameEvent;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.fragment.AvoidNumberFragment;
import com.obnovan.mouse.gift.GiftDialog;
import com.obnovan.mouse.gift.GiftShowContainer;
import com.obnovan.mouse.gift.GiftSuperTrackContainer;
import com.obnovan.mouse.im.activity.PersonalHomepageActivity;
import com.obnovan.mouse.widget.ImageViewRoomUserHead;
import com.obnovan.mouse.widget.RoomUserMenuPop;
import com.obnovan.mouse.widget.emoji.FaceConversionUtil;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.ForbidSpeakHelper;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SafeClickListener;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The voice room: opens the room given by the "roomId" extra (and "roomUrl" from a new family) in
 * the engine for the signed-in user. The room events become this screen's state and bus events for
 * the room screens; what those screens post comes back here. Speakers are heard through the RTP
 * player, gifts come from the equip catalogue, the avoid-number game from the room game handle.
 */
public class RoomActivity extends BaseActivity implements RoomEventCallBack, View.OnClickListener {

    private static final String TAG = "RoomActivity";
    /**
     * There are three mic slots. Every per-mic array, the slot views and the valid mic range 0 to
     * 2 follow from this value.
     */
    private static final int MIC_COUNT = 3;

    private long roomHandle;
    private int roomId;
    /** The room's game handle, for the avoid-number game. */
    public long roomGameHandle;
    private long equipHandle;
    private long userId;
    /**
     * Set first thing in onDestroy. Every runnable posted from an engine callback checks it and
     * does nothing once it is true.
     */
    private boolean closed;
    /**
     * Engine callbacks come from another thread, and this handler moves their work onto the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = CommonUtils.getGson();

    // the room as the room screens get it
    private RoomList.Rooms mRoomInfo;
    private RoomUsers.Users mRoomUserInfo;
    private final ArrayList<RoomUsers.Users> mDatasUsers = new ArrayList<>();
    private final ArrayList<RoomMic.Mic> mDatasMic = new ArrayList<>();
    private final ArrayList<RoomUsers.Users> mDatasRoomSpeakerInfo = new ArrayList<>();
    private final ArrayList<GiftSendResult> mGiftSendResultList = new ArrayList<>();
    /**
     * The speaker of each mic slot, or null when the slot is empty. onSpeaker is the only writer,
     * and micOf, firstFreeMic and showMics all read it.
     */
    private final RoomUsers.Users[] speakers = new RoomUsers.Users[MIC_COUNT];
    /**
     * Users waiting for a mic, replaced whole on each mic order event. It is never null, so
     * inMicOrder can always iterate it.
     */
    private List<RoomUsers.Users> micOrder = new ArrayList<>();
    /**
     * Mic mode from the mic state events. Mode 1 makes a full room offer 排麦, and showUserMenu
     * passes it on as 1 or 0.
     */
    private int micMode;
    private int micTime;
    /** When the room was entered (s); track entries from before are not run again. */
    private long enteredAt = Long.MAX_VALUE;

    // gifts
    private final ArrayList<CategoryGoodsInfo> gifts = new ArrayList<>();
    private GiftDialog giftDialog;
    private RoomUsers.Users giftReceiver;

    // chat
    private final List<RoomMessage> messages = new ArrayList<>();
    /**
     * Chat rows of gift combos, keyed by sender:receiver:goods:tag. A growing combo updates its
     * row instead of adding a new one.
     */
    private final Map<String, RoomMessage> giftMessages = new HashMap<>();
    /**
     * Receiver of the next chat message. The @ picker or the user menu sets it, and a successful
     * send resets it to 0.
     */
    private long atUserId;

    // media
    private RtpMobilePlayer player;
    private RoomAudioConfig audioConfig;
    /**
     * The mic this user is capturing on, or -1 when not speaking. It keeps beginSpeak and
     * stopSpeak paired.
     */
    private int speakingMic = -1;

    private TextView idText;
    private TextView speakText;
    private TextView manageText;
    private EditText chatEdit;
    private final ImageViewRoomUserHead[] micHeads = new ImageViewRoomUserHead[MIC_COUNT];
    private final TextView[] micNames = new TextView[MIC_COUNT];
    private RecyclerView chatRecycler;
    private MessageAdapter messageAdapter;
    private UserHeadAdapter userAdapter;
    private GiftShowContainer giftShow;
    private GiftSuperTrackContainer superTrack;
    private View gameLayout;
    private AvoidNumberFragment avoidNumberFragment;
    private RoomUserMenuPop userMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room);
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle bundle) {
        // A missing roomId extra gives 0.
        roomId = getIntent().getIntExtra("roomId", 0);
        String roomUrl = getIntent().getStringExtra("roomUrl");
        userId = (Long) SharedPrefsUtil.getPreference(this, "user_id", 0L);
        setFinish();
        setTopBarTitle("ID:" + roomId);
        idText = (TextView) findViewById(R.id.act_room_tv_id);
        idText.setText("ID:" + roomId);
        manageText = (TextView) findViewById(R.id.common_control_right_tv);
        manageText.setText("管理");
        manageText.setOnClickListener(this);
        speakText = (TextView) findViewById(R.id.act_room_tv_speak);
        int[] micLayouts = {R.id.act_room_ll_mic1, R.id.act_room_ll_mic2, R.id.act_room_ll_mic3};
        int[] heads = {R.id.act_room_head_mic1, R.id.act_room_head_mic2, R.id.act_room_head_mic3};
        int[] names = {R.id.act_room_tv_mic1, R.id.act_room_tv_mic2, R.id.act_room_tv_mic3};
        for (int i = 0; i < MIC_COUNT; i++) {
            findViewById(micLayouts[i]).setOnClickListener(this);
            micHeads[i] = (ImageViewRoomUserHead) findViewById(heads[i]);
            micNames[i] = (TextView) findViewById(names[i]);
        }
        for (int id : new int[]{R.id.act_room_tv_users, R.id.act_room_tv_mic_order, R.id.act_room_tv_speak,
                R.id.act_room_tv_game, R.id.act_room_tv_super_track, R.id.act_room_tv_gift, R.id.act_room_tv_at,
                R.id.comment_iv_send}) {
            findViewById(id).setOnClickListener(this);
        }
        giftShow = (GiftShowContainer) findViewById(R.id.act_room_gift_show);
        superTrack = (GiftSuperTrackContainer) findViewById(R.id.act_room_super_track);
        superTrack.setCurretRoomId(roomId);
        gameLayout = findViewById(R.id.act_room_fl_game);

        RecyclerView userRecycler = (RecyclerView) findViewById(R.id.act_room_recycler_users);
        userRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        userAdapter = new UserHeadAdapter(mDatasUsers);
        userAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                showUserMenu(mDatasUsers.get(position));
            }
        });
        userRecycler.setAdapter(userAdapter);
        chatRecycler = (RecyclerView) findViewById(R.id.act_room_recycler_chat);
        chatRecycler.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new MessageAdapter(messages);
        chatRecycler.setAdapter(messageAdapter);
        chatEdit = (EditText) findViewById(R.id.et_comment_room);
        chatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // typing a single "@" picks the user to address
                if (before == 0 && count == 1 && s.charAt(start) == '@') {
                    // before 0 with count 1 means exactly one character was inserted. Pasting text
                    // that contains @ or deleting text does not open the picker. Passing true
                    // tells the reply to drop this @.
                    openAtPicker(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Draws the three empty slots before any speaker event arrives.
        showMics();

        ActivityStack.roomEnabled = true;
        ActivityStack.getInstance().addRoomActivity(this);
        // The handle is allocated, opened with this activity as its RoomEventCallBack, then joined
        // with roomId. It is also kept in preferences under room_handle, and onDestroy closes and
        // then frees it.
        roomHandle = CommunityRoom.getInstance().alloc();
        SharedPrefsUtil.putPreference(this, "room_handle", roomHandle);
        // Only whether the roomUrl extra exists matters here: it picks openByUrl over open.
        if (roomUrl != null) {
            CommunityRoom.getInstance().openByUrl(MouseApplication.userHandle, roomHandle, "", this);
        } else {
            CommunityRoom.getInstance().open(MouseApplication.userHandle, roomHandle, 0, "", this);
        }
        CommunityRoom.getInstance().join(roomHandle, roomId, "");

        // Game events are forwarded unchanged as RoomGameType bus events, on the main thread and
        // only while the room is open.
        roomGameHandle = CommunityRoomGame.getInstance().alloc();
        CommunityRoomGame.getInstance().create(roomGameHandle, MouseApplication.userHandle, new RoomGameEventCallBack() {
            @Override
            public void onRoomGameEvent(long handle, long eventId) {
                final String[] event = readEvent(eventId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) {
                            EventBusManager.getInstance().post(new RoomGameEvent.RoomGameType(Integer.parseInt(event[0]), event[1]));
                        }
                    }
                });
            }
        });
        equipHandle = CommunityEquip.getInstance().alloc();
        // Only EVENT_TYPE_EQUIP_STATE is used, and it reloads the gift catalogue. Until it arrives
        // gifts stays empty, and the gift dialog refuses to open.
        CommunityEquip.getInstance().create(MouseApplication.userHandle, equipHandle, new EquipEventCallBack() {
            @Override
            public void onEquipEvent(long handle, long eventId) {
                final String[] event = readEvent(eventId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed && Integer.parseInt(event[0]) == ConstantsCapi.EVENT_TYPE_EQUIP_STATE) {
                            loadGifts();
                        }
                    }
                });
            }
        });
    }

    /** {type, data} of an engine event, which is then released. */
    private static String[] readEvent(long eventId) {
        // Type and data are copied out before releaseEvent, so the returned strings stay usable
        // after the event is freed. The type travels as a string, and callers parse it back to an
        // int.
        long event = Community.getInstance().getEvent(eventId);
        int type = CommunityEvent.getInstance().getType(event);
        String data = CommunityEvent.getInstance().getData(event);
        Community.getInstance().releaseEvent(event);
        return new String[]{String.valueOf(type), data};
    }

    /** Called from the engine's thread; the event is handled on the main thread. */
    @Override
    public void onRoomEvent(long handle, long eventId) {
        // Reading happens on the engine's thread; only the copied strings cross over to the main
        // thread.
        final String[] event = readEvent(eventId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Events still queued when onDestroy ran are dropped here, so nothing touches
                // released views or handles.
                if (closed) {
                    return;
                }
                // Bad JSON, a missing field or a non-numeric type throws a RuntimeException. It is
                // logged, so one malformed event cannot end the activity.
                try {
                    handleRoomEvent(Integer.parseInt(event[0]), event[1]);
                } catch (RuntimeException e) {
                    Logger.e(TAG, "bad room event " + event[0] + ": " + e);
                }
            }
        });
    }

    private void handleRoomEvent(int type, String data) {
        Logger.d(TAG, "room event " + type + ": " + data);
        switch (type) {
            // Result 1 means the room was entered, and the entry time in seconds becomes
            // enteredAt, which keeps onTrack from replaying older track entries. Any other result
            // shows the error and leaves the room.
            case ConstantsCapi.EVENT_TYPE_ROOM_LOGIN:
                RoomLoginResult login = gson.fromJson(data, RoomLoginResult.class);
                if (login.getResult() != 1) {
                    ToastUtil.showToast(this, login.getError());
                    finish();
                } else {
                    enteredAt = System.currentTimeMillis() / 1000;
                }
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_INFO:
                mRoomInfo = gson.fromJson(data, RoomList.Rooms.class);
                showRoomInfo();
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_AUDIO_CONFIG:
                // Kept for later: onMicServer and hearSpeaker read it when the mic streams are set
                // up.
                audioConfig = gson.fromJson(data, RoomAudioConfig.class);
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_VIDEO_CONFIG:
                RoomVideoConfig video = gson.fromJson(data, RoomVideoConfig.class);
                player().setVideoConfig(PlayerConstants.DEV_TYPE_VIDEO, (short) video.getMic(), (byte) video.getCodec(),
                        (short) 300, (short) 100, (short) 200, (short) 2000, (byte) 0);
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MEDIA_SERVER:
                RoomMediaServer server = gson.fromJson(data, RoomMediaServer.class);
                // The room-wide media server creates the player session from the user, the room
                // and the session id.
                player().playerCreate(userId, roomId, String.valueOf(server.getSession()), server.getAddr(), server.getPort());
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MEDIA_SERVER1:
            // Each of these events carries one mic's own media server, and listening on that mic
            // starts here.
            case ConstantsCapi.EVENT_TYPE_ROOM_MEDIA_SERVER2:
            case ConstantsCapi.EVENT_TYPE_ROOM_MEDIA_SERVER3:
                onMicServer(gson.fromJson(data, RoomMediaServer.class));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_USER_LIST:
                // A full list replaces the known users: the list is cleared, then each user is put
                // with their mic state.
                RoomUsers roomUsers = gson.fromJson(data, RoomUsers.class);
                mDatasUsers.clear();
                for (RoomUsers.Users u : roomUsers.getUsers()) {
                    putUser(u);
                }
                showUsers();
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_USER_ENTRY:
                RoomUsers.Users entered = gson.fromJson(data, RoomUsers.Users.class);
                putUser(entered);
                // An entry adds or replaces the user, then posts a system row announcing them.
                addSystemMessage(entered.getName() + " 进入房间");
                showUsers();
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_USER_LEAVE:
                removeUser(gson.fromJson(data, RoomUsers.Users.class).getUser());
                showUsers();
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_USER_INFO:
                putUser(gson.fromJson(data, RoomUsers.Users.class));
                showUsers();
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_BLACK_USER:
                EventBusManager.getInstance().post(new RoomEvent.RoomBlackUsers(gson.fromJson(data, BlackUsers.class).getUsers()));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MESSAGE:
                RoomMessage message = gson.fromJson(data, RoomMessage.class);
                // Rows sent by this user are aligned right and everyone else's left.
                message.setItemType(message.getSender_id() == userId ? RoomMessage.RIGHT : RoomMessage.LEFT);
                addMessage(message);
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MIC_ORDER:
                RoomMicOrder order = gson.fromJson(data, RoomMicOrder.class);
                // A null order becomes an empty list.
                micOrder = order.getOrder() == null ? new ArrayList<RoomUsers.Users>() : order.getOrder();
                showSpeakButton();
                EventBusManager.getInstance().post(new RoomEvent.RoomMicOrderList(order));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_SPEAKER_INFO:
                onSpeaker(data);
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_PRESENT_GIFT:
            case ConstantsCapi.EVENT_TYPE_ROOM_GIFT:
                GiftSendResult gift = gson.fromJson(data, GiftSendResult.class);
                // A non-empty reason means the send failed, and the reason is only shown.
                // Otherwise the animation plays when the goods is found in the catalogue or the
                // engine.
                if (!CommonUtils.isEmpty(gift.getReason())) {
                    ToastUtil.showToast(this, gift.getReason());
                } else {
                    CategoryGoodsInfo info = giftInfo(gift.getGoods());
                    if (info != null) {
                        giftShow.onGiftSent(info, gift);
                    }
                }
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_SEND_BUGLE:
                EventBusManager.getInstance().post(new RoomEvent.RoomSendBugleResult(gson.fromJson(data, SendBugleResult.class)));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_BUGLE:
                superTrack.setGiftInfo(gson.fromJson(data, Bugle.class));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MIC_STATE:
            case ConstantsCapi.EVENT_TYPE_ROOM_MIC_MANAGER:
                // Both events carry the same mode and time fields. They feed the speak button and
                // the extras of the mic management screen.
                JsonObject mode = gson.fromJson(data, JsonObject.class);
                micMode = mode.get("mode").getAsInt();
                micTime = mode.get("time").getAsInt();
                showSpeakButton();
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_KICK_ROOM:
            case ConstantsCapi.EVENT_TYPE_ROOM_KICK_COMMUNITY:
                RoomPutAndRobMic kicked = gson.fromJson(data, RoomPutAndRobMic.class);
                // The kick is posted to the room screens before the own-user check, so they update
                // even when this screen then finishes.
                EventBusManager.getInstance().post(new RoomEvent.RoomKickOut(kicked));
                if (kicked.user == userId) {
                    ToastUtil.showToast(this, "你已被踢出房间");
                    finish();
                } else {
                    addSystemMessage(nameOf(kicked.user) + " 被踢出房间");
                }
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_FORBID_SPEAK:
                JsonObject muted = gson.fromJson(data, JsonObject.class);
                // A time above 0 is a mute of that many minutes; 0 or less lifts it.
                int minutes = muted.get("time").getAsInt();
                addSystemMessage(nameOf(muted.get("user").getAsLong()) + (minutes > 0 ? " 被禁言" + minutes + "分钟" : " 被解除禁言"));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_PUT_MIC:
                RoomPutAndRobMic put = gson.fromJson(data, RoomPutAndRobMic.class);
                // Mics are 0-based in events and shown 1-based: mic 0 reads as 1麦.
                addSystemMessage(nameOf(put.user) + " 被抱上" + (put.mic + 1) + "麦");
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_ROB_MIC:
                RoomPutAndRobMic robbed = gson.fromJson(data, RoomPutAndRobMic.class);
                addSystemMessage(nameOf(robbed.user) + " 被抱下" + (robbed.mic + 1) + "麦");
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_SET_TOP:
                JsonObject top = gson.fromJson(data, JsonObject.class);
                // top 1 means appointed as manager; any other value means removed.
                addSystemMessage(nameOf(top.get("user").getAsLong()) + (top.get("top").getAsInt() == 1 ? " 被任命为管理" : " 被取消管理"));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MEMBER:
                EventBusManager.getInstance().post(new RoomEvent.RoomMemebersEvent(gson.fromJson(data, RoomMembers.class)));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_MEMBER_MANAGER:
            case ConstantsCapi.EVENT_TYPE_ROOM_MEMBER_INFO:
                EventBusManager.getInstance().post(new RoomEvent.RoomMember(gson.fromJson(data, RoomMembers.Member.class)));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_GUEST:
                EventBusManager.getInstance().post(new RoomEvent.RoomGuestEvent(gson.fromJson(data, RoomGuest.class)));
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_GUEST_MANAGER:
                GuestInfo guest = gson.fromJson(data, GuestInfo.class);
                ToastUtil.showToast(this, CommonUtils.isEmpty(guest.getReason()) ? "设置成功" : guest.getReason());
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_GUEST_INFO:
                GuestInfo invited = gson.fromJson(data, GuestInfo.class);
                // Level 10 is read as an invitation to be a guest, and any other level as losing
                // guest status.
                addSystemMessage(invited.getLevel() == 10 ? invited.getManager() + " 邀请你成为嘉宾" : "你已不是本房间的嘉宾");
                break;
            case ConstantsCapi.EVENT_TYPE_ROOM_GIFT_TRACK:
                onTrack(data);
                break;
            default:
                break;
        }
    }

    // ---- room state ----

    private void showRoomInfo() {
        // Nothing is shown until the first room info event. The online count is the size of the
        // user list at that moment.
        if (mRoomInfo == null) {
            return;
        }
        setTopBarTitle(mRoomInfo.getName());
        idText.setText("ID:" + roomId + "  在线 " + mDatasUsers.size());
    }

    /** Adds or replaces a user of the room; the signed-in one becomes mRoomUserInfo. */
    private void putUser(RoomUsers.Users u) {
        // Mic flags come from speakers, which overwrites what the event said. A user list that
        // arrives after speaker events therefore still marks who is on a mic.
        u.setOnMic(micOf(u.getUser()) >= 0);
        u.setMicIndex(micOf(u.getUser()));
        // Users are matched by id: an existing entry is replaced, so the same user never appears
        // twice.
        int at = indexOfUser(u.getUser());
        if (at >= 0) {
            mDatasUsers.set(at, u);
        } else {
            mDatasUsers.add(u);
        }
        // Only the signed-in user's entry sets mRoomUserInfo and decides whether the 管理 button is
        // shown.
        if (u.getUser() == userId) {
            mRoomUserInfo = u;
            manageText.setVisibility(isManager() ? View.VISIBLE : View.GONE);
        }
    }

    private void removeUser(long user) {
        int at = indexOfUser(user);
        if (at >= 0) {
            mDatasUsers.remove(at);
        }
    }

    private int indexOfUser(long user) {
        for (int i = 0; i < mDatasUsers.size(); i++) {
            if (mDatasUsers.get(i).getUser() == user) {
                return i;
            }
        }
        return -1;
    }

    private String nameOf(long user) {
        int at = indexOfUser(user);
        // Falls back to the numeric id for users not in the list, such as someone who has already
        // left.
        return at >= 0 ? mDatasUsers.get(at).getName() : String.valueOf(user);
    }

    private int micOf(long user) {
        for (int i = 0; i < MIC_COUNT; i++) {
            if (speakers[i] != null && speakers[i].getUser() == user) {
                return i;
            }
        }
        return -1;
    }

    /** Room managers: 副族长, 族长 and 管理员 and up (the room screens' list of rules). */
    private boolean isManager() {
        // Rule 50 and above counts as manager. showManageMenu also gives rule 95 and above the
        // settings item.
        return mRoomUserInfo != null && mRoomUserInfo.getRule() >= 50;
    }

    private void showUsers() {
        userAdapter.notifyDataSetChanged();
        showRoomInfo();
    }

    /** 213: who is on mic k; the player hears him, the room screens get the new speaker list. */
    private void onSpeaker(String data) {
        RoomSpeakerInfo info = gson.fromJson(data, RoomSpeakerInfo.class);
        int mic = info.getMic();
        // A mic outside 0 to 2 is ignored.
        if (mic < 0 || mic >= MIC_COUNT) {
            return;
        }
        // mDatasMic is padded once to three placeholder mics, each holding only its index; the
        // users screen receives a copy.
        while (mDatasMic.size() < MIC_COUNT) {
            mDatasMic.add(gson.fromJson("{\"index\":" + mDatasMic.size() + "}", RoomMic.Mic.class));
        }
        // Taken before the change, so a move on or off a mic can be detected.
        boolean wasOnMic = micOf(userId) >= 0;
        RoomUsers.Users speaker = null;
        // User 0 empties the slot. Otherwise the same JSON is read again as a user to fill the
        // slot.
        if (info.getUser() != 0) {
            speaker = gson.fromJson(data, RoomUsers.Users.class);
            speaker.setMicIndex(mic);
            speaker.setOnMic(true);
        }
        speakers[mic] = speaker;
        // The speaker list is rebuilt from the slots in mic order, skipping empty ones.
        mDatasRoomSpeakerInfo.clear();
        for (RoomUsers.Users s : speakers) {
            if (s != null) {
                mDatasRoomSpeakerInfo.add(s);
            }
        }
        // Every user's flags are refreshed, because one event can move a user from one mic to
        // another.
        for (RoomUsers.Users u : mDatasUsers) {
            u.setOnMic(micOf(u.getUser()) >= 0);
            u.setMicIndex(micOf(u.getUser()));
        }
        // Only a change in this user's own state posts: getting on a mic posts RoomPutMic and
        // leaving one posts RoomRobMic. Moving from mic 0 to mic 1 posts neither.
        int myMic = micOf(userId);
        if (myMic >= 0 && !wasOnMic) {
            EventBusManager.getInstance().post(new RoomEvent.RoomPutMic());
        } else if (myMic < 0 && wasOnMic) {
            EventBusManager.getInstance().post(new RoomEvent.RoomRobMic());
        }
        hearSpeaker(mic, info);
        showMics();
        showSpeakButton();
        userAdapter.notifyDataSetChanged();
        // A copy is posted, so screens that hold it do not see later edits.
        EventBusManager.getInstance().post(new RoomEvent.MicListChange(new ArrayList<>(mDatasRoomSpeakerInfo)));
    }

    private void showMics() {
        for (int i = 0; i < MIC_COUNT; i++) {
            RoomUsers.Users s = speakers[i];
            if (s == null) {
                // An empty slot shows the default head and "N麦 空"; index 0 gives 1麦 空.
                micHeads[i].setData(48, 48, null, R.mipmap.xiaohuashu_head, -1, 0, i, -1);
                micNames[i].setText((i + 1) + "麦 空");
            } else {
                micHeads[i].setData(48, 48, s.getFace(), R.mipmap.xiaohuashu_head, -1, s.getRule(), i, s.getNobility());
                micNames[i].setText(s.getName());
            }
        }
    }

    private void showSpeakButton() {
        // Checked in priority order. On a mic offers 下麦, and in the queue offers 取消排麦. Otherwise
        // 排麦 is shown only when micMode is 1 and all three slots are taken, and 上麦 in every other
        // case.
        if (micOf(userId) >= 0) {
            speakText.setText("下麦");
        } else if (inMicOrder()) {
            speakText.setText("取消排麦");
        } else {
            speakText.setText(micMode == 1 && firstFreeMic() < 0 ? "排麦" : "上麦");
        }
    }

    private boolean inMicOrder() {
        for (RoomUsers.Users u : micOrder) {
            if (u.getUser() == userId) {
                return true;
            }
        }
        return false;
    }

    private int firstFreeMic() {
        for (int i = 0; i < MIC_COUNT; i++) {
            if (speakers[i] == null) {
                return i;
            }
        }
        return -1;
    }

    // ---- media ----

    private RtpMobilePlayer player() {
        // Fetched lazily from the player singleton on the first media event. onDestroy closes and
        // releases it and clears the field.
        if (player == null) {
            player = RtpMobilePlayer.getInstance();
        }
        return player;
    }

    /** 2041-2043: the media server of one mic; its audio is listened to from now on. */
    private void onMicServer(RoomMediaServer server) {
        short mic = (short) server.getMic();
        RtpMobilePlayer p = player();
        // Each mic's stream opens with its own address, port and session. The last argument is the
        // bytes of "userId:session".
        p.initPlayer(PlayerConstants.DEV_TYPE_AUDIO, mic, server.getAddr(), server.getPort(), server.getSession(),
                (userId + ":" + server.getSession()).getBytes());
        // Without an audio config only the stream is opened. The frame length is one fiftieth of
        // the sample rate, e.g. 320 samples at 16000 Hz.
        if (audioConfig != null) {
            p.setAudioConfig(PlayerConstants.DEV_TYPE_AUDIO, mic, (byte) audioConfig.getSamplebits(),
                    audioConfig.getSamplerate(), (short) audioConfig.getChannels(),
                    (short) (audioConfig.getSamplerate() / 50), (short) 300, (short) 100);
        }
        // playerPlay is called only when the player is not already playing, so later mic servers
        // do not restart it.
        if (!p.getPlayerState()) {
            p.playerPlay();
        }
    }

    /** The speaker of a mic is heard unless it is the user himself, whose voice goes up instead. */
    private void hearSpeaker(int mic, RoomSpeakerInfo info) {
        RtpMobilePlayer p = player();
        p.setSpeakerInfo(PlayerConstants.DEV_TYPE_AUDIO, (short) mic, info.getUser(), info.getRule(), 0);
        // mine needs a nonzero id, so an empty slot never counts as the user, even when userId is
        // 0.
        boolean mine = info.getUser() != 0 && info.getUser() == userId;
        // The flag is raised for an empty slot, for a speaker whose audio is 0, and for the user's
        // own mic.
        p.setDevPlayState(PlayerConstants.DEV_TYPE_AUDIO, (short) mic, PlayerConstants.DEV_TYPE_AUDIO,
                info.getUser() == 0 || info.getAudio() == 0 || mine);
        // Moving to another mic stops the old capture first. speakingMic becomes the new mic only
        // when beginSpeak returns true, otherwise -1. The sample rate falls back to 16000 without
        // a config.
        if (mine && speakingMic != mic) {
            if (speakingMic >= 0) {
                p.stopSpeak(PlayerConstants.DEV_TYPE_AUDIO, (short) speakingMic);
            }
            speakingMic = p.beginSpeak(PlayerConstants.DEV_TYPE_AUDIO, (short) mic,
                    audioConfig == null ? 16000 : audioConfig.getSamplerate(), 0, 1) ? mic : -1;
        } else if (!mine && speakingMic == mic) {
            // Someone else now holds the mic this user was capturing on, so the capture ends.
            p.stopSpeak(PlayerConstants.DEV_TYPE_AUDIO, (short) mic);
            speakingMic = -1;
        }
    }

    // ---- chat ----

    private void addMessage(RoomMessage message) {
        // Each row is appended, announced to the adapter and scrolled to, so the newest message is
        // visible.
        messages.add(message);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        chatRecycler.scrollToPosition(messages.size() - 1);
    }

    private void addSystemMessage(String text) {
        RoomMessage message = new RoomMessage(RoomMessage.LEFT, text);
        // System rows carry the room's name, or 系统 before room info has arrived.
        message.setSender_name(mRoomInfo == null ? "系统" : mRoomInfo.getName());
        addMessage(message);
    }

    private void sendChat() {
        String text = chatEdit.getText().toString();
        // Whitespace-only text is refused, but other text is sent exactly as typed, spaces
        // included.
        if (CommonUtils.isEmpty(text.trim())) {
            ToastUtil.showToast(this, "请输入聊天内容");
            return;
        }
        // An atUserId of 0 sends to the whole room. -5 means this user is muted, and any other
        // nonzero value is a failed send. The input and the @ target are cleared only on success.
        int result = CommunityRoom.getInstance().sendChat(roomHandle, atUserId, 0, text, 0, 0, 0, "");
        if (result == -5) {
            ToastUtil.showToast(this, "你已被禁言");
        } else if (result != 0) {
            ToastUtil.showToast(this, "发送失败");
        } else {
            chatEdit.setText("");
            atUserId = 0;
        }
    }

    private void openAtPicker(boolean needDeleteAt) {
        Intent intent = new Intent(this, RoomUsersForAtActivity.class);
        // The picker receives a copy of the current users, and its choice comes back as
        // RoomAtUser.
        intent.putExtra("mDatasUsers", new ArrayList<>(mDatasUsers));
        intent.putExtra("needDeleteAt", needDeleteAt);
        startActivity(intent);
    }

    /** 选中@的人: "@name " goes into the input, the message is sent to him. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAtUser(RoomEvent.RoomAtUser event) {
        String text = chatEdit.getText().toString();
        // When the picker was opened by typing @, that trailing @ is dropped before "@name " is
        // added, so "hi @" becomes "hi @name ".
        if (event.needDeleteAt && text.endsWith("@")) {
            text = text.substring(0, text.length() - 1);
        }
        atUserId = event.users.getUser();
        chatEdit.setText(text + "@" + event.users.getName() + " ");
        // The cursor moves to the end, so typing continues after the name.
        chatEdit.setSelection(chatEdit.getText().length());
    }

    // ---- gifts ----

    /** The catalogue: every goods of every category with its pictures. */
    private void loadGifts() {
        CommunityEquip equip = CommunityEquip.getInstance();
        gifts.clear();
        CategoryInfo category = new CategoryInfo();
        // Categories are read by index from 0 until getCategoryInfo returns nonzero. Each
        // category's goods get their four pictures before being added.
        for (int idx = 0; equip.getCategoryInfo(equipHandle, idx, category) == 0; idx++) {
            CategoryGoodsInfo goods = new CategoryGoodsInfo();
            equip.getCategoryGoodsInfo(equipHandle, idx, goods);
            for (CategoryGoodsInfo g : goods.getCategoryGoodsInfoList()) {
                addPictures(g);
                gifts.add(g);
            }
        }
        // An open dialog receives the new list; a dialog created later takes it in showGiftDialog.
        if (giftDialog != null) {
            giftDialog.setGifts(gifts);
        }
    }

    private void addPictures(CategoryGoodsInfo g) {
        CommunityEquip equip = CommunityEquip.getInstance();
        // Picture kinds 0 to 3 fill the four picture fields of a goods.
        g.setBmp_32pix(equip.getGoodsFile(equipHandle, g.getGoods_id(), 0));
        g.setGif_32pix(equip.getGoodsFile(equipHandle, g.getGoods_id(), 1));
        g.setGif_best(equip.getGoodsFile(equipHandle, g.getGoods_id(), 2));
        g.setGif_better(equip.getGoodsFile(equipHandle, g.getGoods_id(), 3));
    }

    /** The catalogue entry of a goods, asked of the engine when it is not in the list. */
    private CategoryGoodsInfo giftInfo(int goodsId) {
        for (CategoryGoodsInfo g : gifts) {
            if (g.getGoods_id() == goodsId) {
                return g;
            }
        }
        GoodsInfo goods = new GoodsInfo();
        // A nonzero return means the goods is unknown and gives null, so the caller shows no
        // animation. The built entry has category and index 0 and is not added to gifts, so later
        // lookups ask the engine again.
        if (CommunityEquip.getInstance().getGoodsInfo(equipHandle, goodsId, goods) != 0) {
            return null;
        }
        CategoryGoodsInfo g = new CategoryGoodsInfo(0, 0, goods.id, goods.quality, goods.currency, goods.price,
                goods.name, goods.desc, goods.unit);
        addPictures(g);
        return g;
    }

    private void showGiftDialog(RoomUsers.Users receiver) {
        // Refused until the catalogue has loaded.
        if (gifts.isEmpty()) {
            ToastUtil.showToast(this, "礼物加载中，请稍后");
            return;
        }
        // The dialog is built once and reused, while its receivers are recomputed on every open.
        if (giftDialog == null) {
            giftDialog = new GiftDialog(this);
            giftDialog.setGifts(gifts);
            giftDialog.create();
        }
        // This user is never a receiver. Speakers go into onMic, and everyone not on a mic goes
        // into others.
        List<RoomUsers.Users> onMic = new ArrayList<>();
        List<RoomUsers.Users> others = new ArrayList<>();
        for (RoomUsers.Users u : mDatasRoomSpeakerInfo) {
            if (u.getUser() != userId) {
                onMic.add(u);
            }
        }
        for (RoomUsers.Users u : mDatasUsers) {
            if (u.getUser() != userId && micOf(u.getUser()) < 0) {
                others.add(u);
            }
        }
        giftDialog.setReceivers(others, onMic);
        // receiver may be null, which opens the dialog with nobody selected.
        // RoomUserSelectedChange later updates giftReceiver.
        giftReceiver = receiver;
        giftDialog.selectReceiver(receiver);
        showMoney();
        giftDialog.show();
    }

    private void showMoney() {
        giftDialog.setGoldText(String.valueOf(CommunityUser.getInstance().getCoinCount(MouseApplication.userHandle)));
        giftDialog.setDiamondText(String.valueOf(CommunityUser.getInstance().getDiamondCount(MouseApplication.userHandle)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMoneyChange(UserEvent.UserMoneyChange event) {
        if (giftDialog != null) {
            giftDialog.setGoldAndDiamond(String.valueOf(event.userMoney.coin), String.valueOf(event.userMoney.diamond));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserSelected(RoomEvent.RoomUserSelectedChange event) {
        giftReceiver = event.userSelected;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSendGift(RoomEvent.RoomSendGift event) {
        showGiftDialog(event.users);
    }

    /** 送礼: "goodsId:count:combo" goes to the receiver as a gift chat (type 2); 215 brings the result. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHandleSendGift(RoomEvent.HandleSendGift event) {
        // An explicit target in the event wins, then the dialog's selection. When neither is set
        // the result is 0, which is refused.
        long receiver = event.targetUserId != 0 ? event.targetUserId : giftReceiver == null ? 0 : giftReceiver.getUser();
        if (receiver == 0 || event.gift == null) {
            ToastUtil.showToast(this, "请选择送礼对象");
            return;
        }
        // Goods 7 sent 10 times as combo 3 goes out as "7:10:3". A nonzero return is reported at
        // once; after 0 the result comes as a gift event.
        int result = CommunityRoom.getInstance().sendChat(roomHandle, receiver, 2,
                event.gift.getGoods_id() + ":" + event.number + ":" + event.index, 0, 0, 0, "");
        if (result != 0) {
            ToastUtil.showToast(this, "赠送失败");
        }
    }

    /**
     * A gift shown by the gift containers, count so far in its combo: one chat row per combo,
     * updated as the count goes up. Gifts of other rooms (on the super track) get no row.
     */
    public void onGiftResult(GiftSendResult result, String goodsName, String bmpUrl, int count) {
        if (result.getRoom() != roomId) {
            return;
        }
        // The tag separates combos: the same sender, receiver and goods with a new tag starts a
        // new row.
        String key = result.getSender() + ":" + result.getRecver() + ":" + result.getGoods() + ":" + result.getTag();
        RoomMessage row = giftMessages.get(key);
        if (row == null) {
            row = new RoomMessage(RoomMessage.LEFT);
            row.setSender_name(result.getSender_name());
            giftMessages.put(key, row);
            row.setMessage("送给 " + result.getRecver_name() + " " + goodsName + " x" + count);
            addMessage(row);
        } else {
            row.setMessage("送给 " + result.getRecver_name() + " " + goodsName + " x" + count);
            // The row is found by identity in messages and redrawn with the higher count.
            messageAdapter.notifyItemChanged(messages.indexOf(row));
        }
    }

    /** 239: the super track; a new big gift also runs through the track banner. */
    private void onTrack(String data) {
        List<GiftSendResult> track = gson.fromJson(data, new TypeToken<ArrayList<GiftSendResult>>() {
        }.getType());
        // The old head's key is taken before the list is replaced, so a repeated push can be
        // recognised.
        String oldHead = mGiftSendResultList.isEmpty() ? "" : trackKey(mGiftSendResultList.get(0));
        mGiftSendResultList.clear();
        mGiftSendResultList.addAll(track);
        // The banner runs only for a head entry with no bugle, dated at or after entering, and
        // different from the old head. Before login enteredAt is Long.MAX_VALUE, so nothing plays;
        // after entry at 1000 s, a head dated 990 s is skipped.
        if (!track.isEmpty() && track.get(0).bugle == null && track.get(0).getTime() >= enteredAt
                && !trackKey(track.get(0)).equals(oldHead)) {
            CategoryGoodsInfo info = giftInfo(track.get(0).getGoods());
            if (info != null) {
                superTrack.onGiftSent(info, track.get(0));
            }
        }
        // The whole track goes to the room screens on every event, even when no banner runs.
        EventBusManager.getInstance().post(new RoomEvent.RoomSuperTrackChange(new ArrayList<>(mGiftSendResultList)));
    }

    private static String trackKey(GiftSendResult r) {
        // Joins time, sender, goods and bugle text. A missing bugle adds an empty part.
        return r.getTime() + ":" + r.getSender() + ":" + r.getGoods() + ":" + (r.bugle == null ? "" : r.bugle.getText());
    }

    // ---- the avoid-number game ----

    private void openAvoidNumber() {
        // Needs this user's own info, and allows at most one fragment at a time.
        if (mRoomUserInfo == null || avoidNumberFragment != null) {
            return;
        }
        avoidNumberFragment = new AvoidNumberFragment();
        avoidNumberFragment.setUser(mRoomUserInfo);
        gameLayout.setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets the change go through even after the activity state has
        // been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.act_room_fl_game, avoidNumberFragment)
                .commitAllowingStateLoss();
    }

    public void closeAvoidNumber() {
        // Clears the field, so openAvoidNumber can open the game again. The container is hidden
        // even when nothing was open.
        if (avoidNumberFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(avoidNumberFragment).commitAllowingStateLoss();
            avoidNumberFragment = null;
        }
        gameLayout.setVisibility(View.GONE);
    }

    // ---- users, mics and management ----

    /** The action sheet of a room user; RoomUserMenuPop shows the actions the viewer's rule allows. */
    private void showUserMenu(final RoomUsers.Users user) {
        if (mRoomUserInfo == null) {
            return;
        }
        // Both users' mic flags are refreshed from speakers just before the menu reads them. Any
        // micMode other than 1 is passed as 0.
        user.setOnMic(micOf(user.getUser()) >= 0);
        mRoomUserInfo.setOnMic(micOf(userId) >= 0);
        userMenu = new RoomUserMenuPop(this, findViewById(R.id.act_room_recycler_chat), mRoomUserInfo, user,
                user.getUser() == userId, micMode == 1 ? 1 : 0, new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                onUserAction(v.getId(), user);
            }
        });
    }

    private void onUserAction(int id, RoomUsers.Users user) {
        CommunityRoom room = CommunityRoom.getInstance();
        // Actions that make no engine call leave result at 0.
        int result = 0;
        switch (id) {
            case R.id.pop_room_user_rl_user:
                Intent intent = new Intent(this, PersonalHomepageActivity.class);
                intent.putExtra("ext_user_id", user.getUser());
                startActivity(intent);
                break;
            case R.id.pop_room_user_tv_chat:
                onEventAtUser(new RoomEvent.RoomAtUser(false, user));
                break;
            case R.id.pop_room_user_tv_gift:
                showGiftDialog(user);
                break;
            case R.id.pop_room_user_tv_shutup:
                ForbidSpeakHelper.showForbidSpeakDialog(this, findViewById(R.id.act_room_recycler_chat), roomHandle, user.getUser());
                break;
            case R.id.pop_room_user_tv_set_manager:
                result = room.setUserTop(roomHandle, user.getUser(), 1);
                break;
            case R.id.pop_room_user_tv_guest:
                result = room.guestManager(roomHandle, user.getUser(), 1);
                break;
            case R.id.pop_room_user_tv_mic1:
                // The three mic items map to mic indexes 0, 1 and 2.
                result = room.setMicUser(roomHandle, 0, user.getUser());
                break;
            case R.id.pop_room_user_tv_mic2:
                result = room.setMicUser(roomHandle, 1, user.getUser());
                break;
            case R.id.pop_room_user_tv_mic3:
                result = room.setMicUser(roomHandle, 2, user.getUser());
                break;
            case R.id.pop_room_user_tv_shangmai_self:
                // Putting oneself on a mic uses the first free slot, or -1 when all three are
                // taken.
                toggleSpeak(firstFreeMic());
                break;
            default:
                break;
        }
        // -4 from any engine call means insufficient rights. Other failures show nothing here.
        if (result == -4) {
            ToastUtil.showToast(this, "权限不足");
        }
        // The menu closes after any action, including those that open another screen.
        if (userMenu != null) {
            userMenu.dismiss();
        }
    }

    /** 上麦/下麦: leaves the mic or the mic order, or applies for mic (queued when it is taken). */
    private void toggleSpeak(int mic) {
        CommunityRoom room = CommunityRoom.getInstance();
        // Being on a mic or in the queue turns this into the stop action, in both cases through
        // speakStop.
        if (micOf(userId) >= 0 || inMicOrder()) {
            room.speakStop(roomHandle);
            return;
        }
        // A full room passes -1, which is sent as mic 0. -3 shows that the mics are full. On
        // success, non-managers are told they joined the queue when no mic was free or micMode is
        // 0; managers get no toast.
        int result = room.speakApply(roomHandle, mic < 0 ? 0 : mic);
        if (result == -3) {
            ToastUtil.showToast(this, "麦位已满");
        } else if (result == 0 && (mic < 0 || micMode == 0) && !isManager()) {
            ToastUtil.showToast(this, "已加入麦序");
        }
    }

    private void showManageMenu() {
        if (!isManager()) {
            ToastUtil.showToast(this, "权限不足");
            return;
        }
        // Rule 95 and above also gets 家族设置 as item 6.
        final boolean owner = mRoomUserInfo.getRule() >= 95;
        final String[] items = owner
                ? new String[]{"麦管理", "家族成员", "嘉宾管理", "黑名单管理", "欢迎词", "过滤词", "家族设置"}
                : new String[]{"麦管理", "家族成员", "嘉宾管理", "黑名单管理", "欢迎词", "过滤词"};
        new AlertDialog.Builder(this).setTitle("房间管理").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openManageScreen(which);
            }
        }).show();
    }

    /**
     * which is the item index. Item 5 opens the filter dialog instead of a screen, and item 6,
     * shown only to owners, falls to default.
     */
    private void openManageScreen(int which) {
        Intent intent = null;
        switch (which) {
            case 0:
                intent = new Intent(this, RoomMicManagerActivity.class);
                intent.putExtra("MicMode", micMode);
                intent.putExtra("MicTime", micTime);
                break;
            case 1:
                intent = new Intent(this, RoomMemeberManagerActivity.class);
                intent.putExtra("mRoomUserInfo", mRoomUserInfo);
                break;
            case 2:
                intent = new Intent(this, RoomGuestManagerActivity.class);
                break;
            case 3:
                intent = new Intent(this, RoomBlackUserManagerActivity.class);
                break;
            case 4:
                intent = new Intent(this, RoomWelcomActivity.class);
                break;
            case 5:
                showFilterWordDialog();
                break;
            default:
                intent = new Intent(this, RoomManagerSettingActivity.class);
                intent.putExtra("mRoomInfo", mRoomInfo);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /** 过滤词: words starred out of the room's chat, separated by commas. */
    private void showFilterWordDialog() {
        final EditText words = new EditText(this);
        // The current filter words prefill the editor, and OK writes the edited text back as
        // typed.
        words.setText(CommunityRoom.getInstance().getFilterWord(roomHandle));
        new AlertDialog.Builder(this).setTitle("过滤词（用逗号分开）").setView(words)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommunityRoom.getInstance().setFilterWord(roomHandle, words.getText().toString());
                        ToastUtil.showToast(RoomActivity.this, "设置成功");
                    }
                }).setNegativeButton("取消", null).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMicManager(RoomEvent.RoomMicManager event) {
        // -4 means missing rights, and any other nonzero value is a failed change.
        int result = CommunityRoom.getInstance().micManager(roomHandle, event.micMode, event.micTime, null);
        if (result == -4) {
            ToastUtil.showToast(this, "权限不足");
        } else if (result != 0) {
            ToastUtil.showToast(this, "设置失败");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomInfoChange(RoomEvent.RoomInfoChange event) {
        if (event.roomInfo != null) {
            // Room info edited elsewhere replaces the stored copy; null is ignored.
            mRoomInfo = event.roomInfo;
            showRoomInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCloseRoom(RoomEvent.CloseRoom event) {
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.comment_iv_send:
                sendChat();
                break;
            case R.id.act_room_tv_at:
                openAtPicker(false);
                break;
            case R.id.common_control_right_tv:
                showManageMenu();
                break;
            case R.id.act_room_tv_users:
                if (mRoomUserInfo != null) {
                    intent = new Intent(this, RoomUsersActivity.class);
                    // Room screens receive the handle and copies of the lists, never the lists
                    // themselves.
                    intent.putExtra("room_handle", roomHandle);
                    intent.putExtra("mRoomUserInfo", mRoomUserInfo);
                    intent.putExtra("mDatasUsers", new ArrayList<>(mDatasUsers));
                    intent.putExtra("mDatasMic", new ArrayList<>(mDatasMic));
                    intent.putExtra("mDatasRoomSpeakerInfo", new ArrayList<>(mDatasRoomSpeakerInfo));
                    startActivity(intent);
                }
                break;
            case R.id.act_room_tv_mic_order:
                if (mRoomUserInfo != null) {
                    intent = new Intent(this, RoomMicOrderActivity.class);
                    intent.putExtra("room_handle", roomHandle);
                    intent.putExtra("micTime", micTime);
                    intent.putExtra("mDatasRoomSpeakerInfo", new ArrayList<>(mDatasRoomSpeakerInfo));
                    intent.putExtra("mRoomUserInfo", mRoomUserInfo);
                    startActivity(intent);
                }
                break;
            case R.id.act_room_tv_speak:
                toggleSpeak(firstFreeMic());
                break;
            case R.id.act_room_ll_mic1:
            case R.id.act_room_ll_mic2:
            case R.id.act_room_ll_mic3:
                // The slot index comes from the view id: mic1 is 0, mic2 is 1, anything else 2.
                int mic = v.getId() == R.id.act_room_ll_mic1 ? 0 : v.getId() == R.id.act_room_ll_mic2 ? 1 : 2;
                // A taken slot opens its speaker's menu. A free one applies for that mic only when
                // this user is not already on one.
                if (speakers[mic] != null) {
                    showUserMenu(speakers[mic]);
                } else if (micOf(userId) < 0) {
                    toggleSpeak(mic);
                }
                break;
            case R.id.act_room_tv_game:
                openAvoidNumber();
                break;
            case R.id.act_room_tv_super_track:
                intent = new Intent(this, RoomSuperTrackActivity.class);
                intent.putExtra("room_handle", roomHandle);
                intent.putExtra("roomId", roomId);
                intent.putExtra("mGiftSendResultList", new ArrayList<>(mGiftSendResultList));
                startActivity(intent);
                break;
            case R.id.act_room_tv_gift:
                showGiftDialog(null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so runnables still queued from engine threads do nothing from
        // here on.
        closed = true;
        EventBusManager.getInstance().unregister(this);
        ActivityStack.getInstance().removeRoomActivity(this);
        if (giftDialog != null) {
            giftDialog.unregisterBus();
            if (giftDialog.isShowing()) {
                giftDialog.dismiss();
            }
        }
        giftShow.clear();
        superTrack.clear();
        // Each handle is destroyed before it is freed, game and equip first and the room last. The
        // player is then closed, released and dropped.
        CommunityRoomGame.getInstance().destroy(roomGameHandle);
        CommunityRoomGame.getInstance().free(roomGameHandle);
        CommunityEquip.getInstance().destroy(equipHandle);
        CommunityEquip.getInstance().free(equipHandle);
        CommunityRoom.getInstance().close(roomHandle);
        CommunityRoom.getInstance().free(roomHandle);
        if (player != null) {
            player.closePlayer();
            player.releasePlayer();
            player = null;
        }
        super.onDestroy();
    }

    /** Chat rows: the sender (with the @ receiver) over the text with its emoji. */
    private class MessageAdapter extends BaseQuickAdapter<RoomMessage, BaseViewHolder> {

        MessageAdapter(List<RoomMessage> data) {
            super(R.layout.item_room_message, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomMessage item) {
            // A null sender shows as empty text. " @receiver" is added only when both the
            // receiver's name and id are set.
            String name = item.getSender_name() == null ? "" : item.getSender_name();
            if (!CommonUtils.isEmpty(item.getRecver_name()) && item.getRecver_id() != 0) {
                name += " @" + item.getRecver_name();
            }
            helper.setText(R.id.item_room_message_tv_name, name);
            // Emoji codes in the text become images. The row root is cast to LinearLayout, whose
            // gravity puts own rows on the right.
            helper.setText(R.id.item_room_message_tv_content,
                    FaceConversionUtil.getInstace().getExpressionString(RoomActivity.this, item.getMessage()));
            ((LinearLayout) helper.itemView).setGravity(item.getItemType() == RoomMessage.RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        }
    }

    /** The room's users as heads. */
    private class UserHeadAdapter extends BaseQuickAdapter<RoomUsers.Users, BaseViewHolder> {

        UserHeadAdapter(List<RoomUsers.Users> data) {
            super(R.layout.item_room_head, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomUsers.Users item) {
            ((ImageViewRoomUserHead) helper.getView(R.id.item_room_head_iv)).setData(36, 36, item.getFace(),
                    R.mipmap.xiaohuashu_head, -1, item.getRule(), item.getMicIndex(), item.getNobility());
            // Heads are drawn 36 by 36 with the rule, mic index and nobility that putUser and
            // onSpeaker keep current.
            helper.setText(R.id.item_room_head_tv_name, item.getName());
        }
    }
}

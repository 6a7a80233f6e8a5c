/*
 * Runs one round-based number game inside a room screen. A presenter picks a secret number and a
 * bonus, other players submit numbers, and a result panel names the presenter and the loser. Then
 * a dare is picked and viewers vote with flowers and bombs until the presenter passes or punishes.
 * The server pushes each stage as a RoomGameType event whose type code selects a branch in
 * onEventRoomGameType; clicks go back through CommunityAvoidNumber calls on the gameHandle opened
 * in initGame and closed in onDestroy. Each stage lives in a ViewStub that is inflated on first
 * show and only toggled afterwards, so a stub whose getParent() is null is already inflated.
 */
package com.obnovan.mouse.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.reflect.TypeToken;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseFragment;
import com.obnovan.mouse.bean.AvoidNumberItemPool;
import com.obnovan.mouse.bean.RoomGameAvoidNumber;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.capi.CommunityAvoidNumber;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.capi.event.RoomGameEvent;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.mouse.widget.StarViewGroup;
import com.obnovan.mouse.widget.ViewDragHelperSimpleLayout;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.WeakHandler;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also the single click listener for the buttons of every stage; onClick dispatches on the view
 * id.
 */
public class AvoidNumberFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Five-second timer started at the end of the result animation. It is cancelled wherever the
     * result panel is hidden early, so its onFinish cannot open the dare list a second time.
     */
    private CountDownTimer countDownTimer;

    /**
     * Room-level game handle read from RoomActivity; it is used only as the argument when opening
     * gameHandle.
     */
    private long roomGameHandle;
    private Context appContext;
    /**
     * Replays flower and bomb star animations that the 1006 branch posts with delays;
     * AvoidNumberHandler maps the message codes to star groups.
     */
    private final AvoidNumberHandler handler = new AvoidNumberHandler(this);

    /**
     * 当前游戏的Handle
     */
    private long gameHandle;

    /**
     * Current user's id from shared preferences, 0 when none is stored. It is compared with
     * presenterId and the loser's id to pick which panel this user sees.
     */
    private long userId;

    /**
     * Dragging is switched off when either punishing panel is shown.
     */
    private ViewDragHelperSimpleLayout dragLayout;

    /** ==============游戏信息===============*/
    private int pendingCount = 0;
    /**
     * 当前的游戏
     */
    private RoomGameAvoidNumber gameInfo;

    /**
     * Must be set through setUser before showRobCompere runs, because that method reads its on-mic
     * flag without a null check.
     */
    private RoomUsers.Users currentUser;

    /**
     * Supplies the user whose mic state the mic events update.
     */
    public void setUser(RoomUsers.Users user) {
        this.currentUser = user;
    }

    /**
     * 观战玩家
     * 等待成为主持
     */
    private ViewStub robCompereStub;
    private RelativeLayout robCompereLayout;
    private ImageView robCompereButton;

    /**
     * 主持人设置规则
     */
    private ViewStub compereSettingStub;
    /**
     * Presenter's number box, limited to 3 characters and to values up to 100 by its text watcher.
     */
    private EditText numberEdit;
    /**
     * Number the presenter submits. It is randomised on first inflate and by the dice, then read
     * back from the edit box when the game starts.
     */
    private int presenterNumber = 0;
    private TextView number50Text;
    private TextView number100Text;
    private TextView number200Text;
    private TextView number300Text;
    private TextView number400Text;
    private TextView number500Text;
    private SeekBar settingSeekBar;
    /**
     * Last seek bar position reported while dragging; onStopTrackingTouch uses it to pick the band
     * to snap to.
     */
    private int seekProgress;
    /**
     * Bonus passed to play() by the presenter: one of 50, 100, 200, 300, 400 or 500, chosen by the
     * band the seek bar snaps to, with 300 as the default.
     */
    private int seekBonus;
    /**
     * 等待玩家
     */
    private ViewStub waitingStub;
    /**
     * Shows waitingUsers.size() after each 1002 event; resetGameState sets it back to 0.
     */
    private TextView waitingPeopleText;
    private TextView waitingNumberText;
    /**
     * Users reported in 1002 events while this user is presenter. Each id appears at most once,
     * and this is the list handed to the waiting adapter's constructor, so changes are followed by
     * notifyDataSetChanged.
     */
    private List<RoomUsers.Users> waitingUsers;
    private CompereWaitingStatusAdapter waitingAdapter;
    private RecyclerView waitingRecycler;
    /**
     * 主持人和失败者展示
     */
    private ViewStub resultStub;
    private TextView compereNameText;
    private TextView loserNameText;
    private TextView compereNumberText;
    private TextView loserNumberText;
    private ImageView compereImage;
    private ImageView loserImage;
    private TextView confirmText;
    /**
     * presenter, winner and loser come from the 1003 event; loser also decides who may choose and
     * refresh dares.
     */
    private RoomUsers.Users presenter;
    private RoomUsers.Users winner;
    private RoomUsers.Users loser;

    /**
     * 失败者选择惩罚
     */
    private ViewStub dareSelectStub;
    /**
     * Dare options listed by dareSelectAdapter. A 1004 event or an options response replaces the
     * list, and resetGameState clears it.
     */
    private List<AvoidNumberItemPool> optionList;
    private RecyclerView dareSelectRecycler;
    private DareSelectAdapter dareSelectAdapter;
    /**
     * Refreshes used in the current dare selection. showDareSelect resets it, and the refresh
     * button hides once it reaches 3.
     */
    private int refreshCount;
    private ImageView refreshButton;

    /**
     * 主持人惩罚界面
     */
    private ViewStub punishingStub;
    private TextView punishDetailText;
    private StarViewGroup bombStars;
    private TextView bombCountText;
    private StarViewGroup flowerStars;
    private TextView flowerCountText;
    /**
     * Decoded icon bitmaps kept in lists so clearBitmaps can drop them on destroy.
     */
    private ArrayList<Bitmap> bombBitmaps;
    private ArrayList<Bitmap> flowerBitmaps;

    /**
     * 玩家投注界面
     */
    private ViewStub playerBetStub;
    private EditText betNumberEdit;
    private ImageView betDiceButton;
    /**
     * Last number this player chose. It is also saved under avoidnumber_player_number so the next
     * bet panel starts from it.
     */
    private int playerNumber;
    private ImageView betButton;
    private TextView betPeopleText;
    private RecyclerView betRecycler;
    private TextView betCompereNameText;
    private ImageView betCompereHead;
    /**
     * Other players who have submitted, as seen by a non-presenter; the presenter is counted apart
     * through presenterSeatCount.
     */
    private List<RoomUsers.Users> betUsers;
    private PlayerBetStatusAdapter betStatusAdapter;
    /**
     * 1 once the presenter's submission has been seen in a 1002 event, else 0; it is added to
     * betUsers.size() for the people count.
     */
    private int presenterSeatCount = 0;


    /**
     * 玩家惩罚界面
     */
    private ViewStub playerPunishingStub;
    private RelativeLayout playerPunishLayout;
    private TextView playerPunishDetailText;
    private StarViewGroup playerBombStars;
    private TextView playerBombCountText;
    private StarViewGroup playerFlowerStars;
    private TextView playerFlowerCountText;

    /**
     * 规则说明界面
     */
    private ViewStub ruleStub;
    private RelativeLayout ruleLayout;

    /**
     * 与服务端同步数据
     */
    private int likeCount;
    private int unlikeCount;
    /**
     * Totals from the event before the latest one, so the difference is how many votes arrived in
     * between.
     */
    private int lastLikeCount;
    private int lastUnlikeCount;
    /**
     * Votes this user clicked since the last 1006 event. Their animation already played locally,
     * so they are subtracted from the replay count and then reset to 0.
     */
    private int flowerClicks;
    private int bombClicks;

    /**
     * Presenter of the current round, set by the 1001 event and compared with userId in later
     * stages; resetGameState does not clear it.
     */
    private int presenterId;

    /**
     * No arguments are read here; the user comes in through setUser instead.
     */
    @Override
    protected void initArguments() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_avoid_number;
    }

    /**
     * Looks up every stub but inflates none; each show method inflates its own stub on demand.
     * initGame runs last, so the game handle is open before any click can reach a game call.
     */
    @Override
    public void initView() {
        appContext = getContext();
        dragLayout = (ViewDragHelperSimpleLayout) rootView.findViewById(R.id.frag_avoid_number_draglayout);
        // The rule, close and background views are in the main layout, so their listeners can be
        // set before any stub is inflated.
        rootView.findViewById(R.id.frag_avoid_number_iv_rule).setOnClickListener(this);
        rootView.findViewById(R.id.frag_avoid_number_iv_finish).setOnClickListener(this);
        rootView.findViewById(R.id.frag_avoid_number_rl_bg_main).setOnClickListener(this);
        robCompereStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_rob_compere);
        compereSettingStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_compere_setting);
        waitingStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_compere_waiting);
        resultStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_result);
        dareSelectStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_dare_select);
        punishingStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_compere_dare_punishing);
        playerBetStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_player_bet);
        playerPunishingStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_dare_punishing_player);
        ruleStub = (ViewStub) rootView.findViewById(R.id.frag_avoid_number_viewstub_rule);
        initGame();
    }

    public void initGame() {
        // Stored as a Long preference; a missing id reads as the 0L default.
        userId = (Long) SharedPrefsUtil.getPreference(getContext(), "user_id", 0L);

        // The game opens against the activity's room game handle. A nonzero handle returned
        // here is closed in onDestroy.
        roomGameHandle = ((RoomActivity)getActivity()).roomGameHandle;
        gameHandle = CommunityAvoidNumber.getInstance().open(roomGameHandle);
        // Created here because showCompereWaiting later builds its adapter on this same list,
        // which 1002 events may fill first.
        waitingUsers = new ArrayList<>();

    }

    /**
     * Only records the mic flag. The rob button is brought in line the next time showRobCompere
     * runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomRobMic(RoomEvent.RoomRobMic roomRobMic) {
        currentUser.setOnMic(false);
    }

    /**
     * Besides setting the flag, enables the rob button at once if its stub is already inflated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomPutMic(RoomEvent.RoomPutMic roomPutMic) {
        currentUser.setOnMic(true);
        enableRobButton();
    }

    /**
     * Both button helpers do nothing until the rob stub is inflated, since robCompereButton is
     * null before then.
     */
    private void enableRobButton() {
        if (robCompereButton != null) {
            robCompereButton.setEnabled(true);
            robCompereButton.setImageResource(R.mipmap.bt_avoid_number_rob_compere_clickable);
        }
    }

    private void disableRobButton() {
        if (robCompereButton != null) {
            robCompereButton.setEnabled(false);
            robCompereButton.setImageResource(R.mipmap.bt_avoid_number_rob_compere_unclickable);
        }
    }

    /**
     * Dispatches on the event type code and runs on the main thread, so it may change views. Codes
     * 1001 to 1006 first parse result into gameInfo. Each branch hides the previous stage's panel
     * before showing its own, and relies on earlier stages having inflated the views it fills.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomGameType(RoomGameEvent.RoomGameType roomGameType) {
        switch (roomGameType.type) {
            // Starts a fresh round. The player punishing panel is hidden through its field, the
            // rob panel is shown, every other stage panel is hidden, and counters and lists are
            // cleared.
            case 1000:
                if (playerPunishLayout != null && playerPunishLayout.getVisibility() == View.VISIBLE) {
                    playerPunishLayout.setVisibility(View.GONE);
                }
                showRobCompere();
                hideAllViews();
                resetGameState();
                break;
            case 1001:
                // A presenter is known: the presenter gets the setup panel and everyone else the
                // bet panel.
                gameInfo = CommonUtils.getGson().fromJson(roomGameType.result, RoomGameAvoidNumber.class);
                presenterId = gameInfo.presenter_id;
                // The rob panel is hidden only if it was inflated; robCompereLayout is null
                // otherwise.
                if (robCompereStub.getParent() == null) {
                    robCompereLayout.setVisibility(View.GONE);
                }

                if (presenterId == userId) {
                    showCompereSetting();
                } else {
                    showPlayerBet();
                }
                break;
            // A user has submitted. Both the presenter's list and the players' list are kept
            // unique by id: a user already present is removed and appended again, so a
            // resubmission moves that user to the end instead of adding a second row.
            case 1002:
                gameInfo = CommonUtils.getGson().fromJson(roomGameType.result, RoomGameAvoidNumber.class);

                if (presenterId == userId) {

                    if (waitingNumberText != null) {
                        // Only the presenter reaches this branch. presenterNumber holds the number
                        // that presenter submitted.
                        waitingNumberText.setText("" + presenterNumber);
                    }

                    if (gameInfo.user != null) {
                        for (int i = 0; i < waitingUsers.size(); i++) {
                            if (waitingUsers.get(i).getId() == gameInfo.user.getId()) {
                                waitingUsers.remove(i);
                                break;
                            }
                        }

                        waitingUsers.add(gameInfo.user);
                        if (waitingAdapter != null) {
                            waitingAdapter.notifyDataSetChanged();
                            waitingRecycler.scrollToPosition(waitingUsers.size() - 1);

                            // The count equals the list size; three distinct submitters show 3
                            // even if one of them submitted twice.
                            waitingPeopleText.setText("" + waitingUsers.size());
                        }
                    }
                } else {
                    if (gameInfo.user != null) {
                        // The presenter's own submission is not listed. It fills the compere row
                        // instead and counts as one seat.
                        if (gameInfo.user.getId() == presenterId) {
                            rootView.findViewById(R.id.frag_avoid_number_player_bet_ll_compere).setVisibility(View.VISIBLE);
                            betCompereNameText.setText(gameInfo.user.getName());
                            ImageLoaderManager.getInstance().displayWithPlaceholder(gameInfo.user.getImage(), R.mipmap.xiaohuashu_head, betCompereHead);
                            presenterSeatCount = 1;
                        } else {

                            for (int i = 0; i < betUsers.size(); i++) {
                                if (betUsers.get(i).getId() == gameInfo.user.getId()) {
                                    betUsers.remove(i);
                                    break;
                                }
                            }
                            betUsers.add(gameInfo.user);
                            betStatusAdapter.setNewData(betUsers);
                            betRecycler.scrollToPosition(betUsers.size() - 1);
                        }
                        // Example: two other players listed and the presenter seen give 2 + 1 = 3.
                        betPeopleText.setText("" + (betUsers.size() + presenterSeatCount));
                    }
                }
                break;
            // Result stage. Both the waiting and the bet panels are hidden if inflated, then the
            // result panel is filled with the presenter's and loser's numbers, names and heads.
            case 1003:
                gameInfo = CommonUtils.getGson().fromJson(roomGameType.result, RoomGameAvoidNumber.class);

                if (waitingStub.getParent() == null) {
                    rootView.findViewById(R.id.frag_avoid_number_compere_waiting_rl_main).setVisibility(View.GONE);
                }

                if (playerBetStub.getParent() == null) {
                    rootView.findViewById(R.id.frag_avoid_number_player_bet_rl_main).setVisibility(View.GONE);
                }

                presenter = gameInfo.presenter;
                winner = gameInfo.winner;
                loser = gameInfo.loser;

                // showResult must run before the setText calls below because it creates these
                // views on first use and starts the result animation.
                showResult();
                compereNumberText.setText("" + presenter.getNumber());
                compereNameText.setText(presenter.getName());
                ImageLoaderManager.getInstance().displayWithPlaceholder(presenter.getImage(), R.mipmap.xiaohuashu_head, compereImage);

                loserNumberText.setText("" + loser.getNumber());
                loserNameText.setText(loser.getName());
                ImageLoaderManager.getInstance().displayWithPlaceholder(loser.getImage(), R.mipmap.xiaohuashu_head, loserImage);
                break;
            // New dare options arrive as a JSON string inside gameInfo.options and are parsed into
            // a list. If the dare list is not inflated yet, the list is kept in optionList and
            // used when showDareSelect builds the adapter.
            case 1004:
                gameInfo = CommonUtils.getGson().fromJson(roomGameType.result, RoomGameAvoidNumber.class);
                optionList = CommonUtils.getGson().fromJson(gameInfo.options, new TypeToken<List<AvoidNumberItemPool>>() {
                }.getType());
                if (dareSelectAdapter != null) {
                    dareSelectAdapter.setNewData(optionList);
                }
                break;
            // The dare has been chosen. The result countdown is cancelled so it cannot reopen the
            // dare list, the dare list is hidden, and the presenter or a player gets the matching
            // punishing panel with the dare text.
            case 1005:
                gameInfo = CommonUtils.getGson().fromJson(roomGameType.result, RoomGameAvoidNumber.class);

                if (resultStub.getParent() == null) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    rootView.findViewById(R.id.frag_avoid_number_result_rl_main).setVisibility(View.GONE);
                }

                if (presenterId == userId) {
                    if (dareSelectStub.getParent() == null) {
                        rootView.findViewById(R.id.frag_avoid_number_dare_select_ll_main).setVisibility(View.GONE);
                    }

                    showDarePunishing();
                    // Literal backslash-n pairs in the dare text are turned into real line breaks.
                    punishDetailText.setText(gameInfo.detail.replace("\\n", "\n"));
                } else {
                    if (dareSelectStub.getParent() == null) {
                        rootView.findViewById(R.id.frag_avoid_number_dare_select_ll_main).setVisibility(View.GONE);
                    }
                    showPlayerPunishing();
                    playerPunishDetailText.setText(gameInfo.detail.replace("\\n", "\n"));
                }
                break;
            // Vote update. The previous totals are kept before the new ones are read, so the
            // difference can be replayed as star animations for votes this user did not click.
            case 1006:
                //更新计数
                lastLikeCount = likeCount;
                lastUnlikeCount = unlikeCount;

                gameInfo = CommonUtils.getGson().fromJson(roomGameType.result, RoomGameAvoidNumber.class);
                likeCount = gameInfo.like;
                unlikeCount = gameInfo.unlike;

                // Example: previous like total 10, new total 18, and 3 local flower clicks since
                // then give 18 - 10 - 3 = 5 animations. A negative result runs none, and anything
                // above 30 is capped at 30.
                int likeNumbers = likeCount - lastLikeCount - flowerClicks;
                likeNumbers = likeNumbers > 30 ? 30 : likeNumbers;
                int unlikeNumbers = unlikeCount - lastUnlikeCount - bombClicks;
                unlikeNumbers = unlikeNumbers > 30 ? 30 : unlikeNumbers;
                // Local clicks are reset only after they have been subtracted, so each click is
                // discounted once.
                bombClicks = 0;
                flowerClicks = 0;

                // The presenter's panel and the player's panel have separate count texts and star
                // groups, so the branch picks them by role.
                if (userId == presenterId) {
                    flowerCountText.setText("" + gameInfo.like);
                    bombCountText.setText("" + gameInfo.unlike);

                    for (int i = 0; i < likeNumbers; i++) {
                        // Animations are staggered 100 ms apart, so 5 stars play at 0, 100, 200,
                        // 300 and 400 ms. Codes 1 and 2 drive the presenter's star groups, and 3
                        // and 4 the player's.
                        handler.sendEmptyMessageDelayed(1, i * 100);
                    }

                    for (int i = 0; i < unlikeNumbers; i++) {
                        handler.sendEmptyMessageDelayed(2, i * 100);
                    }

                } else {
                    playerFlowerCountText.setText("" + gameInfo.like);
                    playerBombCountText.setText("" + gameInfo.unlike);

                    for (int i = 0; i < likeNumbers; i++) {
                        handler.sendEmptyMessageDelayed(3, i * 100);
                    }

                    for (int i = 0; i < unlikeNumbers; i++) {
                        handler.sendEmptyMessageDelayed(4, i * 100);
                    }
                }

                break;
        }
    }

    /**
     * Hides every inflated stage panel except the rob and rule panels. The result countdown is
     * cancelled together with its panel so it cannot fire afterwards.
     */
    private void hideAllViews() {
        if (resultStub.getParent() == null) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            rootView.findViewById(R.id.frag_avoid_number_result_rl_main).setVisibility(View.GONE);
        }

        if (dareSelectStub.getParent() == null) {
            rootView.findViewById(R.id.frag_avoid_number_dare_select_ll_main).setVisibility(View.GONE);
        }

        if (playerBetStub.getParent() == null) {
            rootView.findViewById(R.id.frag_avoid_number_player_bet_rl_main).setVisibility(View.GONE);
        }

        if (waitingStub.getParent() == null) {
            rootView.findViewById(R.id.frag_avoid_number_compere_waiting_rl_main).setVisibility(View.GONE);
        }

        if (compereSettingStub.getParent() == null) {
            rootView.findViewById(R.id.frag_avoid_number_compere_setting_rl_main).setVisibility(View.GONE);
        }

        if (punishingStub.getParent() == null) {
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_rl_main).setVisibility(View.GONE);
        }

        if (playerPunishingStub.getParent() == null) {
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_rl_main).setVisibility(View.GONE);
        }
    }

    /**
     * Returns counters and lists to a fresh round. waitingUsers and betUsers are cleared in place
     * because they are the objects passed to the adapters' constructors; confirmText goes back to
     * hidden and reads 5s.
     */
    private void resetGameState() {
        if (confirmText != null) {
            confirmText.setVisibility(View.GONE);
            confirmText.setText("5s");
        }
        if (waitingPeopleText != null) {
            waitingPeopleText.setText("0");
        }
        if (betPeopleText != null) {
            betPeopleText.setText("0");
        }
        bombClicks = 0;
        flowerClicks = 0;
        lastUnlikeCount = 0;
        lastLikeCount = 0;
        unlikeCount = 0;
        likeCount = 0;
        refreshCount = 0;
        presenterSeatCount = 0;

        if (waitingUsers != null) {
            waitingUsers.clear();
        }

        if (betUsers != null) {
            betUsers.clear();
        }

        if (optionList != null) {
            optionList.clear();
        }
    }

    /**
     * Fetches four dare options for the current user. With showdown true, from the waiting panel's
     * over button, the raw response goes to showdown; with false, from a refresh, it goes to
     * adventureOptions and counts one refresh. Either way the response is also parsed into
     * optionList and shown if the dare list exists; a failed request changes nothing.
     */
    private void requestAdventureOptions(final boolean showdown) {
        if (!showdown) {
            refreshCount++;
        }

        // The check runs before the request, so the third refresh still loads and also hides the
        // button: counts 1, 2, 3 means hidden at 3.
        if (refreshCount >= 3) {
            refreshButton.setVisibility(View.GONE);
        }

        // getRealUrl takes the current user handle and the endpoint; its result is the URL
        // actually requested.
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.app-service.example/game/adventure/list");
        OkHttpUtils.get().url(url)
                .addParams("count", "4")
                .build()
                .execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {

            }

            @Override
            public void onResponse(String s, int i) {
                Logger.d("AvoidNumberFragment", s);
                if (showdown) {
                    CommunityAvoidNumber.getInstance().showdown(gameHandle, s);
                } else {
                    CommunityAvoidNumber.getInstance().adventureOptions(gameHandle, s);
                }

                optionList = CommonUtils.getGson().fromJson(s, new TypeToken<List<AvoidNumberItemPool>>() {
                }.getType());
                if (dareSelectAdapter != null) {
                    dareSelectAdapter.setNewData(optionList);
                }
            }
        });
    }

    /**
     * 显示抢主持
     */
    public void showRobCompere() {
        // Inflates on the first call and wires the background and rob button; later calls only
        // make the layout visible again.
        if (robCompereStub.getParent() != null) {
            robCompereStub.inflate();
            robCompereLayout = (RelativeLayout) rootView.findViewById(R.id.frag_avoid_number_rl_rob_compere);
            rootView.findViewById(R.id.frag_avoid_number_rl_bg).setOnClickListener(this);
            robCompereButton = (ImageView) rootView.findViewById(R.id.frag_avoid_number_iv_rob_compere);
            robCompereButton.setOnClickListener(this);
        } else {
            robCompereLayout.setVisibility(View.VISIBLE);
        }

        // The button state follows the mic flag each time the panel is shown.
        if (currentUser.isOnMic()) {
            enableRobButton();
        } else {
            disableRobButton();
        }
    }

    /**
     * Called after the presenter sends a pass or punish result; it needs the rob panel to have
     * been inflated earlier.
     */
    public void showRobCompereLayout() {
        robCompereLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示设置规则
     */
    public void showCompereSetting() {
        if (compereSettingStub.getParent() != null) {
            compereSettingStub.inflate();
            rootView.findViewById(R.id.frag_avoid_number_compere_setting_iv_begin).setOnClickListener(this);
            rootView.findViewById(R.id.frag_avoid_number_compere_setting_iv_dice).setOnClickListener(this);
            numberEdit = (EditText) rootView.findViewById(R.id.frag_avoid_number_compere_setting_et_number);
            EmojiFilter.setMaxLength(numberEdit, 3);
            numberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Rejects values over 100 by dropping the last typed character: typing 15 then
                    // 0 gives 150, which becomes 15. The shortened text fires the watcher again,
                    // but it is now at most 100.
                    if (s.length() > 0 && Integer.parseInt(s.toString()) > 100) {
                        numberEdit.setText(s.subSequence(0, s.length() - 1));
                        numberEdit.setSelection(s.length() - 1);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // First presenter number and the default bonus of 300, which matches the 300 label
            // coloured as selected just below.
            presenterNumber = CommonUtils.randomInt(0, 100);
            numberEdit.setText("" + presenterNumber);
            seekProgress = 60;
            seekBonus = 300;

            number50Text = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_setting_tv_number_50);
            number100Text = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_setting_tv_number_100);
            number200Text = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_setting_tv_number_200);
            number300Text = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_setting_tv_number_300);
            number300Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
            number400Text = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_setting_tv_number_400);
            number500Text = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_setting_tv_number_500);
            settingSeekBar = (SeekBar) rootView.findViewById(R.id.frag_avoid_number_compere_setting_seekbar);
            settingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // While dragging, the label of the band holding the position gets the title
                    // colour and the others the common colour. The bands are up to 10, 11 to 30,
                    // 31 to 50, 51 to 70, 71 to 90 and above 90.
                    seekProgress = progress;

                    if (seekProgress <= 10) {
                        number50Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
                        number100Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number200Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number300Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number400Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number500Text.setTextColor(appContext.getResources().getColor(R.color.text_common));

                    } else if (seekProgress > 10 && seekProgress <= 30) {
                        number50Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number100Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
                        number200Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number300Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number400Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number500Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                    } else if (seekProgress > 30 && seekProgress <= 50) {
                        number50Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number100Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number200Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
                        number300Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number400Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number500Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                    } else if (seekProgress > 50 && seekProgress <= 70) {

                        number50Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number100Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number200Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number300Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
                        number400Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number500Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                    } else if (seekProgress > 70 && seekProgress <= 90) {

                        number50Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number100Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number200Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number300Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number400Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
                        number500Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                    } else if (seekProgress > 90) {
                        number50Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number100Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number200Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number300Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number400Text.setTextColor(appContext.getResources().getColor(R.color.text_common));
                        number500Text.setTextColor(appContext.getResources().getColor(R.color.text_title));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the bar snaps to a fixed stop in its band and seekBonus takes
                    // that band's value. Releasing at 45 snaps to 40 and sets 200; releasing at 95
                    // snaps to 96 and sets 500.
                    if (seekProgress <= 10) {
                        seekBar.setProgress(4);
                        seekBonus = 50;
                    } else if (seekProgress > 10 && seekProgress <= 30) {
                        seekBar.setProgress(20);
                        seekBonus = 100;
                    } else if (seekProgress > 30 && seekProgress <= 50) {
                        seekBar.setProgress(40);
                        seekBonus = 200;
                    } else if (seekProgress > 50 && seekProgress <= 70) {
                        seekBar.setProgress(60);
                        seekBonus = 300;
                    } else if (seekProgress > 70 && seekProgress <= 90) {
                        seekBar.setProgress(80);
                        seekBonus = 400;
                    } else if (seekProgress > 90) {
                        seekBar.setProgress(96);
                        seekBonus = 500;
                    }
                }
            });
        } else {
            // On a later round the setup panel shows again with the previous number and bonus
            // still in place.
            rootView.findViewById(R.id.frag_avoid_number_compere_setting_rl_main).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示等待玩家界面
     */
    public void showCompereWaiting() {
        // The adapter wraps waitingUsers, which 1002 events may already have filled. The over
        // button ends waiting by requesting dare options in showdown mode.
        if (waitingStub.getParent() != null) {
            waitingStub.inflate();
            waitingPeopleText = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_waiting_tv_people_number);

            waitingNumberText = (TextView) rootView.findViewById(R.id.frag_avoid_number_compere_waiting_tv_number);
            waitingRecycler = (RecyclerView) rootView.findViewById(R.id.frag_avoid_number_compere_waiting_recyclerView);
            waitingRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

            waitingAdapter = new CompereWaitingStatusAdapter(R.layout.item_frag_avoid_number_compere_waiting, waitingUsers);
            waitingRecycler.setAdapter(waitingAdapter);
            rootView.findViewById(R.id.frag_avoid_number_compere_waiting_iv_over).setOnClickListener(this);

        } else {
            rootView.findViewById(R.id.frag_avoid_number_compere_waiting_rl_main).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示游戏结果
     */
    public void showResult() {
        // The animation plays on every show, not only after the first inflate, so each round's
        // result is animated.
        if (resultStub.getParent() != null) {
            resultStub.inflate();
            compereNameText = (TextView) rootView.findViewById(R.id.frag_avoid_number_result_tv_compere_name);
            loserNameText = (TextView) rootView.findViewById(R.id.frag_avoid_number_result_tv_loser_name);

            compereNumberText = (TextView) rootView.findViewById(R.id.frag_avoid_number_result_tv_compere_number);
            loserNumberText = (TextView) rootView.findViewById(R.id.frag_avoid_number_result_tv_loser_number);

            compereImage = (ImageView) rootView.findViewById(R.id.frag_avoid_number_result_iv_compere);
            loserImage = (ImageView) rootView.findViewById(R.id.frag_avoid_number_result_iv_loser);

            confirmText = (TextView) rootView.findViewById(R.id.frag_avoid_number_result_tv_confirm);
            confirmText.setOnClickListener(this);

            playResultAnimation();
        } else {
            rootView.findViewById(R.id.frag_avoid_number_result_rl_main).setVisibility(View.VISIBLE);
            playResultAnimation();
        }
    }

    /**
     * Chains animations. The presenter card bounces in from the left and the loser card from the
     * right. When the loser card ends, the punish icon flashes and the confirm text drops in, and
     * only after that does the 5-second countdown start.
     */
    private void playResultAnimation() {
        YoYo.with(Techniques.BounceInLeft)
                .duration(1000)
                .playOn(rootView.findViewById(R.id.frag_avoid_number_result_rl_compere));

        YoYo.with(Techniques.BounceInRight).duration(1000)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        rootView.findViewById(R.id.frag_avoid_number_result_iv_punish).setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.Flash).duration(1000).repeat(2).playOn(rootView.findViewById(R.id.frag_avoid_number_result_iv_punish));

                        confirmText.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.BounceInDown)
                                .duration(500)
                                .onEnd(new YoYo.AnimatorCallback() {
                                    @Override
                                    public void call(Animator animator) {
                                        // 5000 ms in 1000 ms ticks. The label shows
                                        // millisUntilFinished / 1000 truncated, so 3400 ms left
                                        // shows 3s; on finish the panel is swapped for the dare
                                        // list, the same as tapping confirm.
                                        countDownTimer = new CountDownTimer(5 * 1000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                confirmText.setText((millisUntilFinished / 1000) + "s");
                                            }

                                            @Override
                                            public void onFinish() {
                                                rootView.findViewById(R.id.frag_avoid_number_result_rl_main).setVisibility(View.GONE);
                                                showDareSelect();
                                            }
                                        }.start();
                                    }
                                })
                                .playOn(confirmText);
                    }
                })
                .playOn(rootView.findViewById(R.id.frag_avoid_number_result_rl_loser));
    }

    /**
     * 显示惩罚选项 如果是输的人则具有刷新权限
     */
    public void showDareSelect() {
        // Reset on every show, so each dare choice starts with three refreshes available.
        refreshCount = 0;
        if (dareSelectStub.getParent() != null) {
            dareSelectStub.inflate();
            refreshButton = (ImageView) rootView.findViewById(R.id.frag_avoid_number_dare_select_iv_refresh);
            dareSelectRecycler = (RecyclerView) rootView.findViewById(R.id.frag_avoid_number_dare_select_RecyclerView);
            dareSelectRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

            // optionList may already hold options from a 1004 event; otherwise an empty list is
            // created so the adapter is not built on null.
            if (optionList == null) {
                optionList = new ArrayList<>();
            }
            dareSelectAdapter = new DareSelectAdapter(R.layout.item_frag_avoid_number_dare_select, optionList);
            dareSelectAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                    // Only the presenter or the loser can pick; taps from anyone else are ignored.
                    // A pick sends the option's id, title and detail and hides the list, and the
                    // 1005 branch later opens the punishing panels.
                    if (userId == presenterId || (loser != null && userId == loser.getId ())) {
                        rootView.findViewById(R.id.frag_avoid_number_dare_select_ll_main).setVisibility(View.GONE);
                        CommunityAvoidNumber.getInstance().adventureInfo(gameHandle, optionList.get(position).getId(), optionList.get(position).getTitle(), optionList.get(position).getDetail());
                    }
                }
            });
            dareSelectRecycler.setAdapter(dareSelectAdapter);
        } else {
            rootView.findViewById(R.id.frag_avoid_number_dare_select_ll_main).setVisibility(View.VISIBLE);
        }

        // refreshButton is found on the first inflate, so its visibility can be set on every show.
        if (userId == presenterId || (loser != null && userId == loser.getId ())) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(this);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * 显示主持人具体惩罚内容
     */
    public void showDarePunishing() {
        // Presenter's punishing panel. Icons are decoded into bombBitmaps and flowerBitmaps and
        // dragging is disabled on the first inflate only, while the counts are reset to 0 on every
        // show.
        if (punishingStub.getParent() != null) {
            punishingStub.inflate();

            punishDetailText = (TextView) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_tv_detail);

            bombCountText = (TextView) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_tv_bomb);
            flowerCountText = (TextView) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_tv_flower);
            dragLayout.setCanDrag(false);

            bombStars = (StarViewGroup) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_StarViewGroup_bomb);
            flowerStars = (StarViewGroup) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_StarViewGroup_flower);
            flowerStars.setmBitmap(R.mipmap.icon_flower);

            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_iv_bomb).setOnClickListener(this);
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_iv_flower).setOnClickListener(this);
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_iv_notpass).setOnClickListener(this);
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_iv_pass).setOnClickListener(this);

            bombBitmaps = new ArrayList<>();
            flowerBitmaps = new ArrayList<>();

            bombBitmaps.add(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_bomb));
            flowerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_flower));
        } else {
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_rl_main).setVisibility(View.VISIBLE);
        }
        // The counts start at 0 each time the panel is shown; 1006 events then write the server
        // totals.
        bombCountText.setText("0");
        flowerCountText.setText("0");
    }

    /**
     * 显示赌注界面
     */
    public void showPlayerBet() {
        // On the first inflate the edit box gets the same 0 to 100 watcher as the setup box, and
        // the bet list and its adapter are created.
        if (playerBetStub.getParent() != null) {
            playerBetStub.inflate();
            betNumberEdit = (EditText) rootView.findViewById(R.id.frag_avoid_number_player_bet_et_number);
            betNumberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (s.length() > 0 && Integer.parseInt(s.toString()) > 100) {
                        betNumberEdit.setText(s.subSequence(0, s.length() - 1));
                        betNumberEdit.setSelection(s.length() - 1);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // A stored value of -1 means no number is saved, so a random one is used; otherwise
            // the player starts from the last number bet.
            playerNumber = (Integer) SharedPrefsUtil.getPreference(getContext(), "avoidnumber_player_number", -1);
            if (playerNumber == -1) playerNumber = CommonUtils.randomInt(0, 100);
            betNumberEdit.setText("" + playerNumber);

            betDiceButton = (ImageView) rootView.findViewById(R.id.frag_avoid_number_player_bet_iv_dice);
            betDiceButton.setOnClickListener(this);

            // betUsers is created only here, so the bet stub must be inflated before any 1002
            // event adds a player.
            betUsers = new ArrayList<>();
            betPeopleText = (TextView) rootView.findViewById(R.id.frag_avoid_number_player_bet_tv_people_number);
            betRecycler = (RecyclerView) rootView.findViewById(R.id.frag_avoid_number_player_bet_recyclerView);
            betRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

            betCompereHead = (ImageView) rootView.findViewById(R.id.frag_avoid_number_player_bet_iv_compere_head);
            betCompereNameText = (TextView) rootView.findViewById(R.id.frag_avoid_number_player_bet_iv_compere_name);
            betStatusAdapter = new PlayerBetStatusAdapter(R.layout.item_frag_avoid_number_compere_waiting, betUsers);
            betRecycler.setAdapter(betStatusAdapter);

            betButton = (ImageView) rootView.findViewById(R.id.frag_avoid_number_player_bet_iv_bet);
            betButton.setOnClickListener(this);
        } else {
            // On a later round, the controls disabled after betting are restored: listeners, edit
            // box, dice background and bet image.
            betButton.setOnClickListener(this);
            betDiceButton.setOnClickListener(this);
            betNumberEdit.setEnabled(true);
            betDiceButton.setBackgroundResource(R.drawable.shap_corners_blue);
            betButton.setImageResource(R.mipmap.icon_avoid_number_player_bet);

            rootView.findViewById(R.id.frag_avoid_number_player_bet_rl_main).setVisibility(View.VISIBLE);
        }

        // The compere row stays hidden until the 1002 branch sees the presenter's submission.
        rootView.findViewById(R.id.frag_avoid_number_player_bet_ll_compere).setVisibility(View.GONE);
    }

    /**
     * 显示玩家惩罚界面
     */
    public void showPlayerPunishing() {
        // Player's punishing panel, shown to everyone but the presenter. Both star groups get
        // their icon, and the bomb and flower buttons send votes.
        if (playerPunishingStub.getParent() != null) {
            playerPunishingStub.inflate();
            playerPunishLayout = (RelativeLayout) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_rl_main);
            playerPunishDetailText = (TextView) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_tv_detail);

            playerBombCountText = (TextView) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_tv_bomb);
            playerFlowerCountText = (TextView) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_tv_flower);

            playerBombStars = (StarViewGroup) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_StarViewGroup_bomb);
            playerBombStars.setmBitmap(R.mipmap.icon_bomb);
            playerFlowerStars = (StarViewGroup) rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_StarViewGroup_flower);
            playerFlowerStars.setmBitmap(R.mipmap.icon_flower);

            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_iv_bomb).setOnClickListener(this);
            rootView.findViewById(R.id.frag_avoid_number_dare_punishing_player_iv_flower).setOnClickListener(this);

            bombBitmaps = new ArrayList<>();
            flowerBitmaps = new ArrayList<>();
            // Fragment.getResources throws when the fragment is not attached, so the icons are
            // decoded only while attached.
            if (isAdded()) {
                bombBitmaps.add(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_bomb));
                flowerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_flower));
            }
        } else {
            playerPunishLayout.setVisibility(View.VISIBLE);
        }

        playerBombCountText.setText("0");
        playerFlowerCountText.setText("0");

        // Unlike the presenter's panel, dragging is disabled on every show.
        dragLayout.setCanDrag(false);
    }

    /**
     * 显示规则界面
     */
    public void showRule() {
        // While the rule panel is open the rule and close icons are hidden; the rule panel's own
        // close button shows them again.
        if (ruleStub.getParent() != null) {
            ruleStub.inflate();
            ruleLayout = (RelativeLayout) rootView.findViewById(R.id.frag_avoid_number_rule_rl_main);
            rootView.findViewById(R.id.frag_avoid_number_rule_iv_finish).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.frag_avoid_number_rule_rl_main).setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.frag_avoid_number_iv_rule).setVisibility(View.GONE);
        rootView.findViewById(R.id.frag_avoid_number_iv_finish).setVisibility(View.GONE);
    }


    /**
     * Every branch acts on views its stage created, so a view id is only handled once its stub is
     * inflated and wired.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_avoid_number_iv_finish:
            case R.id.frag_avoid_number_rl_bg_main:
                closeGame();
                break;
            case R.id.frag_avoid_number_iv_rule:
                showRule();
                break;
            case R.id.frag_avoid_number_rule_iv_finish:
                ruleLayout.setVisibility(View.GONE);
                rootView.findViewById(R.id.frag_avoid_number_iv_rule).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.frag_avoid_number_iv_finish).setVisibility(View.VISIBLE);

                break;
            // Asks to become presenter. The panels change only when a 1001 event arrives.
            case R.id.frag_avoid_number_iv_rob_compere:
                CommunityAvoidNumber.getInstance().start(gameHandle);
                break;
            case R.id.frag_avoid_number_compere_waiting_iv_over:
                // The presenter ends waiting; the options response is sent as the showdown.
                requestAdventureOptions(true);
                break;
            case R.id.frag_avoid_number_dare_select_iv_refresh:
                requestAdventureOptions(false);
                break;
            // The star animation plays at once, and bombClicks records the click so the next 1006
            // replay skips it. like() gets 0 for a bomb and 1 for a flower, in both the presenter
            // and the player panels.
            case R.id.frag_avoid_number_dare_punishing_iv_bomb:
                bombStars.run();
                bombClicks++;
                CommunityAvoidNumber.getInstance().like(gameHandle, 0);
                break;
            case R.id.frag_avoid_number_dare_punishing_iv_flower:
                flowerStars.run();
                flowerClicks++;
                CommunityAvoidNumber.getInstance().like(gameHandle, 1);
                break;
            // Pass sends 1 at once; the not-pass button sends 0 only after the dialog's positive
            // button.
            case R.id.frag_avoid_number_dare_punishing_iv_pass:
                sendPunishResult(1);
                break;
            case R.id.frag_avoid_number_dare_punishing_iv_notpass:
                // The negative button only closes the dialog, and nothing is sent.
                CommonUtils.showAlertDialog(getContext(), "大冒险", "选择“惩罚”冒险者将被扣除金币！", "惩罚", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                sendPunishResult(0);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                break;
                        }

                    }
                }, null, false);
                break;
            // The new random number is applied when the 200 ms shake ends, not at the tap.
            case R.id.frag_avoid_number_compere_setting_iv_dice:
                YoYo.with(Techniques.Shake).duration(200).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        presenterNumber = CommonUtils.randomInt(0, 100);
                        numberEdit.setText("" + presenterNumber);
                    }
                }).playOn(rootView.findViewById(R.id.frag_avoid_number_compere_setting_iv_dice));
                break;
            // Empty input shows a toast and sends nothing. Otherwise the number typed in the box
            // is sent with the chosen bonus, and the setup panel gives way to the waiting panel.
            case R.id.frag_avoid_number_compere_setting_iv_begin:
                if (CommonUtils.isEmpty(numberEdit.getText().toString())) {
                    ToastUtil.showToast(getContext(), "请输入数字");
                    break;
                }
                presenterNumber = Integer.parseInt(numberEdit.getText().toString());
                CommunityAvoidNumber.getInstance().play(gameHandle, presenterNumber, seekBonus);

                if (compereSettingStub.getParent() == null) {
                    rootView.findViewById(R.id.frag_avoid_number_compere_setting_rl_main).setVisibility(View.GONE);
                }
                showCompereWaiting();

                break;
            // Skips the rest of the countdown. Cancelling first keeps onFinish from opening the
            // dare list again.
            case R.id.frag_avoid_number_result_tv_confirm:
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                rootView.findViewById(R.id.frag_avoid_number_result_rl_main).setVisibility(View.GONE);
                showDareSelect();
                break;
            // Same delayed randomising as the presenter's dice, applied to the bet box.
            case R.id.frag_avoid_number_player_bet_iv_dice:
                YoYo.with(Techniques.Shake).duration(200).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        playerNumber = CommonUtils.randomInt(0, 100);
                        betNumberEdit.setText("" + playerNumber);
                    }
                }).playOn(betDiceButton);
                break;
            // A player bet sends bonus 0 and stores the number for next time. It then disables the
            // bet button, dice and edit box, so only one bet goes out per showing of the panel;
            // showPlayerBet turns them back on.
            case R.id.frag_avoid_number_player_bet_iv_bet:
                if (CommonUtils.isEmpty(betNumberEdit.getText().toString())) {
                    ToastUtil.showToast(getContext(), "请输入数字");
                    break;
                }
                playerNumber = Integer.parseInt(betNumberEdit.getText().toString());
                CommunityAvoidNumber.getInstance().play(gameHandle, playerNumber, 0);

                SharedPrefsUtil.putPreference(getContext(), "avoidnumber_player_number", playerNumber);
                betButton.setOnClickListener(null);
                betDiceButton.setOnClickListener(null);
                betNumberEdit.setEnabled(false);
                betDiceButton.setBackgroundResource(R.drawable.bg_super_track_time_grey);
                betButton.setImageResource(R.mipmap.icon_avoid_number_player_bet_finish);
                break;
            case R.id.frag_avoid_number_dare_punishing_player_iv_bomb:
                playerBombStars.run();
                bombClicks++;
                CommunityAvoidNumber.getInstance().like(gameHandle, 0);
                break;
            case R.id.frag_avoid_number_dare_punishing_player_iv_flower:
                playerFlowerStars.run();
                flowerClicks++;
                CommunityAvoidNumber.getInstance().like(gameHandle, 1);
                break;
        }
    }

    /**
     * Ends the dare with 1 for pass or 0 for punish, hides the presenter's punishing panel and
     * shows the rob panel again.
     */
    private void sendPunishResult(int result) {
        CommunityAvoidNumber.getInstance().stop(gameHandle, result);
        rootView.findViewById(R.id.frag_avoid_number_dare_punishing_rl_main).setVisibility(View.GONE);
        showRobCompereLayout();
    }

    /**
     * The host activity does the closing; the cast needs the fragment to sit in RoomActivity, as
     * initGame does too.
     */
    private void closeGame() {
        ((RoomActivity) getActivity()).closeAvoidNumber();
    }

    /**
     * Binds dare rows. The row number is the layout position plus one, so the first option shows
     * 1.
     */
    public class DareSelectAdapter extends BaseQuickAdapter<AvoidNumberItemPool, BaseViewHolder> {

        public DareSelectAdapter(int layoutResId, List<AvoidNumberItemPool> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, AvoidNumberItemPool item) {
            bindDareItem(baseViewHolder, item);
        }

        protected void bindDareItem(BaseViewHolder baseViewHolder, AvoidNumberItemPool item) {
            baseViewHolder.setText(R.id.item_avoid_number_dare_select_tv_number, "" + (baseViewHolder.getLayoutPosition() + 1));
            baseViewHolder.setText(R.id.item_avoid_number_dare_select_tv_title, item.getTitle());
        }
    }

    /**
     * Binds a name and a head image, using the default head as placeholder while loading.
     */
    public class CompereWaitingStatusAdapter extends BaseQuickAdapter<RoomUsers.Users, BaseViewHolder> {

        public CompereWaitingStatusAdapter(int layoutResId, List<RoomUsers.Users> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, RoomUsers.Users item) {
            bindWaitingItem(baseViewHolder, item);
        }

        protected void bindWaitingItem(BaseViewHolder baseViewHolder, RoomUsers.Users item) {
            baseViewHolder.setText(R.id.item_avoid_number_compere_waiting_tv_name, item.getName());
            ImageView imageView = (ImageView) baseViewHolder.getView(R.id.item_avoid_number_compere_waiting_iv_head);
            ImageLoaderManager.getInstance().displayWithPlaceholder(item.getImage(), R.mipmap.xiaohuashu_head, imageView);
        }
    }

    /**
     * Same binding and row layout as the waiting adapter, used for the bet panel's list.
     */
    public class PlayerBetStatusAdapter extends BaseQuickAdapter<RoomUsers.Users, BaseViewHolder> {

        public PlayerBetStatusAdapter(int layoutResId, List<RoomUsers.Users> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, RoomUsers.Users item) {
            bindBetItem(baseViewHolder, item);
        }

        protected void bindBetItem(BaseViewHolder baseViewHolder, RoomUsers.Users item) {
            baseViewHolder.setText(R.id.item_avoid_number_compere_waiting_tv_name, item.getName());
            ImageView imageView = (ImageView) baseViewHolder.getView(R.id.item_avoid_number_compere_waiting_iv_head);
            ImageLoaderManager.getInstance().displayWithPlaceholder(item.getImage(), R.mipmap.xiaohuashu_head, imageView);
        }
    }

    /**
     * Empties and nulls both icon lists so the fragment keeps no references to them after
     * destruction.
     */
    private void clearBitmaps() {

        if (bombBitmaps != null) {
            bombBitmaps.clear();
            bombBitmaps = null;
        }
        if (flowerBitmaps != null) {
            flowerBitmaps.clear();
            flowerBitmaps = null;
        }
    }

    /**
     * Closes the game only when open returned a nonzero handle, and cancels any countdown so its
     * onFinish cannot reach views after destruction. It then drops the bitmap lists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gameHandle != 0) {
            CommunityAvoidNumber.getInstance().close(gameHandle);
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        clearBitmaps();
    }


    /**
     * Static, so it holds no implicit reference to the fragment; onHandleMessage receives the
     * fragment as target. Codes 1 and 2 run the presenter's flower and bomb stars, and 3 and 4 the
     * player's, matching what the 1006 branch posts.
     */
    private static class AvoidNumberHandler extends WeakHandler<AvoidNumberFragment> {

        public AvoidNumberHandler(AvoidNumberFragment target) {
            super(target);
        }

        @Override
        protected void onHandleMessage(AvoidNumberFragment target, Message msg) {
            switch (msg.what) {
                case 1:
                    target.flowerStars.run();
                    break;
                case 2:
                    target.bombStars.run();
                    break;
                case 3:
                    target.playerFlowerStars.run();
                    break;
                case 4:
                    target.playerBombStars.run();
                    break;
            }
        }
    }
}

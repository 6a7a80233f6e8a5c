/*
 * Bottom-anchored gift panel: gifts are split into pages of eight in a ViewPager with dot
 * indicators, a receiver is chosen from a list of room users that opens under a checkbox, and
 * sending plays a combo animation while events go out on the shared event bus. Because the
 * constructor calls create(), every view exists before setters such as setGifts, setReceivers and
 * selectReceiver run, and show() builds the pages lazily. Normal gifts, quality 0, run a countdown
 * combo and other gifts use a luxury view; when either combo ends on its own, the dialog closes.
 * resetSendState is the shared teardown of both combo views.
 */
package com.obnovan.mouse.gift;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.GiftPagerAdapter;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.page.RechargeActivity;
import com.obnovan.mouse.widget.ImageViewRoomUserHead;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.UmengStats;
import com.obnovan.utils.WeakHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物面板
 * 使用前请先调用{@link #setGifts(ArrayList)}添加礼物，
 * 设置礼物接收者{@link #selectReceiver(RoomUsers.Users)}
 * 设置两个货币余额{@link #setGoldText(String)}{@link #setDiamondText(String)}(或{@link #setGoldAndDiamond(String, String)})
 * 后再调用{@link #show()}方法显示礼物面板
 * 如果需要注册回调监听{@link #setOnDismissListener(DialogInterface.OnDismissListener)}
 */
public class GiftDialog extends Dialog implements View.OnClickListener {

    private ViewPager viewPager;
    private GiftPagerAdapter pagerAdapter;
    private ArrayList<GiftPageLayout> giftPageLayouts;
    private ArrayList<ImageView> indicatorDots;
    private LinearLayout indicatorContainer;
    /**
     * Page whose indicator dot is lit; onPageSelected greys this dot before moving the highlight.
     */
    private int currentPage;
    private TextView goldText, diamondText, rechargeText, sendText;
    private ImageViewRoomUserHead receiverHead;
    private TextView receiverName;
    private CheckBox receiverCheckBox;
    private RecyclerView receiverRecycler;
    private RelativeLayout receiverLayout;
    private List<RoomUsers.Users> receiverList;
    private CategoryGoodsInfo selectedGift;
    private RoomUsers.Users selectedReceiver;
    private GiftSelectListener selectListener;
    private UsersGiftReceiverAdapter receiverAdapter;
    private GiftSendView giftSendView;
    private SuperGiftSendView superGiftSendView;
    /**
     * True while countDownTimer runs; each restart first checks it so a running timer is cancelled
     * before start() is called again.
     */
    private boolean counting = false;
    private CountDownTimer countDownTimer;
    /**
     * Count from the latest combo tap, sent with HandleSendGift; every send attempt puts it back
     * to 1.
     */
    private int giftCount = 1;
    /**
     * Grows by one on each send-button or combo tap and is only ever incremented here; its current
     * value goes with each HandleSendGift.
     */
    private int clickCount = 0;
    /**
     * Lets showReceiver schedule its delayed second bind only for the first receiver shown after
     * initViews.
     */
    private boolean firstBind;//是否是打开过一次

    Activity activity;
    private View contentView;
    /**
     * Message 1 rebinds the selected receiver's head and name 50 ms after the first showReceiver.
     */
    ReceiverHandler handler = new ReceiverHandler(this);

    /**
     * Page p shows indices 8p to 8p+7 of this list, and indexOfGift searches it by goods id.
     */
    private ArrayList<CategoryGoodsInfo> gifts;

    /**
     * The dialog registers with the event bus and builds its views here, so the setters work
     * before the first show(). dismiss() never unregisters it; the owner has to call
     * unregisterBus().
     */
    public GiftDialog(Activity activity) {
        super(activity, R.style.li_giftDialog);
        this.activity = activity;
        EventBusManager.getInstance().register(this);
        // Must come before create(), since setContentView in onCreate installs the window decor
        // and the title feature can no longer be changed after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 点击屏幕Dialog消失
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        create();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("GiftDialog", "CLASS GiftDialog,FUNC onCreate(),RUN...");
        super.onCreate(savedInstanceState);
        contentView = View.inflate(getContext(), R.layout.li_dialog_gift, null);
        try {
            setContentView(contentView);
        } catch (Exception e) {

        }
        initViews(contentView);
        // Full width, content height, pinned to the bottom with no dimming, so whatever is behind
        // the panel stays fully visible.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.gravity = Gravity.BOTTOM;
        // 设置透明度 为0.0完全透明，1.0完全不透明（最好根据项目UI设置）
        params.alpha = 1f;
        params.dimAmount = 0.0f;

        getWindow().setAttributes(params);
    }

    private void initViews(View v) {
        Log.d("GiftDialog", "CLASS GiftDialog,FUNC init(),RUN...");
        firstBind = true;
        viewPager = (ViewPager) v.findViewById(R.id.view_pager_gift);
        indicatorContainer = (LinearLayout) v.findViewById(R.id.ll_view_pager_indicator_container);

        receiverHead = (ImageViewRoomUserHead) v.findViewById(R.id.li_dialog_gift_ImageViewRoomUserHead_receiver);
        receiverName = (TextView) v.findViewById(R.id.li_dialog_gift_tv_receiver_name);

        // Tapping the head or the name only opens the receiver list; when the list is already open
        // the tap changes nothing.
        receiverHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!receiverCheckBox.isChecked()) {
                    receiverCheckBox.setChecked(true);
                }
            }
        });

        receiverName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!receiverCheckBox.isChecked()) {
                    receiverCheckBox.setChecked(true);
                }
            }
        });

        sendText = (TextView) v.findViewById(R.id.tv_gift_send);

        ivMoneyIcon  =    (ImageView) findViewById(R.id.iv_money_icon);

        goldText = (TextView) v.findViewById(R.id.tv_gold);
        diamondText = (TextView) v.findViewById(R.id.tv_diamond);
        rechargeText = (TextView) v.findViewById(R.id.tv_recharge);
        rechargeText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        receiverCheckBox = (CheckBox) v.findViewById(R.id.li_dialog_gift_cb_receiver);
        receiverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each opening copies the current receiverList into the adapter, so receivers
                // passed to setReceivers while the list was closed appear on the next opening.
                if (b) {
                    receiverAdapter.setNewData(receiverList);
                    receiverLayout.setVisibility(View.VISIBLE);
                } else {
                    receiverLayout.setVisibility(View.GONE);
                }
            }
        });
        receiverLayout = (RelativeLayout) v.findViewById(R.id.li_dialog_gift_rl_receiver);
        receiverRecycler = (RecyclerView) v.findViewById(R.id.li_dialog_gift_recyclerview_receiver);
        receiverRecycler.setLayoutManager(new LinearLayoutManager(activity));
        receiverRecycler.addItemDecoration(new RecycleViewDivider(activity, LinearLayoutManager.HORIZONTAL, 2, R.color.text_title));
        // This same list object is given to the adapter and is cleared and refilled in place by
        // setReceivers.
        receiverList = new ArrayList<>();
        receiverAdapter = new UsersGiftReceiverAdapter(R.layout.item_gift_dialog_receiver, receiverList);
        receiverAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Any pick closes the list; picking the receiver already shown, compared through
                // getUser(), does nothing more. A different one is shown, announced with
                // RoomUserSelectedChange, and any running combo is cleared.
                receiverCheckBox.setChecked(false);
                if (selectedReceiver == null || receiverList.get(position).getUser() != selectedReceiver.getUser()) {
                    selectReceiver(receiverList.get(position));
                    EventBusManager.getInstance().post(new RoomEvent.RoomUserSelectedChange(receiverList.get(position)));
                    resetSendState();
                }

            }
        });
        receiverRecycler.setAdapter(receiverAdapter);

        selectListener = new GiftSelectListener();

        giftSendView = (GiftSendView) v.findViewById(R.id.btn_gift_clicks);
        giftSendView.setGiftClickListener(new GiftSendView.GiftClickListener() {
            @Override
            public void onGiftClick(int count) {
                // Each combo tap counts as a click and sends with the tapped count;
                // onCountdownClick sends with giftCount as it stands, which is 1 after the
                // previous send.
                GiftDialog.this.clickCount++;
                giftCount = count;
                onGiftSend(selectedGift, true);
            }

            @Override
            public void onCountdownClick() {
                onGiftSend(selectedGift, true);
            }
        });

        //普通礼物动画的回调
        giftSendView.setAnimatorListener(new GiftSendView.GiftSendListener() {
            @Override
            public void onHideEnd() {
                setSendTextVisibility(View.VISIBLE);
                // Picking another gift makes the view GONE first: then only the combo goes.
                boolean close = giftSendView.getVisibility() == View.VISIBLE;
                giftSendView.setVisibility(View.GONE);
                // Otherwise the dialog closes 500 ms after the hide animation ends.
                if (close) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
            }

            @Override
            public void onHideStart() {
                // Cancelling here stops onFinish from starting the hide animation a second time
                // while the view is already leaving.
                if (counting) {
                    counting = false;
                    countDownTimer.cancel();
                }
            }

            @Override
            public void onShowEnd() {
                // The countdown starts only once the show animation has finished, and is restarted
                // if it was already running.
                if (counting) {
                    counting = false;
                    countDownTimer.cancel();
                }
                countDownTimer.start();
                counting = true;
            }

            @Override
            public void onShowStart() {
                setSendTextVisibility(View.INVISIBLE);
                giftSendView.setCountDownText("连击\n30");
            }
        });

        //普通礼物的连击
        countDownTimer = new CountDownTimer(10230, 330) {
            @Override
            public void onTick(long l) {
                counting = true;
                giftSendView.setCountDownText("连击\n" + (l / 330));
            }

            @Override
            public void onFinish() {
                counting = false;
                // The hide animation that follows reaches onHideEnd with the view still visible,
                // so the dialog closes 500 ms later.
                giftSendView.setCountDownText("连击\n0");
                giftSendView.playHideAnimation();
            }
        };

        //豪华礼物的连击
        superGiftSendView = (SuperGiftSendView) v.findViewById(R.id.btn_super_gift_clicks);
        // Luxury gifts have no countdown; each tap sends with the tapped count just like the
        // normal combo.
        superGiftSendView.setGiftClickListener(new SuperGiftSendView.GiftClickListener() {
            @Override
            public void onGiftClick(int count) {
                GiftDialog.this.clickCount++;
                giftCount = count;
                onGiftSend(selectedGift, true);
            }
        });
        //豪华礼物的回调
        superGiftSendView.setAnimatorListener(new SuperGiftSendView.GiftAnimationCallback() {
            @Override
            public void onShowStart() {
                setSendTextVisibility(View.INVISIBLE);
            }

            @Override
            public void onShowEnd() {
            }

            @Override
            public void onHideStart() {
            }

            @Override
            public void onHideEnd() {
                setSendTextVisibility(View.VISIBLE);
                // Same rule as the normal combo: still visible means it ended on its own and the
                // dialog closes after 500 ms, while GONE means another gift was picked.
                boolean close = superGiftSendView.getVisibility() == View.VISIBLE;
                superGiftSendView.setVisibility(View.GONE);
                if (close) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
            }
        });
    }

    /**
     * Safe to call before show(), because the constructor's create() has already run initViews.
     */
    public void setGoldText(String gold) {
        goldText.setText(gold);
    }

    public void setDiamondText(String diamond) {
        diamondText.setText(diamond);
    }

    public void setGoldAndDiamond(String gold, String diamond) {
        goldText.setText(gold);
        diamondText.setText(diamond);
    }

    /**
     * A non-null user is shown without posting an event; null falls back to the first entry of
     * receiverList and posts RoomUserSelectedChange. With null and an empty list the previous
     * receiver stays.
     */
    public void selectReceiver(RoomUsers.Users users) {
        if (users != null) {
            selectedReceiver = users;
            showReceiver(selectedReceiver);
        } else {
            if (receiverList != null && receiverList.size() > 0) {
                selectedReceiver = receiverList.get(0);
                showReceiver(selectedReceiver);
                EventBusManager.getInstance().post(new RoomEvent.RoomUserSelectedChange(selectedReceiver));
            }
        }
    }

    private void showReceiver(RoomUsers.Users users) {
        receiverHead.setData(35, 35, users.getFace(), Color.WHITE, activity.getResources().getColor(R.color.text_common_blue), users.getRule(),
                users.getMicIndex(), users.getNobility()
        );
        receiverName.setText(users.getName());
        // Only the first bind is repeated, 50 ms later, with whichever receiver is selected when
        // the message runs.
        if (firstBind) {
            handler.sendEmptyMessageDelayed(1, 50);
            firstBind = false;
        }
    }

    /**
     * On-mic users come first, and the caller's objects get their micIndex set from getMic. All other
     * users follow.
     */
    public void setReceivers(List<RoomUsers.Users> users, List<RoomUsers.Users> showOnMicUsers) {
        if (receiverList != null) {
            receiverList.clear();
            if (showOnMicUsers != null && showOnMicUsers.size() > 0) {
                for (int i = 0; i < showOnMicUsers.size(); i++) {
                    RoomUsers.Users user = showOnMicUsers.get(i);
                    user.setMicIndex(user.getMic());
                }

                // Neither list is checked for duplicates, so a user present in both appears twice;
                // the adapter is not notified here, and the list refreshes when the checkbox is
                // next checked.
                receiverList.addAll(showOnMicUsers);
            }

            if (users != null && users.size() > 0) {
                receiverList.addAll(users);
            }
        }
    }

    protected ImageView ivMoneyIcon;
    private void setSendTextVisibility(int visibility) {
        sendText.setVisibility(visibility);

    }

    /**
     * While the dialog is hidden, the pages are dropped here, and show() builds them from the new
     * list, as it does when none exist yet.
     */
    public void setGifts(ArrayList<CategoryGoodsInfo> gifts) {
        // While showing, the pages are rebuilt at once, which also moves the selection back to the
        // first gift.
        this.gifts = gifts;
        if (isShowing()) {
            initViewPager();
        } else if (giftPageLayouts != null) {
            giftPageLayouts.clear();
        }
    }

    @Override
    public void show() {
        Logger.debug("GiftDialog","show()  gifts = "+gifts+",  giftPageLayouts = "+giftPageLayouts);
        // Set before super.show() so the animation applies to the window's entry.
        getWindow().setWindowAnimations(R.style.dialogAnim);
        super.show();
        // The first show, or one after setGifts, builds the pages, which also selects the first
        // gift. Other shows only re-highlight the current gift.
        if (null == giftPageLayouts || giftPageLayouts.size() == 0) {
            initViewPager();
        } else {
            selectInitialGift();
        }
    }

    private void selectInitialGift() {
        Logger.debug("GiftDialog","initialGiftSelect()");
        // selectedGift is read when the runnable runs, one second later, so a gift picked in that
        // second is the one highlighted.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectGift(selectedGift, true);
            }
        }, 1000);
    }

    @Override
    public void dismiss() {
        getWindow().setWindowAnimations(R.style.dialogAnim);
        // Stops any combo and closes the receiver list so the next show starts from the plain send
        // button.
        resetSendState();
        receiverCheckBox.setChecked(false);
        super.dismiss();
    }

    private void initViewPager() {
        Logger.debug("GiftDialog","initViewPager()  ");
        if (giftPageLayouts == null) {
            giftPageLayouts = new ArrayList<>();
        } else {
            giftPageLayouts.clear();
        }
        // Ceiling division by 8: 17 gifts give 2 full pages plus 1 for the remainder, 3 pages
        // holding 8, 8 and 1; gifts must hold at least one entry, since gifts.get(0) is read
        // below.
        int pageCount = gifts.size() % 8 == 0 ? gifts.size() / 8 : gifts.size() / 8 + 1;
        for (int i = 0; i < pageCount; ++i) {
            GiftPageLayout layout = new GiftPageLayout(activity);
            int start = i * 8;
            int end = (i + 1) * 8;
            // The last page is clamped to the list size: for page 2 of 17 gifts, start 16 and end
            // 24 becomes 17.
            if (end > gifts.size()) {
                end = gifts.size();
            }
            List<CategoryGoodsInfo> subList = new ArrayList<>(end - start);
            while (start < end) {
                subList.add(gifts.get(start));
                ++start;
            }
            // Every page shares the one selectListener, so a tap on any page goes through
            // GiftSelectListener.
            layout.setData(subList, i, selectListener);
            giftPageLayouts.add(layout);
        }

        pagerAdapter = new GiftPagerAdapter(giftPageLayouts);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A single page gets no indicator dots from initIndicators, so page changes return
                // before touching indicatorDots.
                if (pagerAdapter.getCount() <= 1)
                    return;
                resetSendState();
                indicatorDots.get(currentPage).setImageResource(R.drawable.li_gift_dialog_ic_dot_gray);
                indicatorDots.get(position).setImageResource(R.drawable.li_gift_dialog_ic_dot_light);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        initIndicators();
        currentPage = 0;
        // Rebuilding always selects the first gift, whatever was selected before.
        selectedGift = gifts.get(0);
        updateSendEnabled();
        selectInitialGift();
    }

    private void initIndicators() {
        // Fewer than two pages get no dots, matching the early return in onPageSelected.
        if (null == pagerAdapter || pagerAdapter.getCount() < 2)
            return;
        final int pageCount = pagerAdapter.getCount();
        indicatorContainer.removeAllViews();
        indicatorDots = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; ++i) {
            ImageView dot = new ImageView(activity);
            MouseApplication application = MouseApplication.getInstance();
            // Dimensions come back in pixels and are cast down; each dot is square with only a
            // left margin.
            final int indicatorSize = (int) application.getResources().getDimension(R.dimen.li_face_select_index_width);
            final int indicatorMargin = (int) application.getResources().getDimension(R.dimen.li_face_select_index_margin);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            lp.setMargins(indicatorMargin, 0, 0, 0);
            dot.setLayoutParams(lp);
            // The first dot starts lit to match currentPage 0.
            if (0 == i) {
                dot.setImageResource(R.drawable.li_gift_dialog_ic_dot_light);
            } else {
                dot.setImageResource(R.drawable.li_gift_dialog_ic_dot_gray);
            }
            indicatorDots.add(dot);
            indicatorContainer.addView(dot, i);
        }
    }

    private void updateSendEnabled() {
        if (null == selectedGift) {
            sendText.setEnabled(false);
        } else {
            sendText.setEnabled(true);
        }
    }

    /**
     * postEvent decides whether HandleSendGift is posted. giftCount goes back to 1 after every
     * attempt, whether it succeeds or fails. Goods_quality 0 drives the normal combo view; any
     * other value drives the luxury view.
     */
    private void onGiftSend(CategoryGoodsInfo giftInfo, boolean postEvent) {
        // 送礼物行为
        Logger.info("GiftDialog", "CLASS GiftDialog,FUNC onGiftSend(),RUN...");
        if (giftInfo == null) {
            setGiftCount(1);
            showToast("没有选择礼物，请选择！");
        } else if (!CommonUtils.isNetworkConnected(getContext())) {
            setGiftCount(1);
            if (activity != null) {
                ToastUtil.showToastRes(activity, R.string.network_err);
            }
        } else {
            if (giftInfo.getGoods_quality() == 0) {//普通礼物
                // The first send of a normal gift shows the combo view, and the countdown starts
                // in onShowEnd. Later sends restart the countdown, so each tap buys another full
                // countdown.
                if (giftSendView.getVisibility() != View.VISIBLE) {//第一次出现动画
                    giftSendView.setVisibility(View.VISIBLE);
                    giftSendView.showFloatingGifts();
                } else {//再次显示倒计时
                    if (counting) {
                        countDownTimer.cancel();
                        counting = false;
                    }
                    countDownTimer.start();
                    counting = true;
                }
            } else {//豪华礼物的动画

                // The luxury view is only shown on the first send; later sends leave it as it is.
                if (superGiftSendView.getVisibility() != View.VISIBLE) {
                    superGiftSendView.setVisibility(View.VISIBLE);
                    superGiftSendView.layoutFlyPositions();
                }

            }
            // The send button passes false, so its tap only opens a combo view; combo taps pass
            // true and post the event.
            if (postEvent) {
                EventBusManager.getInstance().post(new RoomEvent.HandleSendGift(0L,
                        giftInfo, giftCount, clickCount));
            }
            setGiftCount(1);
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_recharge:
                // Any combo is stopped before leaving for the recharge screen.
                resetSendState();
                Intent intent = new Intent(activity, RechargeActivity.class);
                activity.startActivity(intent);
                UmengStats.onEvent(activity.getApplicationContext(), "room_gift_recharge");
                break;

            case R.id.tv_gift_send:
                // With no gift selected the tap is ignored; updateSendEnabled also disables the
                // button in that case.
                if (selectedGift != null) {
                    clickCount++;
                    onGiftSend(selectedGift, false);//点击发送
                }
                break;
            default:
                break;
        }
    }

    private void resetSendState() {
        // The timer is cancelled before the view is hidden, so onFinish cannot play the hide on a
        // view that is already gone.
        if (counting) {
            counting = false;
            countDownTimer.cancel();
        }
        sendText.setVisibility(View.VISIBLE);
        giftSendView.cancelAnimations();
        // With both views set GONE here, any later onHideEnd sees them hidden and leaves the
        // dialog open.
        giftSendView.setVisibility(View.GONE);
        giftSendView.resetViews();

        superGiftSendView.cancelAnimations();
        superGiftSendView.setVisibility(View.GONE);
    }

    private void setGiftCount(int count) {
        giftCount = count;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public void unregisterBus() {
        EventBusManager.getInstance().unregister(this);
    }

    /**
     * Receives taps from every gift page. Null or a tap on the gift already selected is ignored;
     * otherwise the highlight moves, the count returns to 1 and any visible combo is hidden
     * without closing the dialog.
     */
    public class GiftSelectListener {
        public void onGiftSelected(CategoryGoodsInfo info) {
            if (null != info && info != selectedGift) {
                selectGift(selectedGift, false);
                selectedGift = info;
                selectGift(selectedGift, true);
                setGiftCount(1);
                // The normal view is hidden only while its countdown runs; during its show
                // animation counting is still false.
                if (counting) {
                    countDownTimer.cancel();
                    counting = false;
                    giftSendView.setVisibility(View.GONE);
                    giftSendView.playHideAnimation();
                }
                if (superGiftSendView.getVisibility() == View.VISIBLE) {
                    superGiftSendView.setVisibility(View.GONE);
                    superGiftSendView.playHideAnimation();
                }

                updateSendEnabled();
            }
        }
    }

    /**
     * Maps the gift to its flat index by goods id, then to a page and slot; a gift not in the list
     * is only logged.
     */
    private void selectGift(CategoryGoodsInfo info, boolean selected) {
        int index = indexOfGift(info);
        if (index == -1) {
            Logger.info("GiftDialog", "未找到礼物");
        } else {
            setItemSelected(index, selected);
        }

    }

    private void setItemSelected(int position, boolean selected) {
        Logger.info("GiftDialog", "setItemSelect(" + selected + ")  position = " + position);
        if (giftPageLayouts == null || giftPageLayouts.size() == 0) {
            return;
        }
        // Eight slots per page: index 13 lands on page 1, slot 5. Pages outside the built range
        // are ignored.
        int page = position / 8;
        if (page >= 0 && page <= giftPageLayouts.size() - 1) {
            giftPageLayouts.get(page).setItemSelect(position % 8, selected);
        }

    }

    /**
     * Matches by goods id with ==, so another object with the same id counts as the same gift; the
     * first match wins.
     */
    private int indexOfGift(CategoryGoodsInfo info) {
        if (info == null || gifts == null || gifts.size() == 0) {
            return -1;
        }
        for (int i = 0; i < gifts.size(); i++) {
            if (info.getGoods_id() == gifts.get(i).getGoods_id()) {
                return i;
            }
        }
        return -1;
    }

    public class UsersGiftReceiverAdapter extends BaseQuickAdapter<RoomUsers.Users, BaseViewHolder> {

        public UsersGiftReceiverAdapter(int layoutResId, List data) {
            super(layoutResId, data);

        }

        @Override
        protected void convert(BaseViewHolder helper, RoomUsers.Users item) {
            convertReceiver(helper, item);
        }


        //普通的视图编码
        protected void convertReceiver(BaseViewHolder helper, RoomUsers.Users item) {
            ImageView head = (ImageView) helper.getView(R.id.item_gift_dialog_receiver_iv_head);
            // The placeholder shows until the face image loads.
            ImageLoaderManager.getInstance().displayWithPlaceholder(item.getFace(), R.mipmap.xiaohuashu_head, head);
            helper.setText(R.id.item_gift_dialog_receiver_tv_name, item.getName());
        }
    }


    private static class ReceiverHandler extends WeakHandler<GiftDialog> {
        public ReceiverHandler(GiftDialog dialog) {
            super(dialog);
        }

        @Override
        protected void onHandleMessage(GiftDialog giftDialog, Message msg) {
            switch (msg.what) {
                case 1:
                    // Repeats showReceiver's binding with the receiver selected at the moment the
                    // message runs.
                    giftDialog.receiverHead.setData(35, 35, giftDialog.selectedReceiver.getFace(), Color.WHITE, giftDialog.activity.getResources().getColor(R.color.text_common_blue), giftDialog.selectedReceiver.getRule(),
                            giftDialog.selectedReceiver.getMicIndex(), giftDialog.selectedReceiver.getNobility()
                    );
                    giftDialog.receiverName.setText(giftDialog.selectedReceiver.getName());
                    break;
            }

        }
    }

}

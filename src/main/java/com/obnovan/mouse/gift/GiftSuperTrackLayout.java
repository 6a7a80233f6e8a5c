/*
 * Shows one gift or announcement on a track that slides in from the right edge, counts a gift's
 * number up one step at a time, then hides. setGiftBean fills either the announcement block or the
 * gift block. showWithAnimation slides the view in, and when the slide ends it posts a number
 * message to the handler. Each number message draws the next count in GiftSuperTrackNumberView,
 * and that view's scale-animation end calls back here to post the next step, so counting is a
 * chain of handler delays and animations. When the count reaches its end the listener hears
 * onGiftFinished and a hide is posted 10 s later.
 */
package com.obnovan.mouse.gift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.bean.GiftShowBean;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.emoji.FaceConversionUtil;
import com.obnovan.utils.CommonUtils;

public class GiftSuperTrackLayout extends RelativeLayout {

    /**
     * Callbacks run from the animator listeners and the handler. onGiftFinished can fire more than
     * once for one bean, once for each number message that finds nothing left to count.
     */
    public interface OnViewChangeListener {
        void onShowStart(GiftSuperTrackLayout view);

        void onShowEnd(GiftSuperTrackLayout view);

        void onHideStart(GiftSuperTrackLayout view);

        void onHidden(GiftSuperTrackLayout view);

        void onGiftFinished(GiftSuperTrackLayout view);
    }

    /**
     * The slide-in sets START_SHOW and then SHOWING, and the hide sets START_HIDE and then HIDING;
     * nothing here returns it to INITIAL.
     */
    public enum AnimationState {
        INITIAL, START_SHOW, SHOWING, START_HIDE, HIDING
    }


    private GiftSuperTrackNumberView numberView;

    private ImageView giftImage;

    private TextView senderNameView, receiverNameView;

    private ImageView senderHead, receiverHead;

    //可点击的公告
    private TextView bugleNameView, bugleJoinView;

    private TextView introView;
    private ImageView bugleAvatar;

    private TextView giftJoinView;

    /**
     * Announcement text after expression codes are turned into spans.
     */
    SpannableString message;

    private GiftShowBean giftBean;

    private ImageView gifView;

    private AnimationDrawable gifAnimation;

    private int index;

    private OnViewChangeListener viewChangeListener;

    private Handler handler;

    /**
     * Both animators are built on first use and reused by later shows and hides.
     */
    private ObjectAnimator slideInAnimator;
    private AnimatorSet hideAnimator;

    private NumberAnimationListener animatorListener;
    private Context context;
    private int roomId;

    public GiftSuperTrackLayout(Context context) {
        super(context);
        this.context = context;
        // initHandlers must run before initViews, because initViews hands animatorListener to the
        // number view.
        initHandlers();
        initViews();
    }

    public GiftSuperTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initHandlers();
        initViews();
    }

    /**
     * True only while the slide-in runs; number messages that arrive then are dropped, and the
     * slide's end posts a fresh one.
     */
    private boolean animating = false;
    /**
     * True from a step's increment until its scale animation ends; scheduleNextNumber checks it so
     * no second chain starts mid-step.
     */
    private volatile boolean numberAnimating = false;

    /**
     * Only 1025 has an effect here: setState(1025) clears queued messages, and
     * NumberAnimationListener stops the chain at its next animation end.
     */
    private int state = 1023;

    public void setState(int state) {
        this.state = state;
        if (state == 1025) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private AnimationState animationState = AnimationState.INITIAL;

    public AnimationState getAnimationState() {
        return animationState;
    }

    private static final int MSG_SCALE_NUMBER = 0;
    private static final int MSG_HIDE_TRACK = 2;

    /**
     * Delay in ms before each number step, counted from the slide-in end or the previous scale
     * end.
     */
    private static final int NUMBER_SCALE_TIMEOUT = 100;
    /**
     * Time in ms the track stays up after its count finishes before it hides.
     */
    private static final int GIFT_SHOW_TIMEOUT = 10000;

    private void initHandlers() {
        animatorListener = new NumberAnimationListener();
        // The no-argument Handler uses the Looper of the constructing thread, so messages run on
        // the thread that built the view.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SCALE_NUMBER:
                        // Dropping other queued steps and the pending hide keeps a single chain: a
                        // step posted by both scheduleNextNumber and the slide-in end is taken
                        // once, and a step posted during the 10 s wait cancels that hide.
                        removeMessages(MSG_SCALE_NUMBER);
                        removeMessages(MSG_HIDE_TRACK);
                        if (!animating) {
                            numberView.setVisibility(View.VISIBLE);
                            numberView.setType(giftBean.type);

                            // Only a type 100 gift below its end number advances and draws the
                            // number. A bugle, another type or a count at its end is finished at
                            // once and hides 10 s later.
                            if (giftBean.type == GiftShowBean.TYPE_FAST && giftBean.bugle == null
                                    && giftBean.giftStartNumber < giftBean.giftEndNumber) {
                                numberAnimating = true;
                                giftBean.giftStartNumber++;
                                numberView.setNumber(giftBean.giftStartNumber, false);
                            } else {
                                // The listener is called directly here and in
                                // NumberAnimationListener, so one must be set before any count can
                                // finish.
                                viewChangeListener.onGiftFinished(GiftSuperTrackLayout.this);
                                sendEmptyMessageDelayed(MSG_HIDE_TRACK, GIFT_SHOW_TIMEOUT);
                            }
                        }
                        break;

                    case MSG_HIDE_TRACK:
                        // Clears every queued message, steps included, before the hide starts.
                        handler.removeCallbacksAndMessages(null);
                        hideWithAnimation();
                        break;
                }
            }
        };
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.li_gift_super_track, this);
        numberView = (GiftSuperTrackNumberView) findViewById(R.id.item_room_supertrack_gift_num);
        numberView.setSimpleAnimatorListener(animatorListener);

        giftImage = (ImageView) findViewById(R.id.gift_img);

        senderNameView = (TextView) findViewById(R.id.item_room_supertrack_gift_name_sender);
        senderHead = (ImageView) findViewById(R.id.item_room_supertrack_gift_head_sender);

        receiverHead = (ImageView) findViewById(R.id.item_room_supertrack_gift_head_recever);
        receiverNameView = (TextView) findViewById(R.id.item_room_supertrack_gift_recever);

        bugleNameView = (TextView) findViewById(R.id.act_room_super_track_tv_name);
        bugleAvatar = (ImageView) findViewById(R.id.act_room_super_track_iv_sender);

        bugleJoinView = (TextView) findViewById(R.id.act_room_super_track_tv_join);
        bugleJoinView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads giftBean at click time, so it opens the room of the announcement bound
                // last.
                ActivityStack.getInstance().openRoom(context, giftBean.bugle.getRoom());
            }
        });


        giftJoinView = (TextView) findViewById(R.id.item_room_supertrack_gift_tv_join);
        giftJoinView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStack.getInstance().openRoom(context, giftBean.room);
            }
        });

        introView = (TextView) findViewById(R.id.act_room_super_track_tv_introduction);

        gifView = (ImageView) findViewById(R.id.item_room_supertrack_iv_gif);
        gifView.setBackgroundResource(R.drawable.anim_super_track);
        // The frame animation is the view's background; startGifAnimation and stopGifAnimation run
        // it.
        gifAnimation = (AnimationDrawable) gifView.getBackground();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getIndex() {
        return index;
    }

    /**
     * A null bean is ignored. An announcement schedules nothing itself: its number message comes
     * from the slide-in end, finds a bugle and finishes at once. A gift starts its number chain
     * through scheduleNextNumber.
     */
    public void setGiftBean(GiftShowBean bean) {
        if (null != bean) {
            setCurrentGiftBean(bean);
            if (bean.bugle != null) {
                findViewById(R.id.act_room_super_track_rl_bugle).setVisibility(View.VISIBLE);
                findViewById(R.id.act_room_super_track_rl_gift).setVisibility(View.GONE);

                bugleNameView.setText(bean.bugle.getUser_name());
                ImageLoaderManager.getInstance().displayWithPlaceholder(bean.bugle.getUser_image(),
                        R.mipmap.xiaohuashu_head, bugleAvatar);

                message = FaceConversionUtil.getInstace()
                        .getExpressionString(context, bean.bugle.getText());
                introView.setText(message);
            } else {
                findViewById(R.id.act_room_super_track_rl_bugle).setVisibility(View.GONE);
                findViewById(R.id.act_room_super_track_rl_gift).setVisibility(View.VISIBLE);

                senderNameView.setText(bean.userName);
                receiverNameView.setText(bean.userReceiveName);
                giftImage.setImageURI(Uri.parse(bean.image_url));
                ImageLoaderManager.getInstance().displayFromUrl(bean.image_url,giftImage);
                ImageLoaderManager.getInstance().displayWithPlaceholder(bean.sender_image,
                        R.mipmap.xiaohuashu_head, senderHead);
                ImageLoaderManager.getInstance().displayWithPlaceholder(bean.recver_image,
                        R.mipmap.xiaohuashu_head, receiverHead);
                scheduleNextNumber();
            }
        }
    }

    public void startGifAnimation() {
        if (gifAnimation != null) {
            gifAnimation.start();
            gifAnimation.setVisible(true, true);
        }
    }

    public void stopGifAnimation() {
        if (gifAnimation != null) {
            gifAnimation.stop();
            gifAnimation.setVisible(false, false);
        }
    }

    /**
     * giftBean must be set. Nothing is queued while a step is in flight or once the start number
     * reaches the end number. With start 0 and end 3 the number view shows 1, 2, 3. The 100 ms
     * delay is NUMBER_SCALE_TIMEOUT.
     */
    public void scheduleNextNumber() {
        if (!numberAnimating && giftBean.giftStartNumber
                < giftBean.giftEndNumber) {
            handler.sendEmptyMessageDelayed(MSG_SCALE_NUMBER, NUMBER_SCALE_TIMEOUT);
        }
    }

    public GiftShowBean getCurrentGiftBean() {
        return giftBean;
    }

    /**
     * Both join links are hidden when the bean's room equals roomId, and shown otherwise. The room
     * compared is the announcement's room when bugle is set, else bean.room. For example, with
     * roomId 5, a bean room of 5 hides the links and 7 shows them, so setRoomId must come before
     * binding.
     */
    public void setCurrentGiftBean(GiftShowBean bean) {
        giftBean = bean;
        if (bean.bugle == null) {
            if (roomId == bean.room) {
                bugleJoinView.setVisibility(View.GONE);
                giftJoinView.setVisibility(View.GONE);
            } else {
                bugleJoinView.setVisibility(View.VISIBLE);
                giftJoinView.setVisibility(View.VISIBLE);
            }
        } else {
            if (roomId == bean.bugle.getRoom()) {
                bugleJoinView.setVisibility(View.GONE);
                giftJoinView.setVisibility(View.GONE);
            } else {
                bugleJoinView.setVisibility(View.VISIBLE);
                giftJoinView.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * The screen width is read once, when the animator is first built. translationX then moves
     * from that width to 0 in 300 ms, and the slide's end sets SHOWING and posts the first number
     * step.
     */
    public void showWithAnimation() {
        if (slideInAnimator == null) {
            slideInAnimator = ObjectAnimator.ofFloat(this, "translationX",
                    CommonUtils.getScreenWidth(context), 0);
            slideInAnimator.setDuration(300);
            slideInAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animationState = AnimationState.START_SHOW;
                    animating = true;
                    if (viewChangeListener != null) {
                        viewChangeListener.onShowStart(GiftSuperTrackLayout.this);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationState = AnimationState.SHOWING;
                    animating = false;
                    if (viewChangeListener != null) {
                        viewChangeListener.onShowEnd(GiftSuperTrackLayout.this);
                    }

                    handler.sendEmptyMessageDelayed(MSG_SCALE_NUMBER, NUMBER_SCALE_TIMEOUT);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        slideInAnimator.start();
        setVisibility(View.VISIBLE);
    }

    /**
     * Skipped while INVISIBLE. Over 300 ms alpha stays 1 and translationX stays 0. The end then
     * resets alpha and translationY and reports onHidden; visibility itself is not changed here.
     */
    public void hideWithAnimation() {
        if (getVisibility() != View.INVISIBLE) {
            if (hideAnimator == null) {
                hideAnimator = new AnimatorSet();
                hideAnimator.setDuration(300);
                hideAnimator.setInterpolator(new LinearInterpolator());
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animationState = AnimationState.START_HIDE;
                        if (viewChangeListener != null) {
                            viewChangeListener.onHideStart(GiftSuperTrackLayout.this);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationState = AnimationState.HIDING;
                        //重置回动画之前的状态
                        setAlpha(1.0f);
                        setTranslationY(0);
                        notifyHidden();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(this, "alpha", 1f, 1f);
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "translationX", 0f, 0);
                hideAnimator.play(animatorAlpha).with(animatorX);
            }
            hideAnimator.start();
        }
    }

    private void notifyHidden() {
        if (viewChangeListener != null) {
            viewChangeListener.onHidden(this);
        }
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        this.viewChangeListener = listener;
    }

    /**
     * Runs each time a number's scale animation ends and drives the next step. At state 1025 it
     * returns before clearing numberAnimating, so scheduleNextNumber posts nothing after that.
     */
    private class NumberAnimationListener extends GiftSuperTrackNumberView.SimpleAnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (state == 1025) {
                return;
            }
            numberAnimating = false;
            // From start 0 to end 3 there are three steps, each a 100 ms delay plus a 200 ms
            // scale. The finish comes about 0.9 s after the slide-in ends, and the hide 10 s after
            // that.
            if (giftBean.giftStartNumber
                    < giftBean.giftEndNumber) {
                handler.sendEmptyMessageDelayed(MSG_SCALE_NUMBER, NUMBER_SCALE_TIMEOUT);
            } else {
                viewChangeListener.onGiftFinished(GiftSuperTrackLayout.this);
                handler.sendEmptyMessageDelayed(MSG_HIDE_TRACK, GIFT_SHOW_TIMEOUT);

            }
        }
    }
}

/*
 * Runs a pop-up gift control: a send button surrounded by four preset-count options that fly out
 * onto an arc, report a chosen count through GiftClickListener and then animate away.
 * layoutFlyPositions must run first: after 500 ms it measures the laid-out children, computes each
 * option's start and end point into flyItems and the endPoint fields, and starts the show
 * animation. The show, hide and click animator sets set the shared animating flag while they run,
 * and input is ignored during that time. Progress goes out through GiftAnimationCallback.
 */
package com.obnovan.mouse.gift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SuperGiftSendView extends RelativeLayout implements View.OnClickListener {

    /**
     * Target of the pulse animation played when the send button is pressed.
     */
    private ImageView broadcastIcon;

    TextView sendButton;
    TextView clicks100View;
    TextView clicks188View;
    TextView clicks666View;
    TextView clicks1314View;

    /**
     * Filled in the order 1314, 666, 188, 100 by the runnable in layoutFlyPositions. It stays null
     * until that runnable has run, and playClickAnimation iterates it without a check.
     */
    List<FlyItem> flyItems;
    AnimationSet broadcastAnimation;
    /**
     * Set true at the start and false at the end of the show, hide and click animator sets. While
     * it is true, onClick returns at once and the touch listener skips the press effects.
     */
    boolean animating = false;

    /**
     * Top-left of clicks100View at measuring time, shared as the start of all four options. It
     * stays null until the first measuring, which is how playHideAnimation detects that nothing
     * has flown out yet.
     */
    private PointF startPoint;
    private PointF endPoint100;
    private PointF endPoint188;
    private PointF endPoint666;
    private PointF endPoint1314;

    /**
     * Distance in pixels from the send button's center to each option's center, 70 dp converted by
     * CommonUtils.dipToPx.
     */
    private float radius;

    @SuppressWarnings("unused")
    public SuperGiftSendView(Context context) {
        super(context);
        initView();
    }

    @SuppressWarnings("unused")
    public SuperGiftSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @SuppressWarnings("unused")
    public SuperGiftSendView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Every constructor calls this. It inflates layout_gift_send into this layout before any
     * lookup, so all the IDs used here must exist in that layout.
     */
    private void initView() {
        radius = CommonUtils.dipToPx(getContext(), 70);
        View.inflate(getContext(), R.layout.layout_gift_send, this);
        broadcastIcon = (ImageView) findViewById(R.id.guangbo);

        sendButton = (TextView) findViewById(R.id.tv_clicks);
        clicks100View = (TextView) findViewById(R.id.tv_clicks_100);
        clicks188View = (TextView) findViewById(R.id.tv_clicks_188);
        clicks666View = (TextView) findViewById(R.id.tv_clicks_666);
        clicks1314View = (TextView) findViewById(R.id.tv_clicks_1314);

        sendButton.setTextSize(16);
        sendButton.setText("赠送");
        // Each option's label matches the count that onClick reports for it; tv_clicks_100, for
        // example, shows 21 and reports 21.
        clicks100View.setText("21");
        clicks188View.setText("77");
        clicks666View.setText("122");
        clicks1314View.setText("241");

        broadcastIcon.setImageResource(R.drawable.gift_clicks_guangbo);

        sendButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false here and at the end leaves the event to the button's own touch
                // handling, so its click listener still fires after the press effects.
                if (animating) { return false; }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press pulses the broadcast icon and shrinks the button; release grows it
                        // back. Both happen only while the button is visible.
                        if (sendButton.getVisibility() == View.VISIBLE) {
                            playBroadcastAnimation();
                            playPressAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (sendButton.getVisibility() == View.VISIBLE) {
                            playReleaseAnimation();
                        }
                        break;
                }
                return false;
            }
        });

        clicks100View.setOnClickListener(this);
        clicks188View.setOnClickListener(this);
        clicks666View.setOnClickListener(this);
        clicks1314View.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    /**
     * Each option reports its count and then plays the click animation. The send button reports 1
     * and plays the hide animation. The listener always runs before the animation starts.
     */
    public void onClick(View v) {
        if (animating) { return; }

        int id = v.getId();

        if (id == R.id.tv_clicks_100) {
            if (giftClickListener != null) {
                giftClickListener.onGiftClick(21);
            }
            playClickAnimation(v);
        } else if (id == R.id.tv_clicks_188) {
            if (giftClickListener != null) {
                giftClickListener.onGiftClick(77);
            }
            playClickAnimation(v);
        } else if (id == R.id.tv_clicks_666) {
            if (giftClickListener != null) {
                giftClickListener.onGiftClick(122);
            }
            playClickAnimation(v);
        } else if (id == R.id.tv_clicks_1314) {
            if (giftClickListener != null) {
                giftClickListener.onGiftClick(241);
            }
            playClickAnimation(v);
        }else if (id == R.id.tv_clicks) {
            if (giftClickListener != null) {
                giftClickListener.onGiftClick(1);
            }
            playHideAnimation();
        }
    }

    /**
     * Replaces the send button's label, which initView first set to its default text.
     */
    public void setCountDownText(String content) {
        sendButton.setText(content);
    }

    private GiftClickListener giftClickListener;

    public void setGiftClickListener(GiftClickListener giftClickListener) {
        this.giftClickListener = giftClickListener;
    }

    public interface GiftClickListener {
        void onGiftClick(int count);
    }

    GiftAnimationCallback animatorListener;

    public void setAnimatorListener(GiftAnimationCallback callback) {
        animatorListener = callback;
    }

    /**
     * getLeft and getTop only hold real positions after layout, hence the 500 ms delay before
     * measuring. The global layout listener only removes itself. Calling this again clears
     * flyItems and recomputes every point.
     */
    public void layoutFlyPositions() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hidden again (another gift picked, the dialog closed) before it could show.
                if (getVisibility() != VISIBLE) {
                    return;
                }
                if (flyItems == null) {
                    flyItems = new ArrayList<FlyItem>();
                } else {
                    flyItems.clear();
                }

                // The four end points lie on one circle of the given radius around the send
                // button's center, at fixed angles built from 15° and 25°.
                final double radian15 = Math.toRadians(15);
                final double radian25 = Math.toRadians(25);
                final float sin15 = (float) Math.sin(radian15);
                final float cos15 = (float) Math.cos(radian15);
                final float sin25 = (float) Math.sin(radian25);
                final float cos25 = (float) Math.cos(radian25);

                // The center of the send TextView
                final PointF centerPoint = new PointF(sendButton.getLeft() + sendButton.getWidth() / 2,
                        sendButton.getTop() + sendButton.getHeight() / 2);

                // The start position of the four small TextViews
                startPoint = new PointF(clicks100View.getLeft(), clicks100View.getTop());

                // The end position of the first small TextView
                endPoint1314 = new PointF();
                // With a radius of 140 px, sin15 ≈ 0.259 and cos15 ≈ 0.966, so the 1314 option's
                // center sits about 36 px right of and 135 px above the button's center.
                // Subtracting half the view's size turns that center into the top-left that the x
                // and y properties use.
                endPoint1314.x = centerPoint.x + radius * sin15 - clicks1314View.getWidth() / 2;
                endPoint1314.y = centerPoint.y - radius * cos15 - clicks1314View.getHeight() / 2;

                // Just add the first small TextView to the list
                FlyItem item1314 = new FlyItem();
                item1314.view = clicks1314View;
                item1314.startPos = startPoint;
                item1314.endPos = endPoint1314;
                flyItems.add(item1314);

                // The end position of the second small TextView
                endPoint666 = new PointF();
                // Mirrors the previous point to the left and widens the angle, placing this option
                // 25° left of straight up.
                endPoint666.x = centerPoint.x - radius * sin25 - clicks666View.getWidth() / 2;
                endPoint666.y = centerPoint.y - radius * cos25 - clicks666View.getHeight() / 2;

                // Just add the second small TextView to the list
                FlyItem item666 = new FlyItem();
                item666.view = clicks666View;
                item666.startPos = startPoint;
                item666.endPos = endPoint666;
                flyItems.add(item666);

                // The end position of the third small TextView
                endPoint188 = new PointF();
                // Swapping sin and cos measures the angle from the horizontal, so this option sits
                // on the left, 25° above level.
                endPoint188.x = centerPoint.x - radius * cos25 - clicks188View.getWidth() / 2;
                endPoint188.y = centerPoint.y - radius * sin25 - clicks188View.getHeight() / 2;

                // Just add the third small TextView to the list
                FlyItem item188 = new FlyItem();
                item188.view = clicks188View;
                item188.startPos = startPoint;
                item188.endPos = endPoint188;
                flyItems.add(item188);

                // The end position of the forth small TextView
                endPoint100 = new PointF();
                // Here the sine term is added, and because screen y grows downward this option
                // ends 15° below level on the left.
                endPoint100.x = centerPoint.x - radius * cos15 - clicks100View.getWidth() / 2;
                endPoint100.y = centerPoint.y + radius * sin15 - clicks100View.getHeight() / 2;

                // Just add the forth small TextView to the list
                FlyItem item100 = new FlyItem();
                item100.view = clicks100View;
                item100.startPos = startPoint;
                item100.endPos = endPoint100;
                flyItems.add(item100);

                playShowAnimation();
            }
        }, 500);
    }

    private AnimatorSet showAnimator;

    /**
     * The set is built on the first call and cached, so its from and to values are the points
     * present at that time; later calls replay it. Timeline: the button scales 0→1 over 220 ms,
     * then the options start at 220, 330, 440 and 550 ms and fly for 220 ms each, so the whole set
     * ends at 770 ms. OvershootInterpolator carries each view past its target before it settles.
     */
    private void playShowAnimation() {
        if (showAnimator == null) {
            // 发送按钮缩放动画
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(sendButton, "scaleX", 0f, 1f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(sendButton, "scaleY", 0f, 1f);
            AnimatorSet animatorSet1 = new AnimatorSet();
            animatorSet1.playTogether(animator1, animator2);
            animatorSet1.setInterpolator(new OvershootInterpolator());
            animatorSet1.setDuration(220);

            // 100打赏按钮飞出动画
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(clicks100View, "x", startPoint.x, endPoint100.x);
            ObjectAnimator animator4 = ObjectAnimator.ofFloat(clicks100View, "y", startPoint.y, endPoint100.y);
            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playTogether(animator3, animator4);
            animatorSet2.setInterpolator(new OvershootInterpolator());
            animatorSet2.setDuration(220);
            animatorSet2.setStartDelay(220);

            // 188打赏按钮飞出动画
            ObjectAnimator animator5 = ObjectAnimator.ofFloat(clicks188View, "x", startPoint.x, endPoint188.x);
            ObjectAnimator animator6 = ObjectAnimator.ofFloat(clicks188View, "y", startPoint.y, endPoint188.y);
            AnimatorSet animatorSet3 = new AnimatorSet();
            animatorSet3.playTogether(animator5, animator6);
            animatorSet3.setInterpolator(new OvershootInterpolator());
            animatorSet3.setDuration(220);
            animatorSet3.setStartDelay(330);

            // 666打赏按钮飞出动画
            ObjectAnimator animator7 = ObjectAnimator.ofFloat(clicks666View, "x", startPoint.x, endPoint666.x);
            ObjectAnimator animator8 = ObjectAnimator.ofFloat(clicks666View, "y", startPoint.y, endPoint666.y);
            AnimatorSet animatorSet4 = new AnimatorSet();
            animatorSet4.playTogether(animator7, animator8);
            animatorSet4.setInterpolator(new OvershootInterpolator());
            animatorSet4.setDuration(220);
            animatorSet4.setStartDelay(440);

            // 1314打赏按钮飞出动画
            ObjectAnimator animator9 = ObjectAnimator.ofFloat(clicks1314View, "x", startPoint.x, endPoint1314.x);
            ObjectAnimator animator10 = ObjectAnimator.ofFloat(clicks1314View, "y", startPoint.y, endPoint1314.y);
            AnimatorSet animatorSet5 = new AnimatorSet();
            animatorSet5.playTogether(animator9, animator10);
            animatorSet5.setInterpolator(new OvershootInterpolator());
            animatorSet5.setDuration(220);
            animatorSet5.setStartDelay(550);

            // 合并以上所有动画
            showAnimator = new AnimatorSet();
            showAnimator.playTogether(animatorSet1, animatorSet2, animatorSet3, animatorSet4, animatorSet5);

            showAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Every view becomes visible only once the set actually starts, and input
                    // stays blocked until onAnimationEnd.
                    animating = true;
                    sendButton.setVisibility(VISIBLE);
                    clicks100View.setVisibility(VISIBLE);
                    clicks188View.setVisibility(VISIBLE);
                    clicks666View.setVisibility(VISIBLE);
                    clicks1314View.setVisibility(VISIBLE);
                    if (animatorListener != null) {
                        animatorListener.onShowStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animatorListener != null) {
                        animatorListener.onShowEnd();
                    }
                    animating = false;
                }
            });
        }
        showAnimator.start();
    }

    private AnimatorSet hideAnimator;

    @SuppressWarnings("unused")
    public void playHideAnimation() {
        // Hidden before the first show placed the options: nothing has flown out to bring back.
        if (startPoint == null) {
            resetVisibility();
            return;
        }
        // Cached like showAnimator. playSequentially runs the fly-back first, with all four
        // options returning together over 220 ms. The button's 220 ms start delay counts from the
        // end of that fly-back, so the button shrinks from 440 ms to 740 ms.
        if (hideAnimator == null) {
            // 发送按钮缩放动画
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(sendButton, "scaleX", 1f, 0f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(sendButton, "scaleY", 1f, 0f);
            AnimatorSet animatorSet1 = new AnimatorSet();
            animatorSet1.playTogether(animator1, animator2);
            animatorSet1.setInterpolator(new AnticipateInterpolator());
            animatorSet1.setDuration(300);
            animatorSet1.setStartDelay(220);

            // 100打赏按钮飞进动画
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(clicks100View, "x", endPoint100.x, startPoint.x);
            ObjectAnimator animator4 = ObjectAnimator.ofFloat(clicks100View, "y", endPoint100.y, startPoint.y);

            // 188打赏按钮飞进动画
            ObjectAnimator animator5 = ObjectAnimator.ofFloat(clicks188View, "x", endPoint188.x, startPoint.x);
            ObjectAnimator animator6 = ObjectAnimator.ofFloat(clicks188View, "y", endPoint188.y, startPoint.y);

            // 666打赏按钮飞进动画
            ObjectAnimator animator7 = ObjectAnimator.ofFloat(clicks666View, "x", endPoint666.x, startPoint.x);
            ObjectAnimator animator8 = ObjectAnimator.ofFloat(clicks666View, "y", endPoint666.y, startPoint.y);

            // 1314打赏按钮飞进动画
            ObjectAnimator animator9 = ObjectAnimator.ofFloat(clicks1314View, "x", endPoint1314.x, startPoint.x);
            ObjectAnimator animator10 = ObjectAnimator.ofFloat(clicks1314View, "y", endPoint1314.y, startPoint.y);

            // 合并以上所有动画
            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playTogether(animator3, animator4, animator5, animator6,
                    animator7, animator8, animator9, animator10);
            animatorSet2.setInterpolator(new AnticipateInterpolator());
            animatorSet2.setDuration(220);

            hideAnimator = new AnimatorSet();
            hideAnimator.playSequentially(animatorSet2, animatorSet1);
            hideAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    if (animatorListener != null) {
                        animatorListener.onHideStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // resetVisibility hides every view and fires onHideEnd, so that callback comes
                    // before animating is cleared.
                    resetVisibility();
                    animating = false;
                }
            });
        }
        hideAnimator.start();
    }

    @SuppressWarnings("unused")
    private void playClickAnimation(final View view) {
        // The ScaleX animator
        ObjectAnimator animator0 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.5f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(alphaAnimator, animator0, animator1);
        animatorSet1.setDuration(660);
        animatorSet1.setInterpolator(new DecelerateInterpolator());

        // Fly animators
        List<Animator> flyAnimatorList = new ArrayList<Animator>();
        for (FlyItem item : flyItems) {
            if (view.equals(item.view)) { continue; }
            ObjectAnimator xAnimator = ObjectAnimator.ofFloat(item.view, "x", item.endPos.x, item.startPos.x);
            ObjectAnimator yAnimator = ObjectAnimator.ofFloat(item.view, "y", item.endPos.y, item.startPos.y);
            flyAnimatorList.add(xAnimator);
            flyAnimatorList.add(yAnimator);
        }

        // The fly animator set
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(flyAnimatorList);
        animatorSet2.setDuration(320);
        animatorSet2.setInterpolator(new AnticipateInterpolator());
        animatorSet2.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (FlyItem item : flyItems) {
                    if (view != item.view) {
                        // Just make other small TextViews invisible
                        item.view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // 发送按钮缩放动画
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(sendButton, "scaleX", 1f, 0f);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(sendButton, "scaleY", 1f, 0f);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(animator2, animator3);
        animatorSet3.setInterpolator(new AnticipateInterpolator());
        animatorSet3.setDuration(340);
        animatorSet3.setStartDelay(320);

        // Merge all the animators
        AnimatorSet givenAnimatorSet = new AnimatorSet();
        givenAnimatorSet.playTogether(animatorSet1, animatorSet2, animatorSet3);
        givenAnimatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                if (animatorListener != null) {
                    // A click reports onHideStart, exactly as playHideAnimation does.
                    animatorListener.onHideStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restoring scale, alpha and position to the shared start point leaves the clicked
                // view where the next show animation expects it.
                resetVisibility();
                view.setScaleX(1);
                view.setScaleY(1);
                view.setAlpha(1f);
                for (FlyItem item : flyItems) {
                    if (view == item.view) {
                        view.setX(item.startPos.x);
                        view.setY(item.startPos.y);
                        break;
                    }
                }
                animating = false;
            }
        });
        givenAnimatorSet.start();
    }

    /**
     * Called at the end of the hide and click animations and on the early exit of
     * playHideAnimation, and each call ends with onHideEnd.
     */
    final void resetVisibility() {
        clicks100View.setVisibility(INVISIBLE);
        clicks188View.setVisibility(INVISIBLE);
        clicks666View.setVisibility(INVISIBLE);
        clicks1314View.setVisibility(INVISIBLE);
        sendButton.setVisibility(INVISIBLE);
        if (animatorListener != null) {
            animatorListener.onHideEnd();
        }
    }

    private ScaleAnimation releaseAnimation;

    /**
     * A view animation changes only how the button is drawn, not the scaleX and scaleY properties
     * that the animator sets drive. fillAfter keeps the last frame. clearAnimation stops any
     * running press animation so the release starts from 0.88.
     */
    final void playReleaseAnimation() {
        if (releaseAnimation == null) {
            releaseAnimation = new ScaleAnimation(0.88f, 1f, 0.88f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            releaseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            releaseAnimation.setDuration(188);
            releaseAnimation.setFillAfter(true);
        }
        sendButton.clearAnimation();
        sendButton.startAnimation(releaseAnimation);
    }

    private ScaleAnimation pressAnimation;

    /**
     * Mirrors playReleaseAnimation: the button shrinks to 0.88 around its center and holds there
     * until the release animation replaces it.
     */
    final void playPressAnimation() {
        if (pressAnimation == null) {
            pressAnimation = new ScaleAnimation(1f, 0.88f, 1f, 0.88f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            pressAnimation.setDuration(188);
            pressAnimation.setFillAfter(true);
        }
        sendButton.clearAnimation();
        sendButton.startAnimation(pressAnimation);
    }

    /**
     * Scales the icon 2.5x around its center while it fades fully out over 600 ms. fillAfter keeps
     * it faded between presses, and clearAnimation restarts the pulse on every press.
     */
    final void playBroadcastAnimation() {
        if (broadcastAnimation == null) {
            broadcastAnimation = new AnimationSet(true);
            broadcastAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            broadcastAnimation.setDuration(600);
            broadcastAnimation.setFillAfter(true);

            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2.5f, 1f, 2.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);

            broadcastAnimation.addAnimation(scaleAnimation);
            broadcastAnimation.addAnimation(alphaAnimation);
        }

        broadcastIcon.clearAnimation();
        broadcastIcon.startAnimation(broadcastAnimation);
    }

    /**
     * Animator.cancel calls onAnimationCancel and then onAnimationEnd, so a cancelled set still
     * clears animating, and a cancelled hide still runs resetVisibility.
     */
    public void cancelAnimations() {
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
    }

    /**
     * No-op base class, so each anonymous listener above overrides only the callbacks it needs.
     */
    abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * onHideStart fires for both hide and click animations. onHideEnd comes from every
     * resetVisibility call, including the early return in playHideAnimation.
     */
    public interface GiftAnimationCallback {

        void onShowStart();

        void onShowEnd();

        void onHideStart();

        void onHideEnd();
    }

    // Animation entity
    class FlyItem {
        public View view;
        /**
         * All four items hold the same startPoint object, so a change to it would move the start
         * of every option.
         */
        public PointF startPos;
        public PointF endPos;
    }

}

/*
 * Shows a central countdown button and four gift buttons (100, 188, 666 and 1314) that fly from
 * one shared start point onto an arc around the central button and back again. showFloatingGifts
 * waits for layout, computes the arc slots into the point fields and flyTargets, then runs the
 * show animation. onClick passes the tapped count to GiftClickListener and plays
 * playChosenAnimation, while playHideAnimation sends every button back. The shared animating flag
 * blocks clicks and touch feedback while any set runs, and GiftSendListener receives the start and
 * end events. playHideAnimation and playChosenAnimation read the points and flyTargets, so
 * showFloatingGifts must have completed first.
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

/**
 * Acts as its own click listener for all five text views, so onClick tells them apart by view id.
 */
public class GiftSendView extends RelativeLayout implements View.OnClickListener  {

    ///////////////////////////////
    /// Callbacks
    ///////////////////////////////

    public interface GiftSendListener {
        /**
         * Show callbacks come only from showAnimator. onHideStart comes from both hide paths, and
         * onHideEnd comes through hideViews.
         */
        void onShowStart();
        void onShowEnd();
        void onHideStart();
        void onHideEnd();
    }

    public interface GiftClickListener {
        /**
         * onCountdownClick fires for the central button; onGiftClick gets the fixed count of the
         * tapped gift button (100, 188, 666 or 1314).
         */
        void onCountdownClick();
        void onGiftClick(int count);
    }


    ///////////////////////////////
    /// Variables
    ///////////////////////////////

    class FlyTarget {
        /**
         * One fly-out entry per gift button. startPoint is the same shared originPoint instance
         * for all four, and endPoint is that button's computed arc slot.
         */
        public View view;
        public PointF startPoint;
        public PointF endPoint;
    }
    /**
     * Built lazily on the first playRingAnimation call and reused after that.
     */
    AnimationSet ringAnimation;

    /**
     * clicksText is the central countdown button; the other four are the gift buttons that fly out
     * around it.
     */
    TextView  clicksText, click100Text, click188Text, click666Text, click1314Text;
    private GiftClickListener giftClickListener;
    /**
     * Each set is built once, on its first play, and then restarted. It keeps the coordinates
     * captured at that moment, so later recomputed points do not reach it.
     */
    private AnimatorSet showAnimator, hideAnimator;

    private ImageView guangboImage;
    /**
     * Press and release scales are cached like ringAnimation and replayed on clicksText for each
     * touch.
     */
    private ScaleAnimation releaseAnimation;
    private ScaleAnimation pressAnimation;

    /**
     * Radius of the arc for the gift buttons, computed from 70.0f by CommonUtils.dipToPx.
     */
    private float orbitRadius;
    /**
     * Filled in by the delayed runnable in showFloatingGifts. Each is a top-left x/y for a gift
     * button, and originPoint is click100Text's layout top-left at that moment.
     */
    private PointF originPoint, target100Point, target188Point, target666Point, target1314Point;
    /**
     * Stays null until the first showFloatingGifts runnable runs. Entries are added in the order
     * 1314, 666, 188, 100.
     */
    List<FlyTarget> flyTargets;

    /**
     * Set true in the onAnimationStart of the show, hide and chosen sets and false in their
     * onAnimationEnd. While true, onClick and the touch feedback do nothing.
     */
    boolean animating = false;

    GiftSendListener animatorListener;


    ///////////////////////////////
    /// Constructors
    ///////////////////////////////
    public GiftSendView(Context context) {
        // All three constructors finish in initView, so each one inflates the same child views.
        super(context);
        initView();
    }

    public GiftSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GiftSendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    ///////////////////////////////
    /// Initialization
    ///////////////////////////////

    private void initView() {
        orbitRadius = CommonUtils.dipToPx(getContext(), 70.0f);
        // Inflation must happen before the findViewById calls below, which look only inside this
        // layout.
        View.inflate(getContext(), R.layout.layout_gift_send, this);
        guangboImage = (ImageView) findViewById(R.id.guangbo);
        clicksText = (TextView) findViewById(R.id.tv_clicks);
        click100Text = (TextView) findViewById(R.id.tv_clicks_100);
        click188Text = (TextView) findViewById(R.id.tv_clicks_188);
        click666Text = (TextView) findViewById(R.id.tv_clicks_666);
        click1314Text = (TextView) findViewById(R.id.tv_clicks_1314);
        // Starting label with a fixed count of 30. setCountDownText replaces the whole string
        // later.
        clicksText.setText("连击" + "\n" + 30);
        click100Text.setText("100");
        click188Text.setText("188");
        click666Text.setText("666");
        click1314Text.setText("1314");
        guangboImage.setImageResource(R.drawable.gift_clicks_guangbo);
        // Gives press and ring feedback on DOWN and release feedback on UP, but only while the
        // button is visible and no set is animating.
        clicksText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!animating) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (clicksText.getVisibility() == View.VISIBLE) {
                                playRingAnimation();
                                playPressAnimation();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (clicksText.getVisibility() == View.VISIBLE) {
                                playReleaseAnimation();
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener set below
                    // still gets its onClick.
                    return false;
                } else {
                    return false;
                }
            }
        });

        // All five buttons share onClick, which branches on the view id.
        click100Text.setOnClickListener(this);
        click188Text.setOnClickListener(this);
        click666Text.setOnClickListener(this);
        click1314Text.setOnClickListener(this);
        clicksText.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Taps that arrive while animating is true are dropped, so a button cannot be chosen again
        // mid-animation.
        if (!animating) {
            int id = v.getId();
            // Each gift branch notifies the listener with its fixed count before the chosen
            // animation starts. The central button only notifies and plays no animation.
            if (id == R.id.tv_clicks_100) {
                if (giftClickListener != null) {
                    giftClickListener.onGiftClick(100);
                }
                playChosenAnimation(v);
            } else if (id == R.id.tv_clicks_188) {
                if (giftClickListener != null) {
                    giftClickListener.onGiftClick(188);
                }
                playChosenAnimation(v);
            } else if (id == R.id.tv_clicks_666) {
                if (giftClickListener != null) {
                    giftClickListener.onGiftClick(666);
                }
                playChosenAnimation(v);
            } else if (id == R.id.tv_clicks_1314) {
                if (giftClickListener != null) {
                    giftClickListener.onGiftClick(1314);
                }
                playChosenAnimation(v);
            } else if (id == R.id.tv_clicks) {
                if (giftClickListener != null) {
                    giftClickListener.onCountdownClick();
                }
            }
        }
    }

    ///////////////////////////////
    /// Public Methods
    ///////////////////////////////

    public void setCountDownText(String text) {
        // Replaces the whole text, including the two-line label set in initView.
        clicksText.setText(text);
    }

    public void setGiftClickListener(GiftClickListener giftClickListener) {
        this.giftClickListener = giftClickListener;
    }

    public void setAnimatorListener(GiftSendListener animatorListener) {
        this.animatorListener = animatorListener;
    }


    ///////////////////////////////
    /// Animations
    ///////////////////////////////

    public void showFloatingGifts() {
        // The layout listener removes itself on its first call and does nothing else.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The 500 ms delay gives layout time to assign positions; before layout, getLeft, getTop,
        // getWidth and getHeight all return 0.
        clicksText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The list is cleared on repeat calls, so each call leaves exactly four targets
                // instead of adding duplicates.
                if (flyTargets == null) {
                    flyTargets = new ArrayList<>();
                } else {
                    flyTargets.clear();
                }

                // Slot angles are measured from the vertical through the centre: 1314 sits 15°
                // right of the top, 666 sits 25° left of the top, 188 sits 65° left of the top,
                // and 100 sits 15° below the left.
                double radian15 = Math.toRadians(15);
                double radian25 = Math.toRadians(25);

                float sin15 = (float) Math.sin(radian15);
                float cos15 = (float) Math.cos(radian15);
                float sin25 = (float) Math.sin(radian25);
                float cos25 = (float) Math.cos(radian25);

                // Gift buttons are placed on a circle of orbitRadius around the countdown button
                PointF centerPoint = new PointF(clicksText.getLeft() + clicksText.getWidth() / 2,
                        clicksText.getTop() + clicksText.getHeight() / 2);
                // All four buttons start their flight from this single point.
                originPoint = new PointF(click100Text.getLeft(), click100Text.getTop());

                target1314Point = new PointF();
                // The arc point is turned into a top-left by subtracting half the size. Example
                // with r = 140 px: r·sin15 ≈ 36.2 and r·cos15 ≈ 135.2, so the button's centre
                // lands about 36 px right of and 135 px above the central button's centre.
                target1314Point.x = centerPoint.x + orbitRadius * sin15 - click1314Text.getWidth() / 2;
                target1314Point.y = centerPoint.y - orbitRadius * cos15 - click1314Text.getHeight() / 2;
                FlyTarget flyTarget = new FlyTarget();
                flyTarget.view = click1314Text;
                flyTarget.startPoint = originPoint;
                flyTarget.endPoint = target1314Point;
                flyTargets.add(flyTarget);

                target666Point = new PointF();
                // Here the sine goes to the left instead of the right: with r = 140 px, r·sin25 ≈
                // 59.2 px left and r·cos25 ≈ 126.9 px up.
                target666Point.x = centerPoint.x - orbitRadius * sin25 - click666Text.getWidth() / 2;
                target666Point.y = centerPoint.y - orbitRadius * cos25 - click666Text.getHeight() / 2;
                flyTarget = new FlyTarget();
                flyTarget.view = click666Text;
                flyTarget.startPoint = originPoint;
                flyTarget.endPoint = target666Point;
                flyTargets.add(flyTarget);

                target188Point = new PointF();
                // Using cos for x and sin for y puts this slot 25° above the horizontal, at about
                // 126.9 px left and 59.2 px up for r = 140 px.
                target188Point.x = centerPoint.x - orbitRadius * cos25 - click188Text.getWidth() / 2;
                target188Point.y = centerPoint.y - orbitRadius * sin25 - click188Text.getHeight() / 2;
                flyTarget = new FlyTarget();
                flyTarget.view = click188Text;
                flyTarget.startPoint = originPoint;
                flyTarget.endPoint = target188Point;
                flyTargets.add(flyTarget);

                target100Point = new PointF();
                target100Point.x = centerPoint.x - orbitRadius * cos15 - click100Text.getWidth() / 2;
                // The plus sign on y puts this slot below the centre line, at about 135.2 px left
                // and 36.2 px down for r = 140 px.
                target100Point.y = centerPoint.y + orbitRadius * sin15 - click100Text.getHeight() / 2;
                flyTarget = new FlyTarget();
                flyTarget.view = click100Text;
                flyTarget.startPoint = originPoint;
                flyTarget.endPoint = target100Point;
                flyTargets.add(flyTarget);

                // Runs on the UI thread inside the posted runnable, after all the points above are
                // set.
                playShowAnimation();
            }
        }, 500);
    }

    /**
     * The countdown scales from 0 to 1 over 220 ms. The gifts then fly out one by one with start
     * delays of 220, 330, 440 and 550 ms, each taking 220 ms, so the whole set ends at 770 ms.
     */
    private void playShowAnimation() {
        if (showAnimator == null) {
            ObjectAnimator countdownScaleX = ObjectAnimator.ofFloat(clicksText, "scaleX", 0, 1);
            ObjectAnimator countdownScaleY = ObjectAnimator.ofFloat(clicksText, "scaleY", 0, 1);
            AnimatorSet countdownSet = new AnimatorSet();
            countdownSet.playTogether(countdownScaleX, countdownScaleY);
            countdownSet.setInterpolator(new OvershootInterpolator());
            countdownSet.setDuration(220);

            ObjectAnimator gift100x = ObjectAnimator.ofFloat(click100Text, "x", originPoint.x, target100Point.x);
            ObjectAnimator gift100y = ObjectAnimator.ofFloat(click100Text, "y", originPoint.y, target100Point.y);
            AnimatorSet gift100Set = new AnimatorSet();
            gift100Set.playTogether(gift100x, gift100y);
            gift100Set.setInterpolator(new OvershootInterpolator());
            gift100Set.setDuration(220);
            gift100Set.setStartDelay(220);

            ObjectAnimator gift188x = ObjectAnimator.ofFloat(click188Text, "x", originPoint.x, target188Point.x);
            ObjectAnimator gift188y = ObjectAnimator.ofFloat(click188Text, "y", originPoint.y, target188Point.y);
            AnimatorSet gift188Set = new AnimatorSet();
            gift188Set.playTogether(gift188x, gift188y);
            gift188Set.setInterpolator(new OvershootInterpolator());
            gift188Set.setDuration(220);
            gift188Set.setStartDelay(330);

            ObjectAnimator gift666x = ObjectAnimator.ofFloat(click666Text, "x", originPoint.x, target666Point.x);
            ObjectAnimator gift666y = ObjectAnimator.ofFloat(click666Text, "y", originPoint.y, target666Point.y);
            AnimatorSet gift666Set = new AnimatorSet();
            gift666Set.playTogether(gift666x, gift666y);
            gift666Set.setInterpolator(new OvershootInterpolator());
            gift666Set.setDuration(220);
            gift666Set.setStartDelay(440);

            ObjectAnimator gift1314x = ObjectAnimator.ofFloat(click1314Text, "x", originPoint.x, target1314Point.x);
            ObjectAnimator gift1314y = ObjectAnimator.ofFloat(click1314Text, "y", originPoint.y, target1314Point.y);
            AnimatorSet gift1314Set = new AnimatorSet();
            gift1314Set.playTogether(gift1314x, gift1314y);
            gift1314Set.setInterpolator(new OvershootInterpolator());
            gift1314Set.setDuration(220);
            gift1314Set.setStartDelay(550);

            showAnimator = new AnimatorSet();
            // Since the children play together, the stagger comes only from their individual start
            // delays.
            showAnimator.playTogether(countdownSet, gift100Set, gift188Set, gift666Set, gift1314Set);
            showAnimator.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility is switched on at the start, so the buttons appear at scale 0 and
                    // at the origin as the motion begins.
                    animating = true;
                    clicksText.setVisibility(VISIBLE);
                    click100Text.setVisibility(VISIBLE);
                    click188Text.setVisibility(VISIBLE);
                    click666Text.setVisibility(VISIBLE);
                    click1314Text.setVisibility(VISIBLE);
                    if(animatorListener != null) {
                        animatorListener.onShowStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(animatorListener != null) {
                        animatorListener.onShowEnd();
                    }
                    animating = false;
                }
            });
        }
        // Later calls restart the cached set with the coordinates it captured when it was built.
        showAnimator.start();
    }

    /**
     * Runs the gifts back to the origin together over 220 ms, then shrinks the countdown. The
     * countdown's own 220 ms start delay adds a pause after the fly-back, and its shrink lasts 300
     * ms.
     */
    public void playHideAnimation() {
        if (hideAnimator == null) {
            ObjectAnimator countdownScaleX = ObjectAnimator.ofFloat(clicksText, "scaleX", 1, 0);
            ObjectAnimator countdownScaleY = ObjectAnimator.ofFloat(clicksText, "scaleY", 1, 0);
            AnimatorSet countdownSet = new AnimatorSet();
            countdownSet.playTogether(countdownScaleX, countdownScaleY);
            countdownSet.setInterpolator(new AnticipateInterpolator());
            countdownSet.setDuration(300);
            countdownSet.setStartDelay(220);


            ObjectAnimator gift100x = ObjectAnimator.ofFloat(click100Text, "x", target100Point.x, originPoint.x);
            ObjectAnimator gift100y = ObjectAnimator.ofFloat(click100Text, "y", target100Point.y, originPoint.y);
            ObjectAnimator gift188x = ObjectAnimator.ofFloat(click188Text, "x", target188Point.x, originPoint.x);
            ObjectAnimator gift188y = ObjectAnimator.ofFloat(click188Text, "y", target188Point.y, originPoint.y);
            ObjectAnimator gift666x = ObjectAnimator.ofFloat(click666Text, "x", target666Point.x, originPoint.x);
            ObjectAnimator gift666y = ObjectAnimator.ofFloat(click666Text, "y", target666Point.y, originPoint.y);
            ObjectAnimator gift1314x = ObjectAnimator.ofFloat(click1314Text, "x", target1314Point.x, originPoint.x);
            ObjectAnimator gift1314y = ObjectAnimator.ofFloat(click1314Text, "y", target1314Point.y, originPoint.y);
            AnimatorSet flyBackSet = new AnimatorSet();
            flyBackSet.playTogether(gift100x, gift100y, gift188x, gift188y, gift666x, gift666y, gift1314x, gift1314y);
            flyBackSet.setInterpolator(new AnticipateInterpolator());
            flyBackSet.setDuration(220);

            hideAnimator = new AnimatorSet();
            // Running the steps in sequence makes the countdown shrink only after the gift buttons
            // have reached the origin.
            hideAnimator.playSequentially(flyBackSet, countdownSet);
            hideAnimator.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    if(animatorListener != null) {
                        animatorListener.onHideStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // hideViews also sends onHideEnd, so this path has no separate end callback.
                    hideViews();
                    animating = false;
                }
            });
        }
        hideAnimator.start();
    }

    /**
     * Built fresh on each call because the chosen view differs. The chosen button grows to 1.5×
     * and fades out over 660 ms. The other three fly back over 320 ms, and the countdown shrinks
     * from 320 ms to 660 ms, so all three parts end together.
     */
    private void playChosenAnimation(final View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1, 1.5f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1, 1.5f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        AnimatorSet selectSet = new AnimatorSet();
        selectSet.playTogether(alpha, scaleX, scaleY);
        selectSet.setDuration(660);
        selectSet.setInterpolator(new DecelerateInterpolator());

        ArrayList<Animator> animators = new ArrayList<>();
        for (FlyTarget flyTarget : flyTargets) {
            // The comparison is by reference, so only the tapped view is left out of the fly-back.
            if (flyTarget.view != view) {
                ObjectAnimator flyx = ObjectAnimator.ofFloat(flyTarget.view, "x", flyTarget.endPoint.x, flyTarget.startPoint.x);
                ObjectAnimator flyy = ObjectAnimator.ofFloat(flyTarget.view, "y", flyTarget.endPoint.y, flyTarget.startPoint.y);
                animators.add(flyx);
                animators.add(flyy);
            }
        }
        AnimatorSet flyBackSet = new AnimatorSet();
        flyBackSet.playTogether(animators);
        flyBackSet.setDuration(320);
        flyBackSet.setInterpolator(new AnticipateInterpolator());

        flyBackSet.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the other buttons are back at the origin they are hidden, while the chosen
                // one is still fading.
                for (FlyTarget flyTarget : flyTargets) {
                    if (view != flyTarget.view) {
                        flyTarget.view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        ObjectAnimator countdownScaleX = ObjectAnimator.ofFloat(clicksText, "scaleX", 1, 0);
        ObjectAnimator countdownScaleY = ObjectAnimator.ofFloat(clicksText, "scaleY", 1, 0);
        AnimatorSet countdownSet = new AnimatorSet();
        countdownSet.playTogether(countdownScaleX, countdownScaleY);
        countdownSet.setInterpolator(new AnticipateInterpolator());
        countdownSet.setDuration(340);
        countdownSet.setStartDelay(320);

        AnimatorSet hideAnimatorSet = new AnimatorSet();
        hideAnimatorSet.playTogether(selectSet, flyBackSet, countdownSet);
        hideAnimatorSet.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                if(animatorListener != null) {
                    animatorListener.onHideStart();
                }
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides everything, then puts the chosen view back to scale 1, alpha 1 and its
                // start point, so the next show animates it from the same state as the others.
                hideViews();
                view.setScaleX(1);
                view.setScaleY(1);
                view.setAlpha(1);
                for (FlyTarget flyTarget : flyTargets) {
                    if (view == flyTarget.view) {
                        view.setX(flyTarget.startPoint.x);
                        view.setY(flyTarget.startPoint.y);
                        break;
                    }
                }
                animating = false;
            }
        });
        hideAnimatorSet.start();
    }

    /**
     * INVISIBLE keeps each view's layout space, so its getLeft and getTop stay usable. This is the
     * only place onHideEnd is sent.
     */
    final void hideViews() {
        click100Text.setVisibility(View.INVISIBLE);
        click188Text.setVisibility(View.INVISIBLE);
        click666Text.setVisibility(View.INVISIBLE);
        click1314Text.setVisibility(View.INVISIBLE);
        clicksText.setVisibility(View.INVISIBLE);
        if(animatorListener != null) {
            animatorListener.onHideEnd();
        }
    }

    /**
     * Snaps the gift buttons back to scale 1, alpha 1 and the origin without animating and without
     * listener callbacks. Before the first show, flyTargets is null and only the countdown is
     * hidden.
     */
    public void resetViews() {
        if (flyTargets != null && flyTargets.size() > 0) {
            for (FlyTarget flyTarget : flyTargets) {
                flyTarget.view.setScaleX(1);
                flyTarget.view.setScaleY(1);
                flyTarget.view.setAlpha(1);
                flyTarget.view.setX(flyTarget.startPoint.x);
                flyTarget.view.setY(flyTarget.startPoint.y);
                flyTarget.view.setVisibility(INVISIBLE);
            }
        }
        clicksText.setVisibility(INVISIBLE);
    }


    /**
     * Scales from the pressed 0.88 back to full size around the centre. clearAnimation first drops
     * any press still running, and this view Animation changes only the drawing, not the scaleX or
     * scaleY properties the animator sets use.
     */
    final void playReleaseAnimation() {
        if (releaseAnimation == null) {
            releaseAnimation = new ScaleAnimation(0.88f, 1, 0.88f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                    .RELATIVE_TO_SELF, 0.5f);
            releaseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            releaseAnimation.setDuration(188);
            releaseAnimation.setFillAfter(true);
        }
        clicksText.clearAnimation();
        clicksText.startAnimation(releaseAnimation);
    }

    /**
     * fillAfter keeps the button drawn at 0.88 after the 188 ms press, until the release animation
     * replaces it.
     */
    final void playPressAnimation() {
        if (pressAnimation == null) {
            pressAnimation = new ScaleAnimation(1, 0.88f, 1, 0.88f, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                    .RELATIVE_TO_SELF, 0.5f);
            pressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            pressAnimation.setDuration(188);
            pressAnimation.setFillAfter(true);
        }
        clicksText.clearAnimation();
        clicksText.startAnimation(pressAnimation);
    }

    final void playRingAnimation() {
        if (ringAnimation == null) {
            // Passing true makes the set's interpolator apply to both children, so the scale to
            // 2.5× and the fade to 0 run together over 600 ms and stay at their end values.
            ringAnimation = new AnimationSet(true);
            ringAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            ringAnimation.setDuration(600);
            ringAnimation.setFillAfter(true);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation
                            .RELATIVE_TO_SELF, 0.5f);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            ringAnimation.addAnimation(scaleAnimation);
            ringAnimation.addAnimation(alphaAnimation);
        }
        guangboImage.clearAnimation();
        guangboImage.startAnimation(ringAnimation);
    }

    ///////////////////////////////
    /// Life Cycle Methods
    ///////////////////////////////

    public void cancelAnimations() {
        // Covers only the two cached sets. Animator.cancel still calls onAnimationEnd, so their
        // end listeners run and reset animating.
        if(showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }

        if(hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
    }






    /**
     * A no-op adapter, so the anonymous listeners above override only the callbacks they need.
     */
    class EmptyAnimatorListener implements Animator.AnimatorListener {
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

}

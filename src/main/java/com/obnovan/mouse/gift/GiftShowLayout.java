/*
 * One gift row: slides in from the left, counts the combo number up in steps through a Handler,
 * and fades upward three seconds after the count reaches its target. Handler message 0 advances
 * giftStartNumber and passes it to GiftNumberView. When that view's animation ends,
 * NumberAnimatorEndListener posts the next step or, once start equals end, message 2, which calls
 * hide(). animationState goes INITIAL, START_SHOW, SHOWING, START_HIDE, HIDING, and the listener
 * hears each animator start and end so the container can refill the row. The row edits the
 * GiftShowBean it is given in place, and the container reads that same object when merging.
 */
package com.obnovan.mouse.gift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.GiftShowBean;
import com.obnovan.mouse.imageloader.ImageLoaderManager;

public class GiftShowLayout extends RelativeLayout {

    //礼物的动画状态.
    public enum AnimationState{
        INITIAL,START_SHOW,SHOWING,START_HIDE,HIDING
    }

    /**
     * Of the state codes, only 1025 changes behaviour in this class.
     */
    private int state = 1023;
    private GiftShowBean currentGiftBean;
    private ImageView userHead;
    private ImageView receiverHead;
    private TextView userNameView;
    private TextView receiverNameView;
    private GiftNumberView numberView;
    private NumberAnimatorEndListener animatorListener;
    private ImageView giftImage;
    private ObjectAnimator moveAnimator;
    private AnimatorSet hideAnimator;
    /**
     * True during the slide-in; message 0 skips its step while this is set.
     */
    private boolean animating = false;
    /**
     * True from a count step until the number view's animation ends; scheduleNumberUpdate posts
     * nothing while it is set.
     */
    private volatile boolean numberAnimating = false;
    private Handler handler;
    private int index;
    private AnimationState animationState = AnimationState.INITIAL;

    /**
     * 1025 also removes every queued handler message, including a pending auto-hide.
     */
    public void setState(int state) {
        this.state = state;
        if(state == 1025 && handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    public GiftShowLayout(Context context) {
        super(context);
        initListeners();
        initViews();
    }

    public GiftShowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
        initViews();
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    private void initListeners(){
        animatorListener = new NumberAnimatorEndListener();

        // Created without a Looper, so it runs on the looper of the constructing thread.
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0x0:
                        // Removing queued 0 and 2 keeps at most one step in flight and cancels a
                        // pending auto-hide when more count arrives: after 5 of 5 the hide is due
                        // in 3 s, a merge makes 5 of 6, and the new step cancels it.
                        removeMessages(0);
                        removeMessages(2);
                        //判断此刻有没有动画在播放
                        if(!animating){
                            numberAnimating = true;
                            numberView.setVisibility(VISIBLE);
                            numberView.setType(currentGiftBean.type);
                            if(currentGiftBean.type == GiftShowBean.TYPE_FAST){
                                // Fast beans step by one up to 50, then by 5, capped at the end
                                // number: with end 52, 50 goes to 55, which is capped to 52 and
                                // drawn with setLastNumber.
                                if(currentGiftBean.giftStartNumber<50){
                                    currentGiftBean.giftStartNumber++;
                                    numberView.setNumber(currentGiftBean.giftStartNumber);
                                }else{
                                    //到50之后,则以5为一个单位来递增.
                                    currentGiftBean.giftStartNumber = currentGiftBean.giftStartNumber + 5;
                                    if(currentGiftBean.giftStartNumber > currentGiftBean.giftEndNumber){
                                        currentGiftBean.giftStartNumber = currentGiftBean.giftEndNumber;
                                    }
                                    if(currentGiftBean.giftStartNumber == currentGiftBean.giftEndNumber){
                                        numberView.setLastNumber(currentGiftBean.giftStartNumber);
                                    }else{
                                        numberView.setNumber(currentGiftBean.giftStartNumber);
                                    }
                                }
                            }
                            // Normal beans always step by one.
                            if(currentGiftBean.type == GiftShowBean.TYPE_NORMAL){
                                currentGiftBean.giftStartNumber++;
                                numberView.setNumber(currentGiftBean.giftStartNumber);
                            }

                        }
                        break;
                    case 0x2:
                        // Clears all pending steps before hiding, so no count step runs during the
                        // fade.
                        handler.removeCallbacksAndMessages(null);
                        hide();
                        break;
                }

            }
        };
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.li_gift_show_item,this);
        userHead = (ImageView) findViewById(R.id.user_head);
        receiverHead = (ImageView) findViewById(R.id.iv_head_receiver);
        userNameView = (TextView) findViewById(R.id.user_name);
        receiverNameView = (TextView) findViewById(R.id.receiver_name);
        numberView = (GiftNumberView) findViewById(R.id.gift_num);
        // One end listener serves every count step for the life of the row.
        numberView.setSimpleAnimatorListener(animatorListener);
        giftImage = (ImageView) findViewById(R.id.gift_img);
    }

    public void setIndex(int index){
        this.index = index;
    }

    public int getIndex(){
        return index;
    }

    /**
     * A null bean is ignored and the previous bean stays current.
     */
    public void setGiftBean(GiftShowBean bean) {
        if(bean == null){
            return;
        }
        setCurrentGiftBean(bean);
        //设置数据到view中.
        ImageLoaderManager.getInstance().displayImage(bean.sender_image,R.mipmap.xiaohuashu_head,userHead);
        ImageLoaderManager.getInstance().displayImage(bean.recver_image,R.mipmap.xiaohuashu_head,receiverHead);

        userNameView.setText(bean.userName);
        receiverNameView.setText(bean.userReceiveName);

        //根据当前连击数切换礼物动图.
        numberView.setOnNumberDrawingListener(new GiftNumberView.OnNumberDrawingListener() {
            @Override
            public void onNumberDrawn(int number) {
                // The gif changes only when the drawn number is exactly 1, 10 or 30, using
                // gif_url1, gif_url2 and gif_url3; other numbers just keep the image visible. It
                // reads currentGiftBean at draw time.
                if(number>=30){
                    if(number==30){
                        ImageLoaderManager.getInstance()
                                .displayFromUrl(currentGiftBean.gif_url3,giftImage);
                    }
                }else if(number>=10){
                    if(number==10)
                    {
                        ImageLoaderManager.getInstance().displayFromUrl(currentGiftBean.gif_url2,giftImage);
                    }
                }else{
                    if(number==1)
                    {
                        ImageLoaderManager.getInstance().displayFromUrl(currentGiftBean.gif_url1,giftImage);
                    }
                }
                giftImage.setVisibility(VISIBLE);
            }
        });

        // Starts counting now if the row is already showing; during a slide-in the step is dropped
        // and the slide-in end posts one.
        scheduleNumberUpdate();
    }

    //如果当前的号码动画执行完毕,则启动一次连冲,否则不执行操作.
    public void scheduleNumberUpdate(){
        // Posts a step 100 ms later only when no number animation runs and the start number is
        // below the end.
        if(!numberAnimating && (currentGiftBean.giftStartNumber < currentGiftBean.giftEndNumber)) {
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    public GiftShowBean getCurrentGiftBean() {
        return currentGiftBean;
    }

    public void setCurrentGiftBean(GiftShowBean currentGiftBean) {
        this.currentGiftBean = currentGiftBean;
    }

    /**
     * Returns early while VISIBLE; the container relies on hide setting INVISIBLE before
     * onEndHide.
     */
    public void show(){
        if(getVisibility() == VISIBLE){
            return;
        }

        if(moveAnimator == null){
            // Built once, so the start offset uses the width at the first show; it slides from
            // minus that width to 0 over 300 ms.
            moveAnimator = ObjectAnimator.ofFloat(this,"translationX",-getWidth(),0);
            moveAnimator.setDuration(300);
            moveAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animationState = AnimationState.START_SHOW;
                    animating = true;
                    if(listener != null){
                        listener.onStartShow(GiftShowLayout.this);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationState = AnimationState.SHOWING;
                    animating = false;
                    if(listener != null){
                        listener.onEndShow(GiftShowLayout.this);
                    }
                    // Counting begins 100 ms after the slide-in ends.
                    handler.sendEmptyMessageDelayed(0, 100);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });

        }

        moveAnimator.start();
        setVisibility(VISIBLE);
    }

    /**
     * Returns early while INVISIBLE; fades alpha 1 to 0 and moves up by the height captured at the
     * first hide, both over 300 ms.
     */
    public void hide(){
        if(getVisibility() == INVISIBLE){
            return;
        }
        if(hideAnimator == null){
            hideAnimator = new AnimatorSet();
            hideAnimator.setDuration(300);
            hideAnimator.setInterpolator(new LinearInterpolator());
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // onStartHide lets the container cache the leaving bean.
                    animationState = AnimationState.START_HIDE;
                    if(listener != null){
                        listener.onStartHide(GiftShowLayout.this);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationState = AnimationState.HIDING;
                    // INVISIBLE is set before finishHide, so a listener that calls show() from
                    // onEndHide is not blocked. The next show then starts at full alpha and zero
                    // Y.
                    setVisibility(INVISIBLE);
                    setAlpha(1);
                    setTranslationY(0);
                    finishHide();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });

            ObjectAnimator oa1 = ObjectAnimator.ofFloat(this,"alpha",1f,0f);
            ObjectAnimator oa2 = ObjectAnimator.ofFloat(this,"translationY",0,-getHeight());
            hideAnimator.play(oa1).with(oa2);

        }

        hideAnimator.start();
    }

    /**
     * The listener runs before the number and gif views are set GONE; a bean shown from the
     * listener still works, since the next count step and draw make both views visible again.
     */
    private void finishHide(){
        if(listener != null){
            listener.onEndHide(GiftShowLayout.this);
        }
        numberView.setVisibility(GONE);
        giftImage.setVisibility(GONE);
    }

    public void setOnViewChangeListener(GiftShowViewChangeListener l){
        listener = l;
    }

    /**
     * May be null; every callback checks it first.
     */
    private GiftShowViewChangeListener listener;

    private class NumberAnimatorEndListener extends GiftNumberView.SimpleAnimatorListener{

        @Override
        public void onAnimationEnd(Animator animation) {
            // After 1025, number-animation ends start neither the next step nor the auto-hide.
            if(state!=1025) {
                numberAnimating = false;
                if (currentGiftBean.giftStartNumber < currentGiftBean.giftEndNumber) {
                    handler.sendEmptyMessageDelayed(0, 100);
                } else {
                    // The target is reached, so the row hides 3000 ms later unless a new step
                    // cancels it.
                    handler.sendEmptyMessageDelayed(0x2, 3000);
                }
            }
        }
    }

    /**
     * The row calls these in the order start show, end show, start hide, end hide.
     */
    public interface GiftShowViewChangeListener{
        void onStartShow(GiftShowLayout layout);
        void onEndShow(GiftShowLayout layout);
        void onStartHide(GiftShowLayout layout);
        void onEndHide(GiftShowLayout layout);
    }

}

/*
 * Renders an integer as a row of digit images led by an x image into one reusable bitmap, shown as
 * this view's image, and can play a short scale bounce after it. The digit images are loaded once
 * at construction by resource name, and drawNumber clears and redraws the shared bitmap on every
 * call. setNumber and setNumberWithoutAnimation tell the drawing listener the number before
 * drawing it. setLastNumber acts only in fast mode, where it swaps in one whole drawable instead.
 * The animation set is built on first use and reused, and its end is passed on to the optional
 * SimpleAnimatorListener.
 */
package com.obnovan.mouse.gift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;

import com.obnovan.mouse.bean.GiftShowBean;

@SuppressLint("AppCompatCustomView")
public class GiftNumberView extends ImageView {

    //数字图片数组
    private Bitmap[] digitBitmaps = new Bitmap[11];
    //位数图片数组
    private Bitmap[] positionBitmaps = new Bitmap[11];

    /**
     * Size of the "0" image; the canvas size and the step between cells are both derived from it.
     */
    private int digitWidth;
    private int digitHeight;
    /**
     * The single drawing target for every number; each draw clears it first, so a shorter number
     * leaves no trace of a longer one.
     */
    private Bitmap numberBitmap;
    private PorterDuffXfermode clearXfermode;
    private Paint clearPaint;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private OnNumberDrawingListener numberListener;

    /**
     * Only TYPE_FAST changes behaviour, and only in setLastNumber.
     */
    private int type = GiftShowBean.TYPE_NORMAL;

    public GiftNumberView(Context context) {
        super(context);
        initDigitBitmaps();
    }

    public GiftNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDigitBitmaps();
    }

    public void setOnNumberDrawingListener(OnNumberDrawingListener l) {
        numberListener = l;
    }


    private void initDigitBitmaps() {
        clearPaint  = new Paint();
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint.setXfermode(clearXfermode);

        // Images are found by the names gift_show_0 to gift_show_10, where index 10 is the x
        // placed before the digits.
        for (int i = 0; i < 11; i++) {
            //0 , 1, 2, 3, 4, 5, 6, 7, 8, 9, x,
            int id = getResources().getIdentifier("gift_show_" + i, "drawable", getContext().getPackageName());
            digitBitmaps[i] = BitmapFactory.decodeResource(getResources(), id);
        }
        digitWidth = digitBitmaps[0].getWidth();
        digitHeight = digitBitmaps[0].getHeight();

        //11是允许最大的图片长度: an int's ten digits and the x
        numberBitmap = Bitmap.createBitmap(11 * digitWidth, digitHeight, Bitmap.Config.ARGB_8888);

    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The set scales both axes from 1.5 to 1.0 over 200 ms and is built only once; later calls
     * just restart it.
     */
    private void startScaleAnimation() {
        if (animatorSet == null) {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "scaleX", 1.5f, 1.0f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(this, "scaleY", 1.5f, 1.0f);
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AnticipateOvershootInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (animatorListener != null) {
                        // A null animator is passed, so a SimpleAnimatorListener must not rely on
                        // that argument.
                        animatorListener.onAnimationEnd(null);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.play(animator1).with(animator2);
        }
        animatorSet.start();
    }

    public void setNumber(int num) {

        if (numberListener != null) {
            // The listener is told the number before the bitmap is redrawn.
            numberListener.onNumberDrawn(num);
        }

            drawNumber(num);
            startScaleAnimation();
    }

    public void setNumberWithoutAnimation(int num) {
        if (numberListener != null) {
            numberListener.onNumberDrawn(num);
        }

        drawNumber(num);
    }


    /**
     * For any type other than TYPE_FAST this does nothing, not even the callback. For num 3 it
     * loads gift_show_fast_3, which replaces the bitmap set by drawNumber.
     */
    public void setLastNumber(int num) {

        if (type == GiftShowBean.TYPE_FAST) {
            if (numberListener != null) {
                numberListener.onNumberDrawn(num);
            }

            int id = getResources().getIdentifier("gift_show_fast_" + num, "drawable", getContext().getPackageName());
            setImageResource(id);

            startScaleAnimation();
        }
    }

    private void drawNumber(int num) {
        Canvas canvas = new Canvas(numberBitmap);
        canvas.drawPaint(clearPaint);
        // A new array each call, so no image from an earlier number is carried over.
        positionBitmaps = new Bitmap[11];

        // Digits are stored lowest first, and the loop always runs once, so 0 draws "0". The x
        // follows the highest digit. Example: 305 gives [5,0,3,x], drawn as x,3,0,5.
        int i = 0;
        while (true) {
            int pos = num % 10;
            positionBitmaps[i++] = digitBitmaps[pos];// 位数图片顺序添加，从个位 ~ 依次
            num /= 10;
            if (num <= 0) {
                break;
            }
        }
        //初始化位数
        positionBitmaps[i] = digitBitmaps[10];

        int w = digitBitmaps[0].getWidth();
        // Walking from the x down draws left to right. Each image is shifted one digit width.
        for (int j = i; j >= 0; j--) {
            if (positionBitmaps[j] != null) {
                canvas.drawBitmap(positionBitmaps[j], 0, 0, paint);
                canvas.translate(w, 0);
            }
        }

        // Each call passes the same bitmap object again.
        setImageBitmap(numberBitmap);
    }

    public SimpleAnimatorListener getSimpleAnimatorListener() {
        return animatorListener;
    }

    public void setSimpleAnimatorListener(SimpleAnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    /**
     * Declared here but used by startScaleAnimation and the listener accessors above.
     */
    private AnimatorSet animatorSet;
    private SimpleAnimatorListener animatorListener;

    public interface OnNumberDrawingListener{
        void onNumberDrawn(int num);
    }

    /**
     * Empty implementation of every callback, so callers override only the ones they need.
     */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }


}

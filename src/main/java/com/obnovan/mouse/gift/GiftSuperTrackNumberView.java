/*
 * Renders a count as an image built from ten digit bitmaps and pops it with a scale animation.
 * setNumber tells the drawing listener, draws the digits into one reused bitmap four digits wide,
 * and plays a 200 ms scale from 1.5 to 1.0. The start and end of that scale are forwarded to the
 * SimpleAnimatorListener, which GiftSuperTrackLayout uses to step its count.
 */
package com.obnovan.mouse.gift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.obnovan.mouse.bean.GiftShowBean;

/**
 * 
 * 制作礼物数量图片
 * 
 */

public class GiftSuperTrackNumberView extends ImageView {

	/**
	 * No-op adapter so a subclass overrides only the callbacks it needs; this view passes null as
	 * the Animator.
	 */
	public static class SimpleAnimatorListener implements Animator.AnimatorListener {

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

	public interface OnNumberDrawingListener {
		void onNumberDrawn(int number);
	}

	/**
	 * Images gift_show_0 to gift_show_9, indexed by digit value.
	 */
	private Bitmap[] digitBitmaps = new Bitmap[10];
	private Paint drawPaint;
	/**
	 * Reused target for every draw: four digit cells wide and one digit tall.
	 */
	private Bitmap numberBitmap;
	/**
	 * Digit images of one number, ones place at index 0, rebuilt on each draw.
	 */
	private Bitmap[] positionBitmaps = new Bitmap[4];
	private Paint clearPaint;
	private PorterDuffXfermode clearMode;
	private OnNumberDrawingListener drawingListener;
	private int giftType = GiftShowBean.TYPE_NORMAL;

	private AnimatorSet scaleAnimator;
	private int digitWidth, digitHeight;

	public GiftSuperTrackNumberView(Context context) {
		super(context);
		drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		initBitmaps();
	}

	public GiftSuperTrackNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		initBitmaps();
	}

	public void setOnNumberDrawingListener(OnNumberDrawingListener listener) {
		this.drawingListener = listener;
	}

	/**
	 * Digit resources are looked up by name at runtime. Every digit is taken to be the size of
	 * digit 0, which sets the cell size and the 4 by 1 cell target bitmap.
	 */
	private void initBitmaps() {
		clearPaint = new Paint();
		clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		clearPaint.setXfermode(clearMode);
		for (int i = 0; i < digitBitmaps.length; i++) {//读取图片和裁切图片宽高的设定
			digitBitmaps[i] = BitmapFactory.decodeResource(getResources(), getResources()
					.getIdentifier("gift_show_"+i, "drawable", getContext().getPackageName()));
		}

		digitWidth = digitBitmaps[0].getWidth();
		digitHeight = digitBitmaps[0].getHeight();
		numberBitmap = Bitmap.createBitmap(digitWidth * 4, digitHeight, Bitmap.Config.ARGB_8888);
	}

	public void setType(int giftType){
		this.giftType = giftType;
	}

	private void playScaleAnimation() {
		// Built once. The listener field is read at each callback, so a listener set later still
		// hears it.
		if (scaleAnimator == null) {
			ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", 1.5f, 1.0f);
			ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", 1.5f, 1.0f);
			scaleAnimator = new AnimatorSet();
			scaleAnimator.setDuration(200);
			scaleAnimator.setInterpolator(new LinearInterpolator());
			scaleAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (simpleAnimatorListener != null) {
						simpleAnimatorListener.onAnimationStart(null);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (simpleAnimatorListener != null) {
						simpleAnimatorListener.onAnimationEnd(null);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			scaleAnimator.play(animatorY).with(animatorX);
		}
		scaleAnimator.start();
	}

	public void setNumber(int number, boolean animate) {
		if (drawingListener != null) {
			drawingListener.onNumberDrawn(number);
		}

		drawDigits(number);

		playScaleAnimation();
	}

	/**
	 * The number must be 0 to 9999, to fit the four slots. Digits are split ones-first and drawn
	 * from slot 3 down, skipping empty slots, so the most significant digit sits at the left and
	 * unused cells on the right stay clear. For 27 the slots hold 7 and 2: slot 1 draws 2 at x 0,
	 * then slot 0 draws 7 one digit width to the right.
	 */
	private void drawDigits(int number) {
		int index = 0;
		Canvas canvas;
		canvas = new Canvas(numberBitmap);
		// CLEAR wipes the previous number, so a shorter number leaves no old digits behind.
		canvas.drawPaint(clearPaint);
		positionBitmaps = new Bitmap[4];
		// do-while, so 0 still produces one digit.
		do {
			int digit = number % 10;
			positionBitmaps[index] = digitBitmaps[digit];

			number = number / 10;
			index++;
		} while (number > 0);
		int digitWidth = digitBitmaps[0].getWidth();

		for (int i = 3; i >= 0; i--){
			Bitmap bitmap = positionBitmaps[i];
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, drawPaint);
				canvas.translate(digitWidth, 0);
			}
		}
		setImageBitmap(numberBitmap);
	}
	
	private SimpleAnimatorListener simpleAnimatorListener;
	public SimpleAnimatorListener getSimpleAnimatorListener() {
		return simpleAnimatorListener;
	}

	public void setSimpleAnimatorListener(SimpleAnimatorListener simpleAnimatorListener) {
		this.simpleAnimatorListener = simpleAnimatorListener;
	}
}

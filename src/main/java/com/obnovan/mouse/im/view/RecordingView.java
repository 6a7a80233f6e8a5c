/*
 * A full-screen recording overlay: a translucent dark backdrop with a centred column holding a
 * voice icon stacked on a round background, and a hint label beneath it. The constructor also
 * prepares an endless rotation animator that spins the icon, but starting and stopping it is left
 * to whoever holds the animator.
 */
package com.obnovan.mouse.im.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.photo.DpUtils;

public class RecordingView extends RelativeLayout{

    private ImageView recordBackground;
    private ImageView recordIcon;
    private TextView hintText;
    private ValueAnimator rotateAnimator;

    public RecordingView(Context context) {
        super(context);
        // An ARGB color: black with alpha 0xCC, so the content behind stays faintly visible.
        this.setBackgroundColor(0XCC000000);

        LinearLayout llContainer = new LinearLayout(context);
        llContainer.setOrientation(LinearLayout.VERTICAL);
        llContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams llParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(llContainer, llParams);

        // The FrameLayout stacks its children in the order added, so the 55dp icon is drawn over
        // the equally sized background.
        FrameLayout frameLayout = new FrameLayout(context);
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llContainer.addView(frameLayout, frameLayoutParams);

        recordBackground = new ImageView(context);
        recordBackground.setImageResource(R.mipmap.im_voice_record_bg);
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(DpUtils.dpToPx(context, 55), DpUtils.dpToPx(context, 55));
        frameLayout.addView(recordBackground, backgroundParams);

        recordIcon = new ImageView(context);
        recordIcon.setImageResource(R.mipmap.im_voice_record);
        FrameLayout.LayoutParams recordIconParams = new FrameLayout.LayoutParams(DpUtils.dpToPx(context, 55), DpUtils.dpToPx(context, 55));
        frameLayout.addView(recordIcon, recordIconParams);

        hintText = new TextView(context);
        hintText.setTextColor(context.getResources().getColor(R.color.no5));
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.topMargin = DpUtils.dpToPx(context, 16);
        llContainer.addView(hintText, textViewParams);

        // The value goes from 0 to 360 over 1600 ms with linear timing and restarts forever,
        // giving one full turn every 1.6 s at constant speed.
        rotateAnimator = ValueAnimator.ofFloat(0, 360f);
        rotateAnimator.setDuration(800 * 2);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Each animation frame copies the current value into the icon's rotation, which turns it
        // about its centre.
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                recordIcon.setRotation(angle);
            }
        });
    }

}

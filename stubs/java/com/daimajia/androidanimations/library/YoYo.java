// Stand-in for daimajia AndroidViewAnimations (com.daimajia.androidanimations.library): the builder that plays an effect on a view.
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

/** YoYo.with(effect).duration(ms).repeat(n).onEnd(callback).playOn(view). */
public class YoYo {

    public interface AnimatorCallback {
        void call(Animator animator);
    }

    public static AnimationComposer with(Techniques techniques) {
        return new AnimationComposer(techniques);
    }

    public static class AnimationComposer {
        private final Techniques techniques;
        private long duration = 1000;
        private int repeat;
        private AnimatorCallback onEnd;

        AnimationComposer(Techniques techniques) {
            this.techniques = techniques;
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * No range check here; the library throws for counts below -1.
         */
        public AnimationComposer repeat(int times) {
            this.repeat = times;
            return this;
        }

        public AnimationComposer onEnd(AnimatorCallback callback) {
            this.onEnd = callback;
            return this;
        }

        /** Resets the view's earlier effect and starts this one. */
        public AnimatorSet playOn(View target) {
            // Resets alpha and translation only; the library also resets scale and rotation.
            target.setAlpha(1);
            target.setTranslationX(0);
            target.setTranslationY(0);
            AnimatorSet set = techniques.build(target, duration, repeat);
            if (onEnd != null) {
                final AnimatorCallback callback = onEnd;
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.call(animation);
                    }
                });
            }
            set.start();
            // The library returns a YoYoString handle instead.
            return set;
        }
    }
}

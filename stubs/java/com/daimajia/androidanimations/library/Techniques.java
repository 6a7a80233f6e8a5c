// Stand-in for daimajia AndroidViewAnimations (com.daimajia.androidanimations.library): the view effects the app plays.
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** The effects used: each builds the property animators it plays on a view. */
public enum Techniques {
    /** Comes in from the left with a bounce. */
    BounceInLeft {
        @Override
        Animator[] animators(View v) {
            float w = Math.max(v.getWidth(), v.getResources().getDisplayMetrics().widthPixels);
            return new Animator[]{
                    ObjectAnimator.ofFloat(v, "translationX", -w, 30, -10, 0),
                    ObjectAnimator.ofFloat(v, "alpha", 0, 1, 1, 1)};
        }
    },
    /** Comes in from the right with a bounce. */
    BounceInRight {
        @Override
        Animator[] animators(View v) {
            float w = Math.max(v.getWidth(), v.getResources().getDisplayMetrics().widthPixels);
            return new Animator[]{
                    ObjectAnimator.ofFloat(v, "translationX", w, -30, 10, 0),
                    ObjectAnimator.ofFloat(v, "alpha", 0, 1, 1, 1)};
        }
    },
    /** Drops in from above with a bounce. */
    BounceInDown {
        @Override
        Animator[] animators(View v) {
            float h = Math.max(v.getHeight(), v.getTop() + v.getHeight());
            return new Animator[]{
                    ObjectAnimator.ofFloat(v, "translationY", -h, 30, -10, 0),
                    ObjectAnimator.ofFloat(v, "alpha", 0, 1, 1, 1)};
        }
    },
    /** Blinks twice. */
    Flash {
        @Override
        Animator[] animators(View v) {
            return new Animator[]{ObjectAnimator.ofFloat(v, "alpha", 1, 0, 1, 0, 1)};
        }
    },
    /** Shakes left and right. */
    Shake {
        @Override
        Animator[] animators(View v) {
            return new Animator[]{
                    ObjectAnimator.ofFloat(v, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0)};
        }
    };

    abstract Animator[] animators(View v);

    AnimatorSet build(View v, long duration, int repeat) {
        Animator[] list = animators(v);
        for (Animator a : list) {
            if (a instanceof ObjectAnimator) {
                ((ObjectAnimator) a).setRepeatCount(repeat);
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        set.setDuration(duration);
        return set;
    }
}

/*
 * Makes a view bob up and down forever by animating its bottom margin. The constructor only
 * records settings. initIfNecessary builds and starts a repeating ValueAnimator over 0, 20, 0, and
 * onAnimationUpdate adds each value to the margin the view had at its first frame. Starts are
 * staggered by startDelay = unit * index, e.g. unit 100 and index 3 wait 300 ms before the first
 * cycle.
 */
package com.ixvotec.util;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JumpAnimator implements ValueAnimator.AnimatorUpdateListener {
    private View view;
    private ValueAnimator   animator;
    private int             duration;
    private int             startDelay;
    private int             amplitude;
    /**
     * -1 means the base margin is not yet captured; the first update records the real one.
     */
    private int             baseBottomMargin = -1;
    private float           interpolatorRange;

    public JumpAnimator(View view, int amplitude, int index, int unit, float valueRange) {
        this.view = view;
        this.startDelay = unit * index;
        // The amplitude argument is stored as the duration in milliseconds; the jump height of 20
        // px is set in initIfNecessary.
        this.duration = amplitude;
        this.interpolatorRange = valueRange;
    }

    /**
     * Returns early once an animator exists, so repeated calls start only one animation. teardown
     * leaves the field set, so calls after it also return early.
     */
    public void initIfNecessary() {
        if (null != animator) return;

        amplitude = 20;
        int[] values = new int[]{0, amplitude, 0};
        animator = ValueAnimator.ofInt(values);

        animator.setDuration(duration).
                setStartDelay(startDelay);
        animator.setInterpolator(new CosineInterpolator(interpolatorRange));
        animator.setRepeatCount(-1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        int value = (int) animator.getAnimatedValue();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (-1 == baseBottomMargin) {
            baseBottomMargin = params.bottomMargin;
        }
        params.bottomMargin = baseBottomMargin + value;
        view.setLayoutParams(params);
    }

    public void teardown() {
        if (null != animator) {
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    /**
     * Maps input 0..range onto a half-cosine ease from 0 to 1 and holds at 1 past range. The
     * 0-20-0 jump therefore fills the first range fraction of each cycle, and the view rests for
     * the remainder. With range 0.5, input 0.25 gives x = 1.5 and cos(1.5π) = 0, so the output is
     * 0.5, which is the peak keyframe of 20.
     */
    private class CosineInterpolator implements TimeInterpolator {
        private float range;
        public CosineInterpolator(float valueRange) {
            this.range = Math.abs(valueRange);
        }

        @Override
        public float getInterpolation(float input) {
            if (input > this.range) return 1;
            float x = 1 + input / this.range;
            return (float)(Math.cos(x * Math.PI) / 2) + 0.5f;
        }
    }
}

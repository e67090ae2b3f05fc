package com.mellelia.eng.alwayshome.base.anim;

import android.animation.Animator;

/**
 * Animator listener with empty callbacks; subclasses override only what they need.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {
    /**
     * Subclasses override any subset of these; none of them needs a super call.
     */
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

/*
 * Animator listener for the collapse of the expandable map footer; only the end event acts,
 * swapping the animated footer out for the stationary one.
 */
package com.talvario.drivewell;

import android.animation.Animator;

final class FooterAnimationListener implements Animator.AnimatorListener {
    final MapTripFragment fragment;

    FooterAnimationListener(MapTripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The swap is skipped if the fragment was removed before the animation finished; otherwise
        // the animated footer becomes INVISIBLE and the stationary one VISIBLE and on top.
        if (this.fragment.isAdded()) {
            this.fragment.footerAnimated.setVisibility(4);
            this.fragment.footerStationary.setVisibility(0);
            this.fragment.footerStationary.bringToFront();
        }
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}

package com.talvario.drivewell;

import android.animation.Animator;

/**
 * Mirror of FooterAnimationListener for showing the animated footer: as the expansion starts, the
 * animated footer replaces the stationary one and is brought to the front.
 */
final class FooterShowAnimationListener implements Animator.AnimatorListener {
    final MapTripFragment fragment;

    FooterShowAnimationListener(MapTripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // The animation may start after the fragment was removed, so its views are only touched
        // while the fragment is added.
        if (this.fragment.isAdded()) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE. The stationary footer keeps its layout
            // space while hidden.
            this.fragment.footerAnimated.setVisibility(0);
            this.fragment.footerAnimated.bringToFront();
            this.fragment.footerStationary.setVisibility(4);
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}

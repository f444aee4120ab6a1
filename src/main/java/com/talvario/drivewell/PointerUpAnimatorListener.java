/*
 * Animator callbacks for expanding the score breakdown. The breakdown is made visible and raised
 * together with the stationary header as the animation starts, so it can be seen while it moves,
 * and the pointer flips to the up arrow when the animation ends.
 */
package com.talvario.drivewell;

import android.animation.Animator;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

class PointerUpAnimatorListener implements Animator.AnimatorListener {

    final MapTripFragment owner;

    PointerUpAnimatorListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        owner.scoreBreakdownView.bringToFront();
        owner.headerStationary.bringToFront();
        owner.scoreBreakdownView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // This is skipped if the fragment was detached before the animation finished, since
        // getResources() needs an attached fragment.
        if (owner.isAdded()) {
            owner.headerPointer.setImageDrawable(owner.getResources().getDrawable(R.drawable.pointer_up));
        }
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}

/*
 * Animator callbacks for collapsing the score breakdown. When the animation starts, the breakdown
 * and the stationary header are raised above their siblings. When it ends, the breakdown is hidden
 * and the header pointer switches to the down arrow, using the grey variant outside driver mode.
 */
package com.talvario.drivewell;

import android.animation.Animator;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

class PointerDownAnimatorListener implements Animator.AnimatorListener {

    final MapTripFragment owner;

    PointerDownAnimatorListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        owner.scoreBreakdownView.bringToFront();
        owner.headerStationary.bringToFront();
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The animation may end after the fragment has been detached, when getResources() would
        // fail, so the end work is skipped in that case.
        if (owner.isAdded()) {
            owner.scoreBreakdownView.setVisibility(View.INVISIBLE);
            if (owner.driverMode) {
                owner.headerPointer.setImageDrawable(owner.getResources().getDrawable(R.drawable.pointer_down));
            } else {
                owner.headerPointer.setImageDrawable(owner.getResources().getDrawable(R.drawable.pointer_down_gray));
            }
        }
    }

    /**
     * Cancel and repeat need no handling.
     */
    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}

/*
 * Deferred task that re-evaluates the map trip fragment's score breakdown visibility, but only
 * while that fragment is still added.
 */
package com.talvario.drivewell;

final class BreakdownRunnable implements Runnable {
    final MapTripFragment fragment;


    BreakdownRunnable(MapTripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (this.fragment.isAdded()) {
            this.fragment.updateBreakdownVisibility();
        }
    }
}

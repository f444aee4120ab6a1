/*
 * Click handler for the trip list's tutorial hint: hides the hint label and shows the tutorial web
 * view that TripListFragment built from the marketing material.
 */
package com.talvario.drivewell;

import android.view.View;

final class TripListHintClickListener
implements View.OnClickListener {
    final TripListFragment fragment;

    TripListHintClickListener(TripListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.hintLabel.setVisibility(8);
        this.fragment.mainActivity.showWebView(this.fragment.tutorialView);
    }
}

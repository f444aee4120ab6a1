/*
 * Click handler that hides CompleteProfileFragment's error summary when it is tapped, as
 * ErrorSummaryClickListener does for the profile screen.
 */
package com.talvario.drivewell;

import android.view.View;

class HideOnClickListener implements View.OnClickListener {

    final CompleteProfileFragment owner;

    HideOnClickListener(CompleteProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.errorSummaryLayout.setVisibility(View.GONE);
    }
}

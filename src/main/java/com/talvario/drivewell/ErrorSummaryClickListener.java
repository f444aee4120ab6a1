/*
 * Click handler that dismisses the profile screen's error summary by hiding it completely. The
 * fragment attaches this handler to that same layout.
 */
package com.talvario.drivewell;

import android.view.View;

class ErrorSummaryClickListener implements View.OnClickListener {

    final ProfileFragment owner;

    ErrorSummaryClickListener(ProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.errorSummaryLayout.setVisibility(View.GONE);
    }
}

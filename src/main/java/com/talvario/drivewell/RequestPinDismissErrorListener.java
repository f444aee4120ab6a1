/*
 * Click handler for the request-PIN screen's error box: a tap hides it by setting the fragment's
 * error layout to GONE.
 */
package com.talvario.drivewell;

import android.view.View;

final class RequestPinDismissErrorListener implements View.OnClickListener {

    final RequestPinFragment fragment;

    RequestPinDismissErrorListener(final RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.errorSummaryLayout.setVisibility(View.GONE);
    }
}

/*
 * Click handler for the error box on the PIN entry screen: a tap hides that box by setting the
 * fragment's error layout to GONE.
 */
package com.talvario.drivewell;

import android.view.View;

final class AuthPinDismissErrorListener implements View.OnClickListener {

    final AuthPinFragment fragment;

    AuthPinDismissErrorListener(final AuthPinFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View view) {
        fragment.errorSummaryLayout.setVisibility(View.GONE);
    }

}

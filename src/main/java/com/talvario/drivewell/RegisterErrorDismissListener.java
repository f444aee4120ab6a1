/*
 * Tapping the register screen's error summary hides it. Editing either field hides it as well.
 */
package com.talvario.drivewell;

import android.view.View;

final class RegisterErrorDismissListener implements View.OnClickListener {
    final RegisterFragment fragment;

    RegisterErrorDismissListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.errorSummaryLayout.setVisibility(View.GONE);
    }
}

/*
 * Click handler whose onClick does nothing, so a click on the view it is set on has no action of
 * its own.
 */
package com.talvario.drivewell;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    final ContactUsByEmailFragment fragment;

    NoOpClickListener(ContactUsByEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // deliberately do nothing.
    }
}

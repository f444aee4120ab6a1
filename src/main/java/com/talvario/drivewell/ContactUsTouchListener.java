/*
 * On any touch of the view it is set on, asks the contact form fragment to re-check its inputs
 * with the flag set to true.
 */
package com.talvario.drivewell;

import android.view.MotionEvent;
import android.view.View;

final class ContactUsTouchListener implements View.OnTouchListener {
    final ContactUsByEmailFragment fragment;

    ContactUsTouchListener(ContactUsByEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.updateAnalyticsButtonsAndValidate(true);
        // Returns false so the touch still reaches the view's own handling, such as focus and text
        // entry.
        return false;
    }
}

/*
 * Reacts to the soft keyboard's action on a contact form field: only the Done action makes the
 * fragment re-check its inputs, with the flag false where the touch listener passes true.
 */
package com.talvario.drivewell;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talvario.drivewell.service.CLog;

final class ContactUsEditorActionListener implements TextView.OnEditorActionListener {
    final ContactUsByEmailFragment fragment;

        ContactUsEditorActionListener(ContactUsByEmailFragment fragment) {
            this.fragment = fragment;
        }


    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        CLog.e("ContactUsByEmailFragment", "test");
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.updateAnalyticsButtonsAndValidate(false);
        }
        // Returning false leaves the action unconsumed, so the TextView's own handling of it still
        // runs.
        return false;

    }
}

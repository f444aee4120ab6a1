/*
 * Key listener for the contact-by-email screen that logs each key event at error level under the
 * fragment's tag and returns false, so the view still handles the key normally.
 */
package com.talvario.drivewell;

import android.view.KeyEvent;
import android.view.View;

import com.talvario.drivewell.service.CLog;

final class ContactUsByEmailKeyListener implements View.OnKeyListener {
    final ContactUsByEmailFragment fragment;

    ContactUsByEmailKeyListener(ContactUsByEmailFragment contactusbyemailfragment) {
        fragment = contactusbyemailfragment;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyevent) {
        CLog.e("ContactUsByEmailFragment", "test");
        return false;
    }
}

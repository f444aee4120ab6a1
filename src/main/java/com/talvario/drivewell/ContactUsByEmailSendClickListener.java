/*
 * Send button handler for the contact-by-email screen: each click runs the fragment's send
 * handling, then calls setSending(false) once that call has returned.
 */
package com.talvario.drivewell;

import android.view.View;

final class ContactUsByEmailSendClickListener implements android.view.View.OnClickListener {
    final ContactUsByEmailFragment fragment;

    ContactUsByEmailSendClickListener(ContactUsByEmailFragment contactusbyemailfragment) {
        fragment = contactusbyemailfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.handleSendClick();
        fragment.setSending(false);
    }
}

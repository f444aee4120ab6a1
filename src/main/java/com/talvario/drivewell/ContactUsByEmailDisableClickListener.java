/*
 * Handles a view click on the contact-by-email screen the same way as the dialog handler: every
 * click pops the main activity's fragment back stack with false.
 */
package com.talvario.drivewell;

import android.view.View;

final class ContactUsByEmailDisableClickListener implements android.view.View.OnClickListener {
    final ContactUsByEmailFragment fragment;

    ContactUsByEmailDisableClickListener(ContactUsByEmailFragment contactusbyemailfragment) {
        fragment = contactusbyemailfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.mainActivity.popFragmentBackStack(false);
    }
}

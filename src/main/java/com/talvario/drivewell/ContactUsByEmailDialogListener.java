/*
 * Handles a dialog button press on the contact-by-email screen: any button pops the main
 * activity's fragment back stack, passing false, and the button index is ignored.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

final class ContactUsByEmailDialogListener implements android.content.DialogInterface.OnClickListener {
    final ContactUsByEmailFragment fragment;

    ContactUsByEmailDialogListener(ContactUsByEmailFragment contactusbyemailfragment) {
        fragment = contactusbyemailfragment;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        fragment.mainActivity.popFragmentBackStack(false);
    }
}

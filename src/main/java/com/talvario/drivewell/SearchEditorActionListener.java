/*
 * Handles the keyboard action on the contacts search box, so Enter or Done invites the obvious
 * target.
 */
package com.talvario.drivewell;

import android.view.KeyEvent;
import android.widget.TextView;

import com.talvario.drivewell.model.types.SimpleContact;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final InviteFriendsFromContactsFragment fragment;

    SearchEditorActionListener(InviteFriendsFromContactsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 66 is KeyEvent.KEYCODE_ENTER and 6 is EditorInfo.IME_ACTION_DONE.
        if ((event != null && event.getKeyCode() == 66) || actionId == 6) {
            // A visible pseudo result takes priority. Otherwise a contact is invited directly only
            // when the filtered list holds exactly one entry.
            if (this.fragment.pseudoResultLayout.getVisibility() == 0) {
                this.fragment.pseudoResultLayout.callOnClick();
            } else if (this.fragment.contactList.getCount() == 1) {
                this.fragment.inviteContact((SimpleContact) this.fragment.contactList.getItemAtPosition(0));
            }
        }
        // Returning false leaves the action unconsumed, so default editor handling still runs.
        return false;
    }
}

/*
 * Records which address the user picked in the single-choice list built by
 * InviteFriendsFromContactsFragment.inviteContact, writing it into the fragment's selectedEmail or
 * selectedPhone for InviteConfirmListener to read.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContact;

final class EmailPhoneChoiceListener implements DialogInterface.OnClickListener {
    final SimpleContact contact;
    final InviteFriendsFromContactsFragment owner;

    EmailPhoneChoiceListener(InviteFriendsFromContactsFragment fragment, SimpleContact simpleContact) {
        this.owner = fragment;
        this.contact = simpleContact;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Choice list holds all emails first, then all phone numbers
        this.owner.selectedEmail = null;
        // Both fields are cleared first, so only one of them is set after each choice.
        this.owner.selectedPhone = null;
        // Indices below the email count map to emails, and the rest map to phones offset by that
        // count; for example, 2 emails and index 3 gives phones[1].
        if (which < this.contact.emails.size()) {
            this.owner.selectedEmail = (String) this.contact.emails.get(which);
        } else {
            this.owner.selectedPhone = (PhoneNumber) this.contact.phones.get(which - this.contact.emails.size());
        }
    }
}

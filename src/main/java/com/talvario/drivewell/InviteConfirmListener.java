/*
 * Positive-button handler for the invite dialog built in
 * InviteFriendsFromContactsFragment.inviteContact. It turns the address chosen there into an
 * InviteFriendRequest, logs whether email or phone was used, and hands the request to the friends
 * manager together with the contact.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.SimpleContact;

final class InviteConfirmListener implements DialogInterface.OnClickListener {
    final SimpleContact contact;
    final InviteFriendsFromContactsFragment owner;

    InviteConfirmListener(InviteFriendsFromContactsFragment fragment, SimpleContact simpleContact) {
        this.owner = fragment;
        this.contact = simpleContact;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InviteFriendRequest req = null;
        // Email is checked first and wins if both fields were ever set. If neither is set, no
        // request is built, but the dialog still closes below.
        if (this.owner.selectedEmail != null) {
            this.owner.trackButtonPress(this.owner.getString(R.string.analytics_action_invite_contact_email));
            req = InviteFriendRequest.getInviteByEmail(this.contact.displayName, this.owner.selectedEmail);
        } else if (this.owner.selectedPhone != null) {
            this.owner.trackButtonPress(this.owner.getString(R.string.analytics_action_invite_contact_phone));
            // For a phone, only the number field of the PhoneNumber is sent, along with the
            // contact's display name.
            req = InviteFriendRequest.getInviteByPhone(this.contact.displayName, this.owner.selectedPhone.number);
        }
        if (req != null) {
            this.owner.appComponent.getFriendsManager().inviteFriend(req, this.contact, null);
        }
        dialog.dismiss();
    }
}

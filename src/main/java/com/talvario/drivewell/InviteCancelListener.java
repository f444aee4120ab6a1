/*
 * Negative-button handler for the invite dialog built in
 * InviteFriendsFromContactsFragment.inviteContact. It logs the cancel for analytics and dismisses
 * the dialog without sending anything or clearing the selected address.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

import be.fleetanddrivercare.drivingapp.R;

final class InviteCancelListener implements DialogInterface.OnClickListener {
    final InviteFriendsFromContactsFragment fragment;

    InviteCancelListener(InviteFriendsFromContactsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_invite_contact_cancel));
        dialog.dismiss();
    }
}

/*
 * Handles the tap on the invite-by-email option of InviteFriendsFragment. It logs the press for
 * analytics, then opens a ContactDialog of type EmailDialog with the email invite title and text,
 * shown through the activity's support fragment manager under the tag "InviteFriendsFragment".
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.widgets.ContactDialog;

final class EmailInviteClickListener implements View.OnClickListener {
    final InviteFriendsFragment fragment;

    EmailInviteClickListener(InviteFriendsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_invite_friends_by_email));
        android.support.v4.app.FragmentManager transaction = this.fragment.mainActivity.getSupportFragmentManager();
        ContactDialog.newInstance(this.fragment, this.fragment.getString(R.string.contactsSendEmailInviteDialogTitle), this.fragment.getString(R.string.contactsSendEmailInviteDialogText), ContactDialog.DialogType.EmailDialog, this.fragment.mainActivity).show(transaction, "InviteFriendsFragment");
    }
}

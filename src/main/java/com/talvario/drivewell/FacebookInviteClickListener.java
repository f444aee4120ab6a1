/*
 * Handles the tap on the FacebookDialog invite option of InviteFriendsFragment. It logs the press
 * for analytics and opens a ContactDialog of type FacebookDialog with its own title and text,
 * using the activity's support fragment manager and the tag "InviteFriendsFragment".
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.widgets.ContactDialog;

final class FacebookInviteClickListener implements View.OnClickListener {
    final InviteFriendsFragment fragment;

    FacebookInviteClickListener(InviteFriendsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_facebook));
        android.support.v4.app.FragmentManager transaction = this.fragment.mainActivity.getSupportFragmentManager();
        ContactDialog.newInstance(this.fragment, this.fragment.getString(R.string.contactsFacebookDialogTitle), this.fragment.getString(R.string.contactsFacebookInviteDialogText), ContactDialog.DialogType.FacebookDialog, this.fragment.mainActivity).show(transaction, "InviteFriendsFragment");
    }
}

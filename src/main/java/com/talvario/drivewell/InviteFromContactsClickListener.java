/*
 * Handles the tap on the invite-from-contacts option of InviteFriendsFragment. After logging the
 * press, it opens InviteFriendsFromContactsFragment directly when READ_CONTACTS is already
 * granted. Otherwise it has the fragment request that permission with request code 201 instead of
 * navigating.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class InviteFromContactsClickListener implements View.OnClickListener {
    final InviteFriendsFragment fragment;

    InviteFromContactsClickListener(InviteFriendsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_invite_friends_by_contact));
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this.fragment.mainActivity, "android.permission.READ_CONTACTS") != 0) {
            this.fragment.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 201);
        } else {
            this.fragment.mainActivity.showFragment("InviteFriendsFromContactsFragment");
        }
    }
}

/*
 * Handles the accepting button of a friend-request dialog. It accepts the request's invite through
 * the friends manager, logs an analytics press with value 1 via the parent's fragment, and then
 * dismisses the dialog.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.FriendRequest;

final class AcceptFriendRequestListener implements DialogInterface.OnClickListener {
    final DashboardEventHandler parent;
    final FriendRequest request;

    AcceptFriendRequestListener(DashboardEventHandler parent, FriendRequest request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.fragment.appComponent.getFriendsManager().acceptFriendInvite(this.request.inviteId, null);
        // Value 1 marks acceptance. The decline listener logs -1 under the same action string.
        parent.fragment.trackButtonPressWithValue(
                parent.fragment.getString(R.string.analytics_action_dashboard_friend_request),
                1
        );
        dialog.dismiss();
    }
}

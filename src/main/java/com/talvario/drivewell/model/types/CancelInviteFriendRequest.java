/*
 * Builds a cancel request whose invites list starts empty and, through the constructor, always
 * holds exactly one CancelledInvitation for the given invite id.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * POST Request to cancel an invitation to a friend
 */
public class CancelInviteFriendRequest {
    List<CancelledInvitation> invites = new ArrayList<CancelledInvitation>();

    @Override
    public String toString() {
        return "CancelFriendInviteRequest [invites=" + invites + "]";
    }

    public CancelInviteFriendRequest(int inviteId) {
        this.invites.add(new CancelledInvitation(this, inviteId));
    }

}

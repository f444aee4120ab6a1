/*
 * Holds one invitation id to cancel, linked back to the CancelInviteFriendRequest that owns it,
 * with a toString that prints only the id.
 */
package com.talvario.drivewell.model.types;

/**
 * Equivalent to an entry in {@link CancelInviteFriendRequest#invites}
 */
public class CancelledInvitation {
    /**
     * Kept only as a back reference; it is not used by toString, so logging does not recurse.
     */
    final transient CancelInviteFriendRequest outer;
    /**
     * The id of the pending invitation to cancel, copied as given with no range check.
     */
    int inviteId;

    /**
     * The request is only stored here; this constructor does not add the entry to the request's
     * invites.
     */
    public CancelledInvitation(CancelInviteFriendRequest request, int inviteId) {
        outer = request;
        this.inviteId = inviteId;
    }

    @Override
    public String toString() {
        return "CancelledInvitation [inviteId=" + inviteId + "]";
    }
}

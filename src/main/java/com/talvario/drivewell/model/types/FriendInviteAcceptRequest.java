/*
 * Request that accepts one invitation, chosen by id or by secret. Each constructor puts exactly
 * one FriendInvitation into the pre-built list.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class FriendInviteAcceptRequest {
	List<FriendInvitation> invites = new ArrayList<FriendInvitation>();

	@Override
	public String toString() {
		return "AcceptFriendInviteRequest [invites=" + invites + "]";
	}
	
	public FriendInviteAcceptRequest(int inviteId) {
		invites.add(new FriendInvitation(inviteId));
	}
	
	public FriendInviteAcceptRequest(String inviteSecret) {
		invites.add(new FriendInvitation(inviteSecret));
	}

}

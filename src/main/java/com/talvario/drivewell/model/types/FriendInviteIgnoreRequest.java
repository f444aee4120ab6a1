/*
 * Request that ignores one invitation by id. The constructor adds exactly one entry to the list,
 * which the field initializer has already created.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class FriendInviteIgnoreRequest {
	List<FriendInvitation> invites = new ArrayList<FriendInvitation>();

	@Override
	public String toString() {
		return "FriendInviteIgnoreRequest [invites=" + invites + "]";
	}
	
	public FriendInviteIgnoreRequest(int inviteId) {
		invites.add(new FriendInvitation(inviteId));
	}

}

/*
 * Identifies one invite either by numeric id or by secret. Each constructor sets one of them and
 * leaves the other null, which the boxed Integer allows.
 */
package com.talvario.drivewell.model.types;

public class FriendInvitation {
	Integer inviteId;
	String inviteSecret;
	
	public FriendInvitation(int inviteId) {
		this.inviteId = inviteId;
		this.inviteSecret = null;
	}
	public FriendInvitation(String inviteSecret) {
		this.inviteId = null;
		this.inviteSecret = inviteSecret;
	}
	@Override
	public String toString() {
		return "FriendInvitation [inviteId=" + inviteId + ", inviteSecret="
				+ inviteSecret + "]";
	}
	
	
}

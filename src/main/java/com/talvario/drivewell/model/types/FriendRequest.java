/*
 * Holds a received friend request: the sender's email and name, the invite date and the invite id.
 * It exposes these through the FriendRequestModel accessors, so callers can read it without
 * knowing these field names.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class FriendRequest extends FriendRequestModel  {
	public String fromEmail;
	public String fromName;
	public Date inviteDate;
	public int inviteId;

	public FriendRequest(String fromEmail, String fromName, Date inviteDate, int inviteId) {
		this.fromEmail = fromEmail;
		this.fromName = fromName;
		this.inviteDate = inviteDate;
		this.inviteId = inviteId;
	}
	
	@Override
	public String toString() {
		return "FriendRequest [fromEmail=" + fromEmail + ", fromName="
				+ fromName + ", inviteDate=" + inviteDate + ", inviteId="
				+ inviteId + "]";
	}

	/**
	 * Each accessor returns one field unchanged: getName maps to fromName, getEmail to fromEmail,
	 * getDate to inviteDate and getInviteId to inviteId.
	 */
	@Override
	public String getName() {
		return fromName;
	}

	@Override
	public String getEmail() {
		return fromEmail;
	}

	@Override
	public Date getDate() {
		return inviteDate;
	}

	@Override
	public int getInviteId() {
		return inviteId;
	}


}

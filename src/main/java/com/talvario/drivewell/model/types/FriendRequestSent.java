/*
 * Holds a friend request the user has sent, naming the recipient by name, email, mobile or
 * Facebook id. There is no constructor, so unset fields stay null, 0 or false until assigned.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class FriendRequestSent {
	public String toName;
	public String toEmail;
	public String toMobile;
	public String toFacebookId;
	public Date inviteDate;
	public int inviteId;
	public boolean isRegistered;


	@Override
	public String toString() {
		return "FriendRequestSent{" +
				"toName='" + toName + '\'' +
				", toEmail='" + toEmail + '\'' +
				", toMobile='" + toMobile + '\'' +
				", toFacebookId='" + toFacebookId + '\'' +
				", inviteDate=" + inviteDate +
				", inviteId=" + inviteId +
				", isRegistered=" + isRegistered +
				'}';
	}
}

package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of an invite_friends request: one invitee, reached by email or by mobile number.
 */
public class InviteFriendRequest {

	static class Invitee {
		final String name;
		final String email;
		final String mobile;

		Invitee(String name, String email, String mobile) {
			this.name = name;
			this.email = email;
			this.mobile = mobile;
		}

		@Override
		public String toString() {
			return "Invitee [name=" + name + ", email=" + email + ", mobile=" + mobile + "]";
		}
	}

	final List<Invitee> to = new ArrayList<Invitee>();

	private InviteFriendRequest(String name, String email, String mobile) {
		to.add(new Invitee(name, email, mobile));
	}

	public static InviteFriendRequest getInviteByEmail(String name, String email) {
		return new InviteFriendRequest(name, email, null);
	}

	public static InviteFriendRequest getInviteByPhone(String name, String mobile) {
		return new InviteFriendRequest(name, null, mobile);
	}

	/**
	 * @return the invitee's mobile number, or null for an invite by email
	 */
	public String getMobile() {
		return to.get(0).mobile;
	}

	@Override
	public String toString() {
		return "InviteFriendRequest [to=" + to + "]";
	}
}

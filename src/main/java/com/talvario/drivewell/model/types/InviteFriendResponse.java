/*
 * Result of inviting one contact: the contact, whether the invite succeeded, and whether it went
 * by phone.
 */
package com.talvario.drivewell.model.types;

public class InviteFriendResponse {
	public boolean success;
	public SimpleContact contact;
	public boolean isPhoneInvite;

	public InviteFriendResponse(SimpleContact contact, boolean success, boolean isPhoneInvite) {
		this.success = success;
		this.contact = contact;
		this.isPhoneInvite = isPhoneInvite;
	}
}

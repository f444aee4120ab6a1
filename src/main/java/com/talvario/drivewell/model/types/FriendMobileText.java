/*
 * Pairs a mobile number with the message text meant for it, and prints both in toString.
 */
package com.talvario.drivewell.model.types;

public class FriendMobileText {
	public String mobile;
	public String text;

	public FriendMobileText(String mobile, String text) {
		this.mobile = mobile;
		this.text = text;
	}

	@Override
	public String toString() {
		return "FriendMobileText [mobile=" + mobile + ", text="
				+ text + "]";
	}

}

/*
 * Builds a request whose list holds one invitee flagged for Facebook.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class FriendFacebookTextRequest {
	public FriendFacebookTextRequest() {
		// The list already exists here, because field initializers run before the constructor body
		// even though the field is declared below it.
		to.add(new Invitee());
	}
	
	static class Invitee {
		final boolean facebook = true;
	}
	final List<Invitee> to = new ArrayList<Invitee>();

}

package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The request data that we'll send to the app server
 * in order to claim an earned {@link Badge}
 */
public class ClaimBadgesRequest {
	
	/**
	 * Holds badge identifier strings, not Badge objects, and is stored as passed in.
	 */
	final List<String> badges;
	
	public ClaimBadgesRequest(List<String> badges) {
		this.badges = badges;
	}

}

package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Communicates the set of friend requests that have been sent from our user
 * to other drivewellers.
 *
 */
public class FriendRequestsSentResponse extends AppServerResponse {
	/**
	 * Starts empty rather than null.
	 */
	public List<FriendRequestSent> requestsSent = new ArrayList<FriendRequestSent>();

	@Override
	public String toString() {
		return "FriendRequestsSentResponse [requestsSent=" + requestsSent
				+ "]";
	}
}

/*
 * Reply carrying received friend requests. The list starts empty rather than null, so callers can
 * iterate it unless it is replaced.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestsResponse extends AppServerResponse {
	public List<FriendRequest> requestsReceived = new ArrayList<FriendRequest>();

	@Override
	public String toString() {
		return "FriendRequestsResponse [requestsReceived=" + requestsReceived
				+ "]";
	}
}

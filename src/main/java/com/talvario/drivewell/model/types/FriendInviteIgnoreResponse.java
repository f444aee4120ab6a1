/*
 * Reply to ignoring an invite, reusing the received-requests list of its parent.
 */
package com.talvario.drivewell.model.types;

public class FriendInviteIgnoreResponse extends FriendRequestsResponse {
	
}

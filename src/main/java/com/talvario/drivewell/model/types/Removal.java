/*
 * Holds one friend id to remove, plus a transient link to its owning RemoveFriendRequest that Gson
 * skips by default.
 */
package com.talvario.drivewell.model.types;

class Removal 
{
	final transient RemoveFriendRequest request;
	int friendId;
	
	public Removal(RemoveFriendRequest request, int friendId) {
		this.request = request;
		this.friendId = friendId;
	}
	
	@Override
	public String toString() {
		return "Removal [friendId=" + friendId + "]";
	}
}

/*
 * Wraps a list of friend removals. The int constructor builds a one-item list whose entry links
 * back to this request. The list constructor stores the caller's list itself, not a copy.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class RemoveFriendRequest 
{
	List<Removal> friends;

	public RemoveFriendRequest(List<Removal> values) {
		friends = values;
	}
	public RemoveFriendRequest(int friendId) {
		friends = new ArrayList<Removal>();
		friends.add(new Removal(this, friendId));
	}
	
	@Override
	public String toString() {
		return "RemoveFriendRequest [friends=" + friends + "]";
	}
}

/*
 * Holds a count of friend requests, set once at construction.
 */
package com.talvario.drivewell.model.types;

public class FriendRequestCount {
	public final int count;


	public FriendRequestCount(int count) {
		this.count = count;
	}
}

package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * Common accessors for the data that describes a friend request.
 */
public abstract class FriendRequestModel {

	/**
	 * Subclasses supply these; the fields behind them may be null.
	 */
	public abstract String getName();
	public abstract String getEmail();
	public abstract Date getDate();
	public abstract int getInviteId();

}

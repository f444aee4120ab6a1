package com.talvario.drivewell.model.types;

/**
 * The response from a call to cancel a pending friend invitation
 *
 */
public class CancelInviteFriendResponse extends FriendRequestsSentResponse {
}

package com.talvario.drivewell.model.types;

import java.util.List;

/** Result of inviting friends: the sent requests plus the texts
 * to deliver by SMS and by Facebook.
 */
public class InviteFriendsResponse extends FriendRequestsSentResponse {
	/**
	 * Both lists are null unless set after construction.
	 */
	public List<FriendMobileText> mobileTexts;
	public List<FriendFacebookText> facebookTexts;
}

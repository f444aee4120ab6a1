package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Captures InviteFriendsResponse as a Gson TypeToken; InviteFriendTask uses it as its response
 * type.
 */
final class InviteFriendsResponseToken extends TypeToken<InviteFriendsResponse>
{
}

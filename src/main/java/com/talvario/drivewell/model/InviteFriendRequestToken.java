/*
 * Captures InviteFriendRequest as a Gson TypeToken; InviteFriendTask uses it as its request body
 * type.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.google.gson.reflect.TypeToken;

final class InviteFriendRequestToken extends TypeToken<InviteFriendRequest>
{
}

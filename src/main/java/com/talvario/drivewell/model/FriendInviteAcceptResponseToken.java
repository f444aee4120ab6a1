/*
 * Captures FriendInviteAcceptResponse as a Gson TypeToken type. Each instance also keeps the
 * FriendManager passed to its constructor.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendInviteAcceptResponse;
import com.google.gson.reflect.TypeToken;

final class FriendInviteAcceptResponseToken extends TypeToken<FriendInviteAcceptResponse>
{
    final FriendManager friendManager;
    
    FriendInviteAcceptResponseToken(final FriendManager a_friendManager) {
        super();
        this.friendManager = a_friendManager;
    }
}

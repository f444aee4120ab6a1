/*
 * Captures FriendInviteAcceptRequest as a Gson TypeToken type. Each instance also keeps the
 * FriendManager passed to its constructor.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendInviteAcceptRequest;
import com.google.gson.reflect.TypeToken;

final class FriendInviteAcceptRequestToken extends TypeToken<FriendInviteAcceptRequest>
{
    final FriendManager friendManager;
    
    FriendInviteAcceptRequestToken(final FriendManager a_friendManager) {
        super();
        this.friendManager = a_friendManager;
    }
}

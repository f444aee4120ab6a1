/*
 * Captures FriendInviteIgnoreRequest as a Gson TypeToken. PostIgnoreFriendInviteTask uses its
 * getType() as the request body type and passes in its FriendManager.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendInviteIgnoreRequest;
import com.google.gson.reflect.TypeToken;

final class FriendInviteIgnoreRequestToken extends TypeToken<FriendInviteIgnoreRequest>
{
    final FriendManager friendManager;
    
    FriendInviteIgnoreRequestToken(final FriendManager a_friendManager) {
        super();
        this.friendManager = a_friendManager;
    }
}

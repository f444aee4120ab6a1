/*
 * Captures FriendInviteIgnoreResponse as a Gson TypeToken. PostIgnoreFriendInviteTask uses its
 * getType() as the response type and passes in its FriendManager.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendInviteIgnoreResponse;
import com.google.gson.reflect.TypeToken;

final class FriendInviteIgnoreResponseToken extends TypeToken<FriendInviteIgnoreResponse>
{
    final FriendManager friendManager;
    
    FriendInviteIgnoreResponseToken(final FriendManager a_friendManager) {
        super();
        this.friendManager = a_friendManager;
    }
}

/*
 * Gson type token for UnreadSocialMessagesResponse; GetUnreadMessagesTask passes its getType() as
 * the expected response type.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UnreadSocialMessagesResponse;
import com.google.gson.reflect.TypeToken;

final class UnreadMessagesTypeToken extends TypeToken<UnreadSocialMessagesResponse> {
    final SocialMessagesManager manager;

    UnreadMessagesTypeToken(SocialMessagesManager manager) {
        this.manager = manager;
    }
}

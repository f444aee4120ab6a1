/*
 * Fetches unread social messages with a GET request that carries the last stored message sequence.
 * Before the request it adds that sequence as a parameter; on a successful response it saves the
 * new sequence, stores the messages through SocialMessagesManager and dumps the table.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.UnreadSocialMessagesResponse;

final class GetUnreadMessagesTask extends AppServerAsyncTask {
    final SocialMessagesManager manager;

    @Override
    protected final void onResponse(AppServerResponse response) {
        this.handleResponse((UnreadSocialMessagesResponse)response);
    }

    public GetUnreadMessagesTask(SocialMessagesManager manager, Callback callback, ModelHost environment) {
        super(HttpMethod.GET, "/mobile/v3/get_unread_messages", null, null, (new UnreadMessagesTypeToken(manager)).getType(), callback, "GetUnreadSocialMessagesTask", environment);
        this.manager = manager;
    }

    @Override
    protected final void onBeforeRequest() {
        this.addParameter("message_sequence", this.getPrefInt("com.talvario.drivewell.SOCIAL_MESSAGES_SEQUENCE") + "");
    }

    private void handleResponse(UnreadSocialMessagesResponse response) {
        if(response.isSuccess) {
            this.putPrefInt("com.talvario.drivewell.SOCIAL_MESSAGES_SEQUENCE", response.messageSequence);
            // Friend id 0 is passed, so the returned list is ignored here; every message is still
            // inserted.
            this.manager.storeUnreadMessages(0, response);
            this.manager.dumpMessages("GetUnreadSocialMessagesTask");
        }

    }
}

/*
 * Response carrying a message sequence number and unread social messages.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class UnreadSocialMessagesResponse extends AppServerResponse {
    public int messageSequence;
    /**
     * SocialMessage marks localMsgId and wasSent transient, so Gson and Java serialization skip
     * them, and messages rebuilt that way hold 0 and false there.
     */
    public List<SocialMessage> messages;

    public UnreadSocialMessagesResponse(int sequence, List<SocialMessage> messages) {
        this.messageSequence = sequence;
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "UnreadSocialMessagesResponse [messageSequence=" + messageSequence +
                ", messages=" + messages +
                "]";
    }
}

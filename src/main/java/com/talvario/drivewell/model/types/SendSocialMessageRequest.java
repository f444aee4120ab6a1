/*
 * Pairs a friend id with the message type to send to that friend; both fields are public and
 * mutable, and toString prints both.
 */
package com.talvario.drivewell.model.types;

public class SendSocialMessageRequest {
    public int friendId;
    public SocialMessageType messageType;
    public SendSocialMessageRequest(int friendId, SocialMessageType messageType) {
        this.friendId = friendId;
        this.messageType = messageType;
    }
    @Override
    public String toString() {
        return "SendSocialMessageRequest [friendId=" + friendId + ", messageType=" + messageType + "]";
    }

}

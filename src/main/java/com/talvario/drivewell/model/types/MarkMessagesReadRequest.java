/*
 * Carries a friend id and a message sequence number as public mutable fields for a
 * mark-messages-read request; toString prints both in a bracketed form.
 */
package com.talvario.drivewell.model.types;

public class MarkMessagesReadRequest {
    public int friendId;
    public int messageSequence;

    public MarkMessagesReadRequest(int friendId, int messageSequence) {
        this.friendId = friendId;
        this.messageSequence = messageSequence;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarkMessagesReadRequest [");
        sb.append("friendId=").append(friendId);
        sb.append(", messageSequence=").append(messageSequence);
        sb.append(']');
        return sb.toString();
    }
}

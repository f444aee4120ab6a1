package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * A social message sent to or received from a friend.
 */
public class SocialMessage {
    /**
     * Transient, so serialization leaves out localMsgId and wasSent; they hold meaning only on
     * this device.
     */
    public transient int localMsgId;
    public int friendId;
    public transient boolean wasSent;
    public Date messageDate;
    public SocialMessageType messageType;
    /**
     * localMsgId stays 0 with this constructor. Note that the argument order differs from the
     * other constructor.
     */
    public SocialMessage(int friendId, Date messageDate, boolean wasSent, SocialMessageType type) {
        this.friendId = friendId;
        this.messageDate = messageDate;
        this.messageType = type;
        this.wasSent = wasSent;
    }

    /**
     * @param msgId - a locally-relevant key for the message, distinct from 'friendId'
     * @param friendId the id of the friend
     * @param wasSent true if we Sent to friendId, false if we were Received from friendId.
     * @param messageDate the date&time of the message sent/received
     * @param messageType an enumeration for a selection of messages
     */
    public SocialMessage(int msgId, int friendId, boolean wasSent, Date messageDate, SocialMessageType messageType) {
        this.localMsgId = msgId;
        this.friendId = friendId;
        this.wasSent = wasSent;
        this.messageDate = messageDate;
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "SocialMessage [localMsgId=" + localMsgId + ", friendId=" + friendId + ", wasSent=" + wasSent +
                ", messageDate=" + messageDate + ", messageType=" + messageType + "]";
    }
}

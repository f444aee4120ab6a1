/*
 * Holds an unread social message count, fixed at construction.
 */
package com.talvario.drivewell.model.types;

public class UnreadSocialMessagesCount {
    public final int count;
    public UnreadSocialMessagesCount(int count) {
        this.count = count;
    }
}

/*
 * Wraps a list of social messages; the list constructor keeps the caller's list itself, and the
 * single-message constructor builds a new one-element ArrayList.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class SocialMessages {
    public final List<SocialMessage> messages;

    public SocialMessages(List<SocialMessage> messages) {
        this.messages = messages;
    }
    public SocialMessages(SocialMessage message) {
        this.messages = new ArrayList<>();
        this.messages.add(message);
    }

    @Override
    public String toString() {
        return "SocialMessages{" +
                "messages=" + messages +
                '}';
    }
}

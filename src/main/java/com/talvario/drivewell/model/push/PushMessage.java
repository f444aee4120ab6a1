/*
 * Holds one push's destination view, text, friend id and notification id, plus the fixed ids that
 * typed pushes use.
 */
package com.talvario.drivewell.model.push;

public final class PushMessage {
    public String targetView;
    public String customText;
    public int targetFriendId;
    public int noteId;

    /**
     * Position matters: the push service maps four collapse keys to indexes 0 to 3 and
     * achievements to 4.
     */
    public static final int[] noteIds = {
        45012, 45013, 45014, 45015, 45016
    };

    @Override
    public final String toString() {
        return "PushMessage [targetView=" + this.targetView + ", customText=" + this.customText + ", targetFriendId=" + this.targetFriendId + ", noteId=" + this.noteId + "]";
    }
	
    public PushMessage (String targetView, String customText, int targetFriendId, int noteId) {
        this.targetView = targetView;
        this.customText = customText;
        this.targetFriendId = targetFriendId;
        this.noteId = noteId;
    }
}

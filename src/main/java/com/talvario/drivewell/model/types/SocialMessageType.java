/*
 * Converts social message types to integer codes and back: getSocialMessageType decodes 0 and 1,
 * and getSocialMessageCode encodes.
 */
package com.talvario.drivewell.model.types;

public enum SocialMessageType {CHEER, TAUNT;
    /** unknown codes fall back to CHEER */
    public static SocialMessageType getSocialMessageType(int socialMessageType) {
        SocialMessageType ret;
        switch (socialMessageType) {
            case 0 : ret = CHEER; break;
            case 1 : ret = TAUNT; break;
            default : ret = CHEER; break;
        }
        return ret;
    }
    /**
     * Gives 1 for TAUNT and 0 for CHEER, so code 1 survives a round trip while an unknown code
     * such as 7 returns as 0; a null argument throws NullPointerException in the switch.
     */
    public static int getSocialMessageCode(SocialMessageType socialMessageType) {
        int ret = 0;
        switch (socialMessageType) {
            case CHEER : ret = 0; break;
            case TAUNT : ret = 1; break;
        }
        return ret;
    }
}

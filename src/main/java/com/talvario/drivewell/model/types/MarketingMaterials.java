/*
 * Server response that maps string keys to MarketingMaterial entries, tagged with a sequence
 * number. The public constants are the keys callers use to look up entries in that map, grouped by
 * feature: popups, sharing, contact and quote details, invitations, FAQ, registration ID prompts,
 * tips and score-calculation text. Each constant's value equals its own name, so the strings must
 * match the keys the server sends exactly.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.model.util.StringUtils2;

import java.util.Map;

public class MarketingMaterials extends AppServerResponse {
    /**
     * Keys for vehicle makes and for the Wi-Fi upload, device deauthorization and dash intro
     * popups; the title and description of each popup are separate entries.
     */
    public static final String VEHICLE_MAKE_LIST            = "VEHICLE_MAKE_LIST";
    public static final String UPLOAD_WIFI_ONLY_POPUP_TITLE = "UPLOAD_WIFI_ONLY_POPUP_TITLE";
    public static final String UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION = "UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION";
    public static final String DEAUTHORIZE_DEVICE_POPUP_TITLE = "DEAUTHORIZE_DEVICE_POPUP_TITLE";
    public static final String DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION = "DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION";
    public static final String DASH_INTRO_POPUP = "DASH_INTRO_POPUP";

    /**
     * Sharing keys come in text and title pairs for each shared item (score, map, leaderboard,
     * badge), next to a common share URL and a link for scoring details.
     */
    public static final String TERMS_TRIAL                  = "TERMS_TRIAL";
    public static final String SHARE_URL                    = "SHARE_URL";
    public static final String SHARE_TEXT_SCORE             = "SHARE_TEXT_SCORE";
    public static final String SHARE_TEXT_MAP               = "SHARE_TEXT_MAP";
    public static final String SHARE_TEXT_LEADERBOARD       = "SHARE_TEXT_LEADERBOARD";
    public static final String SHARE_TEXT_BADGE             = "SHARE_TEXT_BADGE";
    public static final String SHARE_TITLE_SCORE            = "SHARE_TITLE_SCORE";
    public static final String SHARE_TITLE_MAP              = "SHARE_TITLE_MAP";
    public static final String SHARE_TITLE_LEADERBOARD      = "SHARE_TITLE_LEADERBOARD";
    public static final String SHARE_TITLE_BADGE            = "SHARE_TITLE_BADGE";
    public static final String SCORING_MORE_INFO_LINK       = "SCORING_MORE_INFO_LINK";

    /**
     * Contact keys hold support details, so the phone number and email come from server data
     * rather than from the app.
     */
    public static final String CONTACT_US_PHONE_NUMBER      = "CONTACT_US_PHONE_NUMBER";
    public static final String SUPPORT_EMAIL_ADDRESS        = "SUPPORT_EMAIL_ADDRESS";

    /**
     * Quote keys split the message between inside and outside business hours; the caller chooses
     * which key to read.
     */
    public static final String GET_QUOTE_PHONE_NUMBER              = "GET_QUOTE_PHONE_NUMBER";
    public static final String GET_QUOTE_IN_BUSINESS_HOURS         = "GET_QUOTE_IN_BUSINESS_HOURS";
    public static final String GET_QUOTE_OUT_BUSINESS_HOURS        = "GET_QUOTE_OUT_BUSINESS_HOURS";

    /**
     * Keys for social and SMS invitation and sharing text.
     */
    public static final String FACEBOOK_SHARE_LINK          = "FACEBOOK_SHARE_LINK";
    public static final String FACEBOOK_SHARE_LEADERBOARD   = "FACEBOOK_SHARE_LEADERBOARD";
    public static final String FACEBOOK_INVITE_BODY         = "FACEBOOK_INVITE_BODY";
    public static final String FACEBOOK_SELECT_FRIEND       = "FACEBOOK_SELECT_FRIEND";
    public static final String SMS_INVITE_BODY              = "SMS_INVITE_BODY";

    /**
     * Each FAQ topic has its own key, plus one key for a general FAQ link.
     */
    public static final String FAQ_PROGRAM                  = "FAQ_PROGRAM";
    public static final String FAQ_SAVINGS                  = "FAQ_SAVINGS";
    public static final String FAQ_SIGNUP                   = "FAQ_SIGNUP";
    public static final String FAQ_INSTALLATION             = "FAQ_INSTALLATION";
    public static final String FAQ_PRIVACY                  = "FAQ_PRIVACY";
    public static final String FAQ_DATA                     = "FAQ_DATA";
    public static final String FAQ_LINK                     = "FAQ_LINK";

    /**
     * Keys for the ID and email explanations shown during registration, profile update and login.
     */
    public static final String REGISTER_ZA_ID_INFO_POPUP          = "REGISTER_ZA_ID_INFO_POPUP";
    public static final String REGISTER_EMAIL_INFO_POPUP           = "REGISTER_EMAIL_INFO_POPUP";
    public static final String UPDATE_PROFILE_ZA_ID_INFO_POPUP =    "UPDATE_PROFILE_ZA_ID_INFO_POPUP";
    public static final String LOGIN_ZA_ID_EXPLAIN =                "LOGIN_ZA_ID_EXPLAIN";

    public static final String TRIP_LABELING_TUTORIAL_DESCRIPTION = "TRIP_LABELING_TUTORIAL_DESCRIPTION";

    public static final String TRIP_RECORDING_DESCRIPTION = "TRIP_RECORDING_DESCRIPTION";

    public static final String DISCLAIMER = "DISCLAIMER";

    /**
     * Tip keys distinguish an empty tip list with a score from one without a score, plus a shared
     * footer.
     */
    public static final String CONTESTS_LINK                = "CONTESTS_LINK";
    public static final String DRIVE_WELL_AND_WIN           = "DRIVE_WELL_AND_WIN";
    public static final String NO_TIPS_WITH_SCORE           = "NO_TIPS_WITH_SCORE";
    public static final String NO_TIPS_WITHOUT_SCORE        = "NO_TIPS_WITHOUT_SCORE";
    public static final String TIPS_FOOTER                  = "TIPS_FOOTER";

    // score info intro:
    public static final String SCORE_CALCULATION_INFO_POPUP_INTRO       = "SCORE_CALCULATION_INFO_POPUP_INTRO";
    /**
     * The _TW variants are separate map entries stored alongside the plain intro and outro keys,
     * so each must be looked up by its own name.
     */
    public static final String SCORE_CALCULATION_INFO_POPUP_INTRO_TW    = "SCORE_CALCULATION_INFO_POPUP_INTRO_TW";

    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML       = "SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML";
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW    = "SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW";

    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO       = "SCORE_CALCULATION_INFO_POPUP_OUTRO";

    /**
     * Sequence number sent with this set of materials.
     */
    public int sequence;
    /**
     * Lookups through Map.get return null for a key the server did not send, so callers must
     * handle missing materials.
     */
    public Map<String, MarketingMaterial> materials;

    @Override
    public String toString() {
        // Formatting of the map is delegated to StringUtils2.mapToString.
        return "MarketingMaterials [sequence=" + sequence + ", materials="
                + StringUtils2.mapToString(materials) + "]";
    }

    public MarketingMaterials(int sequence,
            Map<String, MarketingMaterial> materials) {
        super();
        this.sequence = sequence;
        this.materials = materials;
    }
}

/*
 * Holds int constants, one per name, with no methods or instance state. Names are listed in
 * character-code order, and no two fields share a value, so they can all serve as case labels of
 * one switch. Each field is a static final int set from a literal, which Java treats as a
 * compile-time constant and copies into every class that reads it. A changed value therefore
 * reaches those classes only when they are recompiled. The class is final but declares no
 * constructor, so Java supplies a public no-argument one, and an instance carries nothing beyond
 * the static fields.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

public final class DrawableIds {

/**
 * From here to the last field starting with abc_, values rise by exactly one per line, from
 * 2130837510 through 2130837584. That gives 75 fields with no gaps, so every number in that range
 * is already taken.
 */
public static final int abc_ab_share_pack_mtrl_alpha = 2130837510;
public static final int abc_action_bar_item_background_material = 2130837511;
public static final int abc_btn_borderless_material = 2130837512;
public static final int abc_btn_check_material = 2130837513;
/**
 * Suffixes that differ only in digits keep their values in name order, as 2130837514 here and
 * 2130837515 on the next line show.
 */
public static final int abc_btn_check_to_on_mtrl_000 = 2130837514;
public static final int abc_btn_check_to_on_mtrl_015 = 2130837515;
public static final int abc_btn_colored_material = 2130837516;
public static final int abc_btn_default_mtrl_shape = 2130837517;
public static final int abc_btn_radio_material = 2130837518;
public static final int abc_btn_radio_to_on_mtrl_000 = 2130837519;
public static final int abc_btn_radio_to_on_mtrl_015 = 2130837520;
public static final int abc_btn_rating_star_off_mtrl_alpha = 2130837521;
public static final int abc_btn_rating_star_on_mtrl_alpha = 2130837522;
public static final int abc_btn_switch_to_on_mtrl_00001 = 2130837523;
public static final int abc_btn_switch_to_on_mtrl_00012 = 2130837524;
public static final int abc_cab_background_internal_bg = 2130837525;
public static final int abc_cab_background_top_material = 2130837526;
public static final int abc_cab_background_top_mtrl_alpha = 2130837527;
public static final int abc_control_background_material = 2130837528;
public static final int abc_dialog_material_background_dark = 2130837529;
public static final int abc_dialog_material_background_light = 2130837530;
public static final int abc_edit_text_material = 2130837531;
public static final int abc_ic_ab_back_mtrl_am_alpha = 2130837532;
public static final int abc_ic_clear_mtrl_alpha = 2130837533;
public static final int abc_ic_commit_search_api_mtrl_alpha = 2130837534;
public static final int abc_ic_go_search_api_mtrl_alpha = 2130837535;
public static final int abc_ic_menu_copy_mtrl_am_alpha = 2130837536;
public static final int abc_ic_menu_cut_mtrl_alpha = 2130837537;
public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 2130837538;
public static final int abc_ic_menu_paste_mtrl_am_alpha = 2130837539;
public static final int abc_ic_menu_selectall_mtrl_alpha = 2130837540;
public static final int abc_ic_menu_share_mtrl_alpha = 2130837541;
public static final int abc_ic_search_api_mtrl_alpha = 2130837542;
/**
 * Names that differ only by a size suffix, like the 16dp and 36dp pairs here, still hold distinct
 * values, 2130837543 and 2130837544.
 */
public static final int abc_ic_star_black_16dp = 2130837543;
public static final int abc_ic_star_black_36dp = 2130837544;
public static final int abc_ic_star_half_black_16dp = 2130837545;
public static final int abc_ic_star_half_black_36dp = 2130837546;
public static final int abc_ic_voice_search_api_mtrl_alpha = 2130837547;
public static final int abc_item_background_holo_dark = 2130837548;
public static final int abc_item_background_holo_light = 2130837549;
public static final int abc_list_divider_mtrl_alpha = 2130837550;
public static final int abc_list_focused_holo = 2130837551;
public static final int abc_list_longpressed_holo = 2130837552;
public static final int abc_list_pressed_holo_dark = 2130837553;
public static final int abc_list_pressed_holo_light = 2130837554;
public static final int abc_list_selector_background_transition_holo_dark = 2130837555;
public static final int abc_list_selector_background_transition_holo_light = 2130837556;
public static final int abc_list_selector_disabled_holo_dark = 2130837557;
public static final int abc_list_selector_disabled_holo_light = 2130837558;
public static final int abc_list_selector_holo_dark = 2130837559;
public static final int abc_list_selector_holo_light = 2130837560;
public static final int abc_menu_hardkey_panel_mtrl_mult = 2130837561;
public static final int abc_popup_background_mtrl_mult = 2130837562;
public static final int abc_ratingbar_full_material = 2130837563;
public static final int abc_ratingbar_indicator_material = 2130837564;
public static final int abc_ratingbar_small_material = 2130837565;
public static final int abc_scrubber_control_off_mtrl_alpha = 2130837566;
public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2130837567;
public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2130837568;
public static final int abc_scrubber_primary_mtrl_alpha = 2130837569;
public static final int abc_scrubber_track_mtrl_alpha = 2130837570;
public static final int abc_seekbar_thumb_material = 2130837571;
public static final int abc_seekbar_track_material = 2130837572;
public static final int abc_spinner_mtrl_am_alpha = 2130837573;
public static final int abc_spinner_textfield_background_material = 2130837574;
public static final int abc_switch_thumb_material = 2130837575;
public static final int abc_switch_track_mtrl_alpha = 2130837576;
public static final int abc_tab_indicator_material = 2130837577;
public static final int abc_tab_indicator_mtrl_alpha = 2130837578;
public static final int abc_text_cursor_material = 2130837579;
public static final int abc_textfield_activated_mtrl_alpha = 2130837580;
public static final int abc_textfield_default_mtrl_alpha = 2130837581;
public static final int abc_textfield_search_activated_mtrl_alpha = 2130837582;
public static final int abc_textfield_search_default_mtrl_alpha = 2130837583;
public static final int abc_textfield_search_material = 2130837584;
/**
 * Values jump by 50 here, from 2130837584 to 2130837634. They then climb by one per line again up
 * to 2130837675, a second unbroken run of 42 fields.
 */
public static final int common_full_open_on_phone = 2130837634;
public static final int common_google_signin_btn_icon_dark = 2130837635;
public static final int common_google_signin_btn_icon_dark_disabled = 2130837636;
public static final int common_google_signin_btn_icon_dark_focused = 2130837637;
public static final int common_google_signin_btn_icon_dark_normal = 2130837638;
public static final int common_google_signin_btn_icon_dark_pressed = 2130837639;
public static final int common_google_signin_btn_icon_light = 2130837640;
public static final int common_google_signin_btn_icon_light_disabled = 2130837641;
public static final int common_google_signin_btn_icon_light_focused = 2130837642;
public static final int common_google_signin_btn_icon_light_normal = 2130837643;
public static final int common_google_signin_btn_icon_light_pressed = 2130837644;
public static final int common_google_signin_btn_text_dark = 2130837645;
public static final int common_google_signin_btn_text_dark_disabled = 2130837646;
public static final int common_google_signin_btn_text_dark_focused = 2130837647;
public static final int common_google_signin_btn_text_dark_normal = 2130837648;
public static final int common_google_signin_btn_text_dark_pressed = 2130837649;
public static final int common_google_signin_btn_text_light = 2130837650;
public static final int common_google_signin_btn_text_light_disabled = 2130837651;
public static final int common_google_signin_btn_text_light_focused = 2130837652;
public static final int common_google_signin_btn_text_light_normal = 2130837653;
public static final int common_google_signin_btn_text_light_pressed = 2130837654;
public static final int common_ic_googleplayservices = 2130837655;
public static final int common_plus_signin_btn_icon_dark = 2130837656;
public static final int common_plus_signin_btn_icon_dark_disabled = 2130837657;
public static final int common_plus_signin_btn_icon_dark_focused = 2130837658;
public static final int common_plus_signin_btn_icon_dark_normal = 2130837659;
public static final int common_plus_signin_btn_icon_dark_pressed = 2130837660;
public static final int common_plus_signin_btn_icon_light = 2130837661;
public static final int common_plus_signin_btn_icon_light_disabled = 2130837662;
public static final int common_plus_signin_btn_icon_light_focused = 2130837663;
public static final int common_plus_signin_btn_icon_light_normal = 2130837664;
public static final int common_plus_signin_btn_icon_light_pressed = 2130837665;
public static final int common_plus_signin_btn_text_dark = 2130837666;
public static final int common_plus_signin_btn_text_dark_disabled = 2130837667;
public static final int common_plus_signin_btn_text_dark_focused = 2130837668;
public static final int common_plus_signin_btn_text_dark_normal = 2130837669;
public static final int common_plus_signin_btn_text_dark_pressed = 2130837670;
public static final int common_plus_signin_btn_text_light = 2130837671;
public static final int common_plus_signin_btn_text_light_disabled = 2130837672;
public static final int common_plus_signin_btn_text_light_focused = 2130837673;
public static final int common_plus_signin_btn_text_light_normal = 2130837674;
public static final int common_plus_signin_btn_text_light_pressed = 2130837675;
/**
 * From this field on the sequence breaks up. This value is 2130837694, 19 above the previous
 * field, and the next is 2130837722, so a neighbour's value does not predict a new one.
 */
public static final int drawer_shadow = 2130837694;
/**
 * The fields with this prefix stay in ascending order from 2130837722 to 2130837765 but skip
 * values, for example from 2130837726 to 2130837729 and from 2130837739 to 2130837744.
 */
public static final int ic_action_achievement = 2130837722;
public static final int ic_action_add_friends = 2130837725;
public static final int ic_action_add_person = 2130837726;
public static final int ic_action_dialog = 2130837729;
public static final int ic_action_edit = 2130837730;
public static final int ic_action_edit_dark = 2130837731;
public static final int ic_action_edit_red = 2130837732;
public static final int ic_action_facebook = 2130837733;
public static final int ic_action_filter = 2130837734;
public static final int ic_action_gear = 2130837735;
public static final int ic_action_home = 2130837736;
public static final int ic_action_inbox = 2130837737;
public static final int ic_action_info = 2130837738;
public static final int ic_action_info_dark = 2130837739;
public static final int ic_action_list = 2130837744;
public static final int ic_action_new_email = 2130837745;
public static final int ic_action_process_start = 2130837746;
public static final int ic_action_record_icon = 2130837749;
public static final int ic_action_refresh = 2130837750;
public static final int ic_action_save = 2130837751;
public static final int ic_action_search = 2130837752;
public static final int ic_action_send = 2130837753;
public static final int ic_action_share = 2130837756;
public static final int ic_action_tags = 2130837759;
public static final int ic_action_tags_red = 2130837760;
public static final int ic_action_user = 2130837765;
/**
 * Four consecutive values, 2130837795 to 2130837798, belong to the fields with this prefix.
 */
public static final int main_counter_bg = 2130837795;
public static final int main_list_item_bg_normal = 2130837796;
public static final int main_list_item_bg_pressed = 2130837797;
public static final int main_list_selector = 2130837798;
/**
 * At 2130837952 this is the largest value in the class, yet it comes before fields holding
 * 2130837840 to 2130837848. The list is ordered by name, not by value, so reading it as sorted by
 * value gives wrong answers here.
 */
public static final int notification_template_icon_bg = 2130837952;
/**
 * These two values are adjacent, 2130837840 and 2130837841, as are the last two fields, 2130837847
 * and 2130837848.
 */
public static final int places_ic_clear = 2130837840;
public static final int places_ic_search = 2130837841;
public static final int powered_by_google_dark = 2130837847;
public static final int powered_by_google_light = 2130837848;
}

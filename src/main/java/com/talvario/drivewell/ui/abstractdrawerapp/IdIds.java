/*
 * Holds int constants, one per name, listed in character-code order of the names, so uppercase
 * letters sort ahead of the underscore. No two fields share a value. As in DrawableIds, each field
 * is a compile-time constant that Java copies into the classes that read it, so they see a changed
 * value only after recompiling. The values do not follow the listing order and lie between
 * 2131689472 and 2131689996.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

public final class IdIds {

/**
 * The first field holds 2131689897 while the next holds 2131689577, so neighbours in the list are
 * not neighbours in value.
 */
public static final int action0 = 2131689897;
public static final int action_bar = 2131689577;
/**
 * At 2131689472 this is the smallest value in the class. The next smallest, 2131689473, belongs to
 * action_bar_spinner three lines down.
 */
public static final int action_bar_activity_content = 2131689472;
public static final int action_bar_container = 2131689576;
public static final int action_bar_root = 2131689572;
public static final int action_bar_spinner = 2131689473;
public static final int action_bar_subtitle = 2131689546;
public static final int action_bar_title = 2131689545;
public static final int action_context_bar = 2131689578;
public static final int action_divider = 2131689901;
public static final int action_menu_divider = 2131689474;
public static final int action_menu_presenter = 2131689475;
public static final int action_mode_bar = 2131689574;
public static final int action_mode_bar_stub = 2131689573;
public static final int action_mode_close_button = 2131689547;
public static final int activity_chooser_view_content = 2131689548;
public static final int adjust_height = 2131689524;
public static final int adjust_width = 2131689525;
public static final int alertTitle = 2131689560;
public static final int always = 2131689532;
public static final int auto = 2131689540;
public static final int beginning = 2131689522;
public static final int buttonPanel = 2131689555;
public static final int calligraphy_tag_id = 2131689476;
public static final int cancel_action = 2131689898;
public static final int checkbox = 2131689569;
public static final int chronometer = 2131689904;
public static final int collapseActionView = 2131689533;
public static final int container = 2131689594;
public static final int contentPanel = 2131689561;
public static final int counter = 2131689889;
public static final int custom = 2131689567;
public static final int customPanel = 2131689566;
public static final int dark = 2131689541;
public static final int decor_content_parent = 2131689575;
public static final int default_activity_button = 2131689551;
public static final int disableHome = 2131689487;
/**
 * drawer_item_background and counter hold neighbouring values, 2131689888 and 2131689889, though
 * they are listed apart.
 */
public static final int drawer_item_background = 2131689888;
public static final int drawer_layout = 2131689592;
public static final int edit_query = 2131689579;
public static final int end = 2131689506;
public static final int end_padder = 2131689909;
public static final int expand_activities_button = 2131689549;
public static final int expanded_menu = 2131689568;
public static final int home = 2131689477;
public static final int homeAsUp = 2131689488;
public static final int hybrid = 2131689526;
public static final int icon = 2131689553;
public static final int icon_only = 2131689537;
public static final int ifRoom = 2131689534;
public static final int image = 2131689550;
public static final int info = 2131689908;
public static final int light = 2131689542;
public static final int line1 = 2131689902;
public static final int line3 = 2131689906;
/**
 * listMode comes before list_item because uppercase M has a lower character code than the
 * underscore. The same comparison puts text2 before textSpacerNoButtons further down.
 */
public static final int listMode = 2131689484;
public static final int list_item = 2131689552;
public static final int media_actions = 2131689900;
public static final int middle = 2131689523;
public static final int multiply = 2131689512;
public static final int navigation_drawer = 2131689595;
public static final int never = 2131689535;
public static final int none = 2131689489;
public static final int normal = 2131689485;
public static final int parentPanel = 2131689557;
/**
 * The eight fields with this prefix take every value from 2131689910 to 2131689917, in an order
 * set by their names rather than their numbers.
 */
public static final int place_autocomplete_clear_button = 2131689912;
public static final int place_autocomplete_powered_by_google = 2131689914;
public static final int place_autocomplete_prediction_primary_text = 2131689916;
public static final int place_autocomplete_prediction_secondary_text = 2131689917;
public static final int place_autocomplete_progress = 2131689915;
public static final int place_autocomplete_search_button = 2131689910;
public static final int place_autocomplete_search_input = 2131689911;
public static final int place_autocomplete_separator = 2131689913;
/**
 * progress_circular and progress_horizontal hold 2131689479 and 2131689480, and no field here
 * holds 2131689478.
 */
public static final int progress_circular = 2131689479;
public static final int progress_horizontal = 2131689480;
public static final int radio = 2131689571;
public static final int satellite = 2131689527;
public static final int screen = 2131689513;
public static final int scrollIndicatorDown = 2131689565;
public static final int scrollIndicatorUp = 2131689562;
public static final int scrollView = 2131689563;
public static final int search_badge = 2131689581;
public static final int search_bar = 2131689580;
public static final int search_button = 2131689582;
public static final int search_close_btn = 2131689587;
public static final int search_edit_frame = 2131689583;
public static final int search_go_btn = 2131689589;
public static final int search_mag_icon = 2131689584;
public static final int search_plate = 2131689585;
public static final int search_src_text = 2131689586;
public static final int search_voice_btn = 2131689590;
public static final int select_dialog_listview = 2131689591;
public static final int shortcut = 2131689570;
public static final int showCustom = 2131689490;
public static final int showHome = 2131689491;
public static final int showTitle = 2131689492;
public static final int spacer = 2131689556;
public static final int split_action_bar = 2131689481;
public static final int src_atop = 2131689514;
public static final int src_in = 2131689515;
public static final int src_over = 2131689516;
public static final int standard = 2131689538;
public static final int status_bar_latest_event_content = 2131689899;
public static final int submit_area = 2131689588;
public static final int tabMode = 2131689486;
public static final int terrain = 2131689528;
public static final int text = 2131689907;
public static final int text2 = 2131689905;
public static final int textSpacerNoButtons = 2131689564;
public static final int time = 2131689903;
public static final int title = 2131689554;
public static final int title_template = 2131689559;
public static final int toolbar = 2131689593;
/**
 * This field holds the largest value, 2131689996, and the next field holds 2131689995, so even
 * adjacent values appear here in falling order.
 */
public static final int toolbar_right_logo = 2131689996;
public static final int toolbar_title = 2131689995;
public static final int topPanel = 2131689558;
public static final int up = 2131689482;
public static final int useLogo = 2131689493;
public static final int wide = 2131689539;
public static final int withText = 2131689536;
public static final int wrap_content = 2131689499;
}

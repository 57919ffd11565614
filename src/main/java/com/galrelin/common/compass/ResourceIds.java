/*
 * Holds fixed integer handles for views, strings and layouts, grouped into three nested holder
 * classes so that callers name a value as ViewIds.x, StringIds.x or LayoutIds.x. There are no
 * methods, no mutable state and no required call order. Each member is a public static final int
 * set from a constant expression, so the compiler copies the number into every class that reads
 * it. A changed value therefore reaches a caller only after that caller is recompiled, and any
 * member can be used as a switch case label. The three groups occupy separate numeric ranges, so a
 * value from one group never equals a value from another.
 */
package com.galrelin.common.compass;

/**
 * Declares no fields or methods of its own and acts only as the outer name for the three groups.
 * Because every value is written out explicitly, adding or reordering members never renumbers
 * existing ones.
 */
public final class ResourceIds {
    /**
     * Every value here lies between 2131689472 (action_bar_activity_content) and 2131690365
     * (txt_view_tos). That whole range sits above StringIds and LayoutIds, so a bounds check on a
     * value shows which of the three groups it came from.
     */
    public static final class ViewIds {
        public static final int action0 = 2131690310;
        public static final int action_bar = 2131689642;
        public static final int action_bar_activity_content = 2131689472;
        public static final int action_bar_container = 2131689641;
        public static final int action_bar_root = 2131689637;
        public static final int action_bar_spinner = 2131689473;
        public static final int action_bar_subtitle = 2131689610;
        public static final int action_bar_title = 2131689609;
        public static final int action_context_bar = 2131689643;
        public static final int action_divider = 2131690314;
        public static final int action_menu_divider = 2131689474;
        public static final int action_menu_presenter = 2131689475;
        public static final int action_mode_bar = 2131689639;
        public static final int action_mode_bar_stub = 2131689638;
        public static final int action_mode_close_button = 2131689611;
        public static final int activity_chooser_view_content = 2131689612;
        /**
         * This view handle is 2131689512, while StringIds.add is 2131230858. Both are plain ints,
         * so passing one where the other belongs still compiles, and callers must qualify the name
         * with the right group.
         */
        public static final int add = 2131689512;
        public static final int alertTitle = 2131689624;
        public static final int all = 2131689536;
        public static final int always = 2131689561;
        public static final int auto = 2131689519;
        public static final int beginning = 2131689554;
        public static final int bottom = 2131689520;
        /**
         * The values are not spaced by any pattern among related controls. For the number picker,
         * picker_number is 2131689860, btn_minus 2131689861, label_number 2131689862 and btn_plus
         * 2131689863, so no button's value can be computed from another's.
         */
        public static final int btn_cancel = 2131690238;
        public static final int btn_minus = 2131689861;
        public static final int btn_ok = 2131690239;
        public static final int btn_plus = 2131689863;
        public static final int btn_rateme = 2131690241;
        public static final int buttonPanel = 2131689619;
        /**
         * Shares its name with StringIds.button_about (2131230907) but holds 2131690321. The same
         * pairing of names holds for button_forgot_password, button_login, button_padi and
         * button_register, so an unqualified static import of both groups would clash on these
         * names.
         */
        public static final int button_about = 2131690321;
        public static final int button_cancel = 2131689702;
        public static final int button_clear = 2131689700;
        /**
         * These values belong to a run from 2131690269 (root_login) to 2131690284 (layout_main).
         * Within it, each form row is a layout, then a txt label, then an edit field. For example,
         * layout_username is 2131690271, txt_username 2131690272 and edit_username 2131690273.
         */
        public static final int button_forgot_password = 2131690277;
        /**
         * button_login is 2131689687, well outside the 2131690269 to 2131690284 run that holds the
         * other login controls. Never derive it from a neighbouring field's value.
         */
        public static final int button_login = 2131689687;
        public static final int button_padi = 2131690281;
        public static final int button_register = 2131690278;
        public static final int button_save = 2131689703;
        public static final int cancel_action = 2131690311;
        public static final int center = 2131689521;
        public static final int center_horizontal = 2131689522;
        public static final int center_vertical = 2131689523;
        public static final int checkbox = 2131689633;
        public static final int chk_accept_tos = 2131690364;
        public static final int chronometer = 2131690316;
        public static final int clip_horizontal = 2131689532;
        public static final int clip_vertical = 2131689533;
        public static final int cmb_module = 2131689813;
        public static final int cmb_section = 2131689815;
        public static final int collapseActionView = 2131689562;
        public static final int contentPanel = 2131689625;
        /**
         * content (2131689691) is declared after contentPanel (2131689625), so declaration order
         * is not strictly by name or by value. A new entry can be placed anywhere without
         * affecting the others.
         */
        public static final int content = 2131689691;
        public static final int custom = 2131689631;
        public static final int customPanel = 2131689630;
        public static final int date = 2131689816;
        public static final int decor_content_parent = 2131689640;
        public static final int default_activity_button = 2131689615;
        public static final int design_bottom_sheet = 2131689772;
        public static final int design_menu_item_action_area = 2131689779;
        public static final int design_menu_item_action_area_stub = 2131689778;
        public static final int design_menu_item_text = 2131689777;
        public static final int design_navigation_view = 2131689776;
        public static final int disableHome = 2131689500;
        public static final int drawer = 2131689692;
        public static final int drawer_layout = 2131689690;
        /**
         * edit_email is 2131689865, next to the number picker values, while layout_email and
         * txt_email are 2131690359 and 2131690360. Related registration controls therefore cannot
         * be reached by adding an offset to one of them.
         */
        public static final int edit_email = 2131689865;
        public static final int edit_firstname = 2131690355;
        public static final int edit_lastname = 2131690358;
        public static final int edit_password = 2131690276;
        public static final int edit_password_confirm = 2131690363;
        public static final int edit_query = 2131689644;
        public static final int edit_username = 2131690273;
        public static final int end = 2131689524;
        public static final int end_padder = 2131690319;
        public static final int enterAlways = 2131689507;
        public static final int enterAlwaysCollapsed = 2131689508;
        public static final int exitUntilCollapsed = 2131689509;
        public static final int expand_activities_button = 2131689613;
        public static final int expanded_menu = 2131689632;
        public static final int fill = 2131689534;
        public static final int fill_horizontal = 2131689535;
        public static final int fill_vertical = 2131689525;
        public static final int fixed = 2131689579;
        public static final int home = 2131689490;
        public static final int homeAsUp = 2131689501;
        public static final int icon = 2131689617;
        public static final int ifRoom = 2131689563;
        public static final int image = 2131689614;
        public static final int image_bezel = 2131689829;
        /**
         * The four heading images are numbered set 2131689838, reverse 2131689839, left 2131689840
         * and right 2131689841. That order differs from the declaration order, so an index of 0
         * for left from a base of 2131689838 would land on the set image.
         */
        public static final int image_heading_left = 2131689840;
        public static final int image_heading_reverse = 2131689839;
        public static final int image_heading_right = 2131689841;
        public static final int image_heading_set = 2131689838;
        /**
         * The compass face has its own run. layout_needle is 2131689827, image_needle 2131689828,
         * image_bezel 2131689829 and label_heading 2131689830.
         */
        public static final int image_needle = 2131689828;
        public static final int img_logo = 2131689680;
        public static final int img_logo_four = 2131690226;
        public static final int img_logo_one = 2131690223;
        public static final int img_logo_three = 2131690225;
        public static final int img_logo_two = 2131690224;
        public static final int img_powerdby_logo = 2131690320;
        public static final int info = 2131690318;
        public static final int item_touch_helper_previous_elevation = 2131689491;
        /**
         * The twelve degree labels take 2131689846 to 2131689857, but not in degree order. The 0
         * label is 2131689846, 30 is 2131689847, 330 is 2131689848 and 90 is 2131689849. A loop
         * computing 2131689846 + degree / 30 would reach 2131689848 for 60 degrees, which is the
         * 330 label. Refer to each label by name.
         */
        public static final int label_compass_degree_0 = 2131689846;
        public static final int label_compass_degree_120 = 2131689850;
        public static final int label_compass_degree_150 = 2131689853;
        public static final int label_compass_degree_180 = 2131689852;
        public static final int label_compass_degree_210 = 2131689854;
        public static final int label_compass_degree_240 = 2131689856;
        public static final int label_compass_degree_270 = 2131689855;
        public static final int label_compass_degree_30 = 2131689847;
        public static final int label_compass_degree_300 = 2131689857;
        public static final int label_compass_degree_330 = 2131689848;
        public static final int label_compass_degree_60 = 2131689851;
        public static final int label_compass_degree_90 = 2131689849;
        /**
         * The cardinal labels are north 2131689842, south 2131689843, east 2131689844 and west
         * 2131689845. A clockwise index from 2131689842 would give south's value for east.
         */
        public static final int label_compass_direction_east = 2131689844;
        public static final int label_compass_direction_north = 2131689842;
        public static final int label_compass_direction_south = 2131689843;
        public static final int label_compass_direction_west = 2131689845;
        public static final int label_direction = 2131689859;
        public static final int label_heading = 2131689830;
        /**
         * The home row interleaves labels and spacers. layout_to_home is 2131689821, then
         * label_heading_outleft 2131689822, spacer_left 2131689823, label_heading_home 2131689824,
         * spacer_right 2131689825 and label_heading_outright 2131689826.
         */
        public static final int label_heading_home = 2131689824;
        public static final int label_heading_outleft = 2131689822;
        public static final int label_heading_outright = 2131689826;
        public static final int label_number = 2131689862;
        /**
         * label_timer (2131689858) and label_direction (2131689859) follow the last degree label,
         * 2131689857, directly.
         */
        public static final int label_timer = 2131689858;
        /**
         * The info rows run as a layout, then a title, then a text. For example, layout_appname is
         * 2131689663, lbl_appname_title 2131689664 and lbl_appname_text 2131689665, and version,
         * os and homepage repeat the same pattern. layout_developer2 (2131689678) is followed only
         * by lbl_developer2_text (2131689679), with no title.
         */
        public static final int layout_appname = 2131689663;
        /**
         * layout_applycancel (2131690237), layout_okcancel (2131690240) and layout_savecancel
         * (2131690242) are view handles. The similarly named LayoutIds.layout_button_* members
         * hold unrelated numbers from 2130903205 to 2130903208.
         */
        public static final int layout_applycancel = 2131690237;
        public static final int layout_buttons = 2131690122;
        public static final int layout_developer = 2131689675;
        public static final int layout_developer2 = 2131689678;
        public static final int layout_email = 2131690359;
        public static final int layout_firstname = 2131690353;
        public static final int layout_homepage = 2131689672;
        public static final int layout_lastname = 2131690356;
        public static final int layout_logo = 2131690283;
        public static final int layout_main = 2131690284;
        public static final int layout_needle = 2131689827;
        public static final int layout_okcancel = 2131690240;
        public static final int layout_os = 2131689669;
        public static final int layout_padi = 2131690279;
        public static final int layout_password = 2131690274;
        public static final int layout_password_confirm = 2131690361;
        public static final int layout_savecancel = 2131690242;
        public static final int layout_set_heading = 2131689837;
        public static final int layout_to_home = 2131689821;
        public static final int layout_username = 2131690271;
        public static final int layout_version = 2131689666;
        public static final int layout_wheel = 2131689836;
        public static final int lbl_appname_text = 2131689665;
        public static final int lbl_appname_title = 2131689664;
        /**
         * lbl_developer2_text has no matching title member in this group, unlike the other info
         * rows.
         */
        public static final int lbl_developer2_text = 2131689679;
        public static final int lbl_developer_text = 2131689677;
        public static final int lbl_developer_title = 2131689676;
        public static final int lbl_homepage_text = 2131689674;
        public static final int lbl_homepage_title = 2131689673;
        public static final int lbl_instructions = 2131689864;
        public static final int lbl_legal = 2131689681;
        public static final int lbl_module = 2131689812;
        public static final int lbl_os_text = 2131689671;
        public static final int lbl_os_title = 2131689670;
        public static final int lbl_section = 2131689814;
        public static final int lbl_version_text = 2131689668;
        public static final int lbl_version_title = 2131689667;
        public static final int lbl_whats_new = 2131690145;
        public static final int left = 2131689526;
        public static final int line1 = 2131690315;
        public static final int line3 = 2131690317;
        public static final int listMode = 2131689497;
        public static final int list_item = 2131689616;
        public static final int media_actions = 2131690313;
        public static final int middle = 2131689555;
        public static final int mini = 2131689540;
        public static final int multiply = 2131689513;
        public static final int navigation_header_container = 2131689775;
        public static final int never = 2131689564;
        public static final int none = 2131689502;
        public static final int normal = 2131689498;
        public static final int parallax = 2131689530;
        public static final int parentPanel = 2131689621;
        public static final int picker_number = 2131689860;
        public static final int pin = 2131689531;
        /**
         * progressBar1 (2131690334) and textView1 (2131690335) are adjacent values.
         */
        public static final int progressBar1 = 2131690334;
        public static final int progress_circular = 2131689492;
        public static final int progress_horizontal = 2131689493;
        public static final int radio = 2131689635;
        public static final int right = 2131689527;
        /**
         * root_login starts the login run at 2131690269. txt_title follows at 2131690270, and the
         * run ends with layout_logo 2131690283 and layout_main 2131690284.
         */
        public static final int root_login = 2131690269;
        public static final int root_navigation = 2131689811;
        public static final int screen = 2131689514;
        public static final int scrollIndicatorDown = 2131689629;
        public static final int scrollIndicatorUp = 2131689626;
        public static final int scrollView = 2131689627;
        public static final int scroll = 2131689510;
        public static final int scrollable = 2131689580;
        public static final int search_badge = 2131689646;
        public static final int search_bar = 2131689645;
        public static final int search_button = 2131689647;
        public static final int search_close_btn = 2131689652;
        public static final int search_edit_frame = 2131689648;
        public static final int search_go_btn = 2131689654;
        public static final int search_mag_icon = 2131689649;
        public static final int search_plate = 2131689650;
        public static final int search_src_text = 2131689651;
        public static final int search_voice_btn = 2131689655;
        public static final int select_dialog_listview = 2131689656;
        public static final int shortcut = 2131689634;
        public static final int showCustom = 2131689503;
        public static final int showHome = 2131689504;
        public static final int showTitle = 2131689505;
        /**
         * The signature screen controls are consecutive. sign_preview is 2131689699, button_clear
         * 2131689700, view_spacer 2131689701, button_cancel 2131689702 and button_save 2131689703.
         */
        public static final int sign_preview = 2131689699;
        public static final int snackbar_action = 2131689774;
        public static final int snackbar_text = 2131689773;
        public static final int snap = 2131689511;
        public static final int spacer = 2131689620;
        public static final int spacer_left = 2131689823;
        public static final int spacer_right = 2131689825;
        public static final int split_action_bar = 2131689494;
        public static final int src_atop = 2131689515;
        public static final int src_in = 2131689516;
        public static final int src_over = 2131689517;
        public static final int start = 2131689528;
        public static final int status_bar_latest_event_content = 2131690312;
        public static final int submenuarrow = 2131689636;
        public static final int submit_area = 2131689653;
        public static final int tabMode = 2131689499;
        public static final int tabs = 2131689694;
        public static final int text = 2131689739;
        public static final int text2 = 2131689549;
        public static final int textSpacerNoButtons = 2131689628;
        public static final int text_input_password_toggle = 2131689780;
        public static final int textView1 = 2131690335;
        public static final int time = 2131689817;
        public static final int title = 2131689618;
        public static final int title_template = 2131689623;
        public static final int toolbar = 2131689693;
        public static final int top = 2131689529;
        public static final int topPanel = 2131689622;
        public static final int touch_outside = 2131689771;
        /**
         * The registration run has three-member groups starting at 2131690353 (layout_firstname).
         * It ends with chk_accept_tos at 2131690364 and txt_view_tos at 2131690365, the highest
         * value in this group.
         */
        public static final int txt_email = 2131690360;
        public static final int txt_firstname = 2131690354;
        public static final int txt_lastname = 2131690357;
        public static final int txt_padi = 2131690280;
        public static final int txt_password = 2131690275;
        public static final int txt_password_confirm = 2131690362;
        public static final int txt_pitch = 2131690282;
        public static final int txt_title = 2131690270;
        public static final int txt_username = 2131690272;
        public static final int txt_view_tos = 2131690365;
        public static final int up = 2131689495;
        public static final int useLogo = 2131689506;
        public static final int view_offset_helper = 2131689496;
        public static final int view_spacer = 2131689701;
        public static final int withText = 2131689565;
        /**
         * wrap_content (2131689518) is the last declaration but not the highest value. Position in
         * the class says nothing about magnitude.
         */
        public static final int wrap_content = 2131689518;
    }

    /**
     * Values here range from 2131230720 (abc_action_bar_home_description) to 2131232135
     * (value_row_format_error). That is above every LayoutIds value and below every ViewIds value.
     */
    public static final class StringIds {
        /**
         * The abc_* strings form two runs. One runs from 2131230720 to 2131230738. The other, the
         * abc_font_family entries, runs from 2131230842 to 2131230853, and the font entries are
         * declared between values 2131230729 and 2131230730.
         */
        public static final int abc_action_bar_home_description = 2131230720;
        public static final int abc_action_bar_home_description_format = 2131230721;
        public static final int abc_action_bar_home_subtitle_description_format = 2131230722;
        public static final int abc_action_bar_up_description = 2131230723;
        public static final int abc_action_menu_overflow_description = 2131230724;
        public static final int abc_action_mode_done = 2131230725;
        public static final int abc_activity_chooser_view_see_all = 2131230726;
        public static final int abc_activitychooserview_choose_application = 2131230727;
        public static final int abc_capital_off = 2131230728;
        public static final int abc_capital_on = 2131230729;
        public static final int abc_font_family_body_1_material = 2131230842;
        public static final int abc_font_family_body_2_material = 2131230843;
        public static final int abc_font_family_button_material = 2131230844;
        public static final int abc_font_family_caption_material = 2131230845;
        public static final int abc_font_family_display_1_material = 2131230846;
        public static final int abc_font_family_display_2_material = 2131230847;
        public static final int abc_font_family_display_3_material = 2131230848;
        public static final int abc_font_family_display_4_material = 2131230849;
        public static final int abc_font_family_headline_material = 2131230850;
        public static final int abc_font_family_menu_material = 2131230851;
        public static final int abc_font_family_subhead_material = 2131230852;
        public static final int abc_font_family_title_material = 2131230853;
        public static final int abc_search_hint = 2131230730;
        public static final int abc_searchview_description_clear = 2131230731;
        public static final int abc_searchview_description_query = 2131230732;
        public static final int abc_searchview_description_search = 2131230733;
        public static final int abc_searchview_description_submit = 2131230734;
        public static final int abc_searchview_description_voice = 2131230735;
        public static final int abc_shareactionprovider_share_with = 2131230736;
        public static final int abc_shareactionprovider_share_with_application = 2131230737;
        public static final int abc_toolbar_collapse_description = 2131230738;
        public static final int acquiring = 2131230855;
        /**
         * Holds 2131230858, a different number from ViewIds.add (2131689512), even though the
         * names match.
         */
        public static final int add = 2131230858;
        public static final int app_dev = 2131230861;
        public static final int app_dev_link = 2131230862;
        public static final int app_homepage_link = 2131230863;
        public static final int app_homepage_name = 2131230864;
        public static final int app_legal = 2131230866;
        public static final int app_name = 2131230867;
        public static final int app_supportedos = 2131230868;
        public static final int app_version = 2131230869;
        public static final int app_whats_new = 2131230870;
        public static final int appbar_scrolling_view_behavior = 2131230871;
        public static final int apply = 2131230872;
        public static final int bottom_sheet_behavior = 2131230902;
        public static final int button_about = 2131230907;
        public static final int button_close_drawer = 2131230910;
        public static final int button_forgot_password = 2131230921;
        public static final int button_login = 2131230925;
        public static final int button_minus = 2131230926;
        public static final int button_open_drawer = 2131230927;
        public static final int button_padi = 2131230928;
        public static final int button_plus = 2131230929;
        public static final int button_rate_me = 2131230930;
        public static final int button_register = 2131230943;
        public static final int character_counter_pattern = 2131230975;
        public static final int clear = 2131230976;
        public static final int combo_loading = 2131230977;
        /**
         * The degree strings run from 2131230978 to 2131230989 in name-sorted order: 0, 120, 150,
         * 180, and so on. No fixed offset links a label view to its text. For 0 the difference
         * from ViewIds.label_compass_degree_0 is 2131689846 - 2131230978 = 458868, but for 30 it
         * is 2131689847 - 2131230985 = 458862, so any pairing needs an explicit mapping.
         */
        public static final int compass_degree_0 = 2131230978;
        public static final int compass_degree_120 = 2131230979;
        public static final int compass_degree_150 = 2131230980;
        public static final int compass_degree_180 = 2131230981;
        public static final int compass_degree_210 = 2131230982;
        public static final int compass_degree_240 = 2131230983;
        public static final int compass_degree_270 = 2131230984;
        public static final int compass_degree_30 = 2131230985;
        public static final int compass_degree_300 = 2131230986;
        public static final int compass_degree_330 = 2131230987;
        public static final int compass_degree_60 = 2131230988;
        public static final int compass_degree_90 = 2131230989;
        /**
         * The eight direction strings are consecutive from 2131230990 to 2131230997, in the order
         * E, N, NE, NW, S, SE, SW, W. A clockwise lookup from 2131230990 would return the E string
         * for north.
         */
        public static final int compass_direction_E = 2131230990;
        public static final int compass_direction_N = 2131230991;
        public static final int compass_direction_NE = 2131230992;
        public static final int compass_direction_NW = 2131230993;
        public static final int compass_direction_S = 2131230994;
        public static final int compass_direction_SE = 2131230995;
        public static final int compass_direction_SW = 2131230996;
        public static final int compass_direction_W = 2131230997;
        /**
         * compass_home_home, compass_home_left and compass_home_right take 2131230998 to
         * 2131231000. The three placeholders follow at 2131231001 to 2131231003.
         */
        public static final int compass_home_home = 2131230998;
        public static final int compass_home_left = 2131230999;
        public static final int compass_home_right = 2131231000;
        public static final int compass_placeholder_direction = 2131231001;
        public static final int compass_placeholder_heading = 2131231002;
        public static final int compass_placeholder_timer = 2131231003;
        public static final int connecting = 2131231012;
        public static final int content_logo = 2131231014;
        public static final int delete = 2131231037;
        /**
         * The dialog strings are not contiguous: 2131231062, 2131231140, 2131231141 and
         * 2131231143. Values cannot be stepped through.
         */
        public static final int dialog_auto_login_failed_update = 2131231062;
        public static final int dialog_rationale_disk_access_export = 2131231140;
        public static final int dialog_rationale_disk_access_temp = 2131231141;
        public static final int dialog_rationale_read_phone_id = 2131231143;
        public static final int disconnect = 2131231157;
        public static final int empty = 2131231161;
        public static final int error_io = 2131231162;
        public static final int image_content_compass_bezel = 2131231278;
        public static final int image_content_compass_needle = 2131231279;
        public static final int img_logo_galrelin_content = 2131231300;
        public static final int initializing = 2131231301;
        public static final int initializing_is_long = 2131231302;
        public static final int label_info_appname = 2131231414;
        public static final int label_info_developer = 2131231415;
        public static final int label_info_homepage = 2131231416;
        public static final int label_info_os = 2131231417;
        public static final int label_info_version = 2131231418;
        public static final int label_module = 2131231450;
        public static final int label_section = 2131231468;
        public static final int label_what_new = 2131231474;
        public static final int loading = 2131231548;
        /**
         * The nine login_failed_* strings occupy 2131231555 to 2131231563 consecutively, but only
         * by name order. Code that maps a result to one of them must name each member rather than
         * add an offset to login_failed_bannedip.
         */
        public static final int login_email = 2131231553;
        public static final int login_email_hint = 2131231554;
        public static final int login_failed_bannedip = 2131231555;
        public static final int login_failed_banneduser = 2131231556;
        public static final int login_failed_devicelimit = 2131231557;
        public static final int login_failed_invalid = 2131231558;
        public static final int login_failed_missing_phone_id_perm = 2131231559;
        public static final int login_failed_missingparam = 2131231560;
        public static final int login_failed_padiusernotenrolled = 2131231561;
        public static final int login_failed_padiusernotlinked = 2131231562;
        public static final int login_failed_unknown = 2131231563;
        public static final int login_firstname = 2131231564;
        public static final int login_firstname_hint = 2131231565;
        public static final int login_lastname = 2131231566;
        public static final int login_lastname_hint = 2131231567;
        public static final int login_password = 2131231568;
        public static final int login_password_confirm = 2131231569;
        public static final int login_password_hint = 2131231570;
        public static final int login_pitch = 2131231571;
        public static final int login_title = 2131231572;
        public static final int login_username = 2131231573;
        public static final int login_username_hint = 2131231574;
        public static final int minus = 2131231636;
        public static final int not_applicable = 2131231649;
        public static final int padi_about = 2131231651;
        public static final int padi_disclaimer = 2131231652;
        public static final int padi_title = 2131231653;
        public static final int plus = 2131231657;
        /**
         * The recovery strings take 2131231976 to 2131231984. The register strings follow without
         * a gap, from 2131231985 (register_accept_tos) to 2131231999 (register_view_tos).
         */
        public static final int recovery_complete_instructions = 2131231976;
        public static final int recovery_complete_title = 2131231977;
        public static final int recovery_failed_all_field_required = 2131231978;
        public static final int recovery_failed_email_does_not_exist = 2131231979;
        public static final int recovery_failed_invalid_entry = 2131231980;
        public static final int recovery_failed_no_entry = 2131231981;
        public static final int recovery_failed_unknown = 2131231982;
        public static final int recovery_instructions = 2131231983;
        public static final int recovery_title = 2131231984;
        public static final int register_accept_tos = 2131231985;
        public static final int register_failed_emailinvalid = 2131231986;
        public static final int register_failed_emailtaken = 2131231987;
        public static final int register_failed_incomplete = 2131231988;
        public static final int register_failed_namelength = 2131231989;
        public static final int register_failed_namelong = 2131231990;
        public static final int register_failed_nameshort = 2131231991;
        public static final int register_failed_nametaken = 2131231992;
        public static final int register_failed_pwmatch = 2131231993;
        public static final int register_failed_pwshort = 2131231994;
        public static final int register_failed_unknown = 2131231995;
        public static final int register_success = 2131231996;
        public static final int register_title = 2131231997;
        public static final int register_tos_not_accepted = 2131231998;
        public static final int register_view_tos = 2131231999;
        public static final int save = 2131232008;
        public static final int scanning = 2131232010;
        /**
         * search_menu_title (2131230814) and status_bar_notification_info_overflow (2131230815)
         * are declared late but lie below most values in this group, between the two abc_* runs.
         */
        public static final int search_menu_title = 2131230814;
        public static final int status_bar_notification_info_overflow = 2131230815;
        public static final int submit = 2131232043;
        public static final int test = 2131232051;
        public static final int tos_accept = 2131232132;
        public static final int tos_title = 2131232133;
        /**
         * value_row_format_error is both the last declared member and the highest string value,
         * 2131232135.
         */
        public static final int value_row_format_error = 2131232135;
    }

    /**
     * Values here run from 2130903040 to 2130903251, the lowest range of the three groups.
     */
    public static final class LayoutIds {
        /**
         * The abc_* layouts take 26 consecutive values from 2130903040 through 2130903065, in
         * declaration order.
         */
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903051;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_header_item_layout = 2130903057;
        public static final int abc_popup_menu_item_layout = 2130903058;
        public static final int abc_screen_content_include = 2130903059;
        public static final int abc_screen_simple = 2130903060;
        public static final int abc_screen_simple_overlay_action_mode = 2130903061;
        public static final int abc_screen_toolbar = 2130903062;
        public static final int abc_search_dropdown_item_icons_2line = 2130903063;
        public static final int abc_search_view = 2130903064;
        public static final int abc_select_dialog_material = 2130903065;
        /**
         * After the abc_* run the values have gaps. activity_info is 2130903071,
         * activity_navigation_drawer 2130903077, activity_navigation_tabs 2130903078 and
         * activity_signature 2130903082.
         */
        public static final int activity_info = 2130903071;
        public static final int activity_navigation_drawer = 2130903077;
        public static final int activity_navigation_tabs = 2130903078;
        public static final int activity_signature = 2130903082;
        public static final int blank = 2130903086;
        public static final int design_bottom_sheet_dialog = 2130903110;
        public static final int design_layout_snackbar = 2130903111;
        public static final int design_layout_snackbar_include = 2130903112;
        public static final int design_layout_tab_icon = 2130903113;
        public static final int design_layout_tab_text = 2130903114;
        public static final int design_menu_item_action_area = 2130903115;
        public static final int design_navigation_item = 2130903116;
        public static final int design_navigation_item_header = 2130903117;
        public static final int design_navigation_item_separator = 2130903118;
        public static final int design_navigation_item_subheader = 2130903119;
        public static final int design_navigation_menu = 2130903120;
        public static final int design_navigation_menu_item = 2130903121;
        public static final int design_text_input_password_icon = 2130903122;
        public static final int dialog_class_navigation = 2130903124;
        public static final int dialog_datetime_picker = 2130903125;
        /**
         * The dialog layouts are not consecutive: class_navigation 2130903124, datetime_picker
         * 2130903125, ediving_compass 2130903127, minimal_compass 2130903129, then number_picker,
         * number_slider and password_recovery at 2130903130 to 2130903132.
         */
        public static final int dialog_ediving_compass = 2130903127;
        public static final int dialog_minimal_compass = 2130903129;
        public static final int dialog_number_picker = 2130903130;
        public static final int dialog_number_slider = 2130903131;
        public static final int dialog_password_recovery = 2130903132;
        public static final int fragment_whats_new = 2130903176;
        public static final int include_logo_login = 2130903200;
        /**
         * The four button bar layouts hold 2130903205 to 2130903208 in declaration order:
         * applycancel, okcancel, okrateme, savecancel.
         */
        public static final int layout_button_applycancel = 2130903205;
        public static final int layout_button_okcancel = 2130903206;
        public static final int layout_button_okrateme = 2130903207;
        public static final int layout_button_savecancel = 2130903208;
        /**
         * login (2130903222), padi_login (2130903237) and register (2130903246) are separate
         * layout handles. The login and register view handles in ViewIds hold different numbers,
         * so these are not interchangeable with them.
         */
        public static final int login = 2130903222;
        /**
         * The eight notification layouts take 2130903229 to 2130903236 consecutively.
         */
        public static final int notification_media_action = 2130903229;
        public static final int notification_media_cancel_action = 2130903230;
        public static final int notification_template_big_media = 2130903231;
        public static final int notification_template_big_media_narrow = 2130903232;
        public static final int notification_template_lines = 2130903233;
        public static final int notification_template_media = 2130903234;
        public static final int notification_template_part_chronometer = 2130903235;
        public static final int notification_template_part_time = 2130903236;
        public static final int padi_login = 2130903237;
        public static final int preference_loading = 2130903243;
        public static final int register = 2130903246;
        public static final int select_dialog_item_material = 2130903247;
        public static final int select_dialog_multichoice_material = 2130903248;
        public static final int select_dialog_singlechoice_material = 2130903249;
        public static final int support_simple_spinner_dropdown_item = 2130903250;
        /**
         * valuerow_picker_spinner is the highest layout value, 2130903251, and closes the group.
         */
        public static final int valuerow_picker_spinner = 2130903251;
    }
}

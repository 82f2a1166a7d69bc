package com.welrovan.smart.android.beta;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int task_open_enter = 2130772002;
        public static int no_anim = 2130771996;
    }

    public static final class color {
        private color() {}

        public static int translucent_white = 2131100007;
        public static int black = 2131099707;
        public static int qsb_dark_icon_tint = 2131099950;
        public static int qsb_icon_shadow_color = 2131099951;
        public static int blue_grey_500 = 2131099710;
        public static int ic_launcher_home_background = 2131099828;
        public static int transparent = 2131100008;

        public static int colorPrimary = 2131099736;
        public static int colorPrimaryDark = 2131099737;
        public static int colorAccent = 2131099732;
        public static int colorSecondary = 2131099738;
    }

    public static final class drawable {
        private drawable() {}

        public static int search_bar_bg = 2131231496;
        public static int ic_check = 2131231195;
        public static int ic_warning = 2131231371;
        public static int ic_hide_app = 2131231235;
        public static int ic_list_remove = 2131231248;
        public static int ic_restore = 2131231278;
        public static int ic_restore_white = 2131231279;
        public static int bg_deferred_app_widget = 2131231003;
        public static int ic_close = 2131231200;
        public static int ic_undo = 2131231365;
        public static int bg_round_search_section_alpha = 2131231014;
        public static int ic_lock_color = 2131231249;
        public static int ic_share = 2131231342;
        public static int bg_permission_round = 2131231013;
        public static int bg_lock_noty_counter = 2131231007;
        public static int bg_lock_noty_header = 2131231008;
        public static int bg_lock_noty_header_dark = 2131231009;
        public static int bg_lock_noty_last_dark = 2131231011;
        public static int bg_lock_noty_last = 2131231010;
        public static int ic_check_white = 2131231196;
        public static int ic_backup = 2131231182;
        public static int ic_icon_change = 2131231236;
        public static int ic_file_restore = 2131231231;
    }

    public static final class dimen {
        private dimen() {}

        public static int app_icon_size = 2131165310;
        public static int hide_apps_icon_size = 2131165457;
        public static int hide_apps_icon_margin = 2131165456;
        public static int edit_dialog_min_width = 2131165398;
        public static int icon_pack_icon_size = 2131165481;
        public static int custom_app_icon_size = 2131165350;
        public static int custom_app_icon_margin = 2131165349;
        public static int grid_item_spacing = 2131165451;
    }

    public static final class id {
        private id() {}

        public static int editText = 2131296666;
        public static int logoImageView = 2131297042;
        public static int titleTextView = 2131297401;
        public static int messageTextView = 2131297061;
        public static int appNameHeaderTextView = 2131296383;
        public static int el = 2131296677;
        public static int row = 2131297225;
        public static int icon = 2131296770;
        public static int tv_app_name = 2131297417;
        public static int btn_done = 2131296467;
        public static int btn_cancel = 2131296461;
        public static int lin_home = 2131296978;
        public static int reset_name_button = 2131297215;
        public static int button_bar = 2131296492;
        public static int preview = 2131297173;
        public static int center = 2131296539;
        public static int arrow = 2131296410;
        public static int image_avatar = 2131296852;
        public static int text_request = 2131297382;
        public static int smallIconImageView = 2131297304;
        public static int lin_app_drawer = 2131296915;
        public static int lin_hideapps = 2131296977;
        public static int lin_locker = 2131296994;
        public static int main_bg = 2131297046;
        public static int lock = 2131297040;
        public static int lin_weather = 2131297021;
        public static int lin_restart = 2131297001;
        public static int lin_gesture = 2131296960;
        public static int lin_gesture_home_action = 2131296967;
        public static int lin_gesture_dm = 2131296961;
        public static int cb_gesture_one_finger_down = 2131296531;
        public static int cb_gesture_two_finger_down = 2131296532;
        public static int divider_gesture_dm = 2131296639;
        public static int tv_display_sub_show_24time = 2131297430;
        public static int cb_desktop_show_24time = 2131296518;
        public static int im_desktop__shadow = 2131296802;
        public static int lin_display = 2131296944;
        public static int lin_desktop_show_24time = 2131296939;
        public static int im_general_notification = 2131296817;
        public static int tv_general_notification_summery_counter = 2131297435;
        public static int tv_general_notification_summery = 2131297434;
        public static int lin_general_notification_counter = 2131296957;
        public static int cb_general_notification_counter = 2131296528;
        public static int lin_general_transparent_navigation_bar = 2131296958;
        public static int lin_general_auto_add_shortcuts = 2131296955;
        public static int lin_desktop = 2131296937;
        public static int im_desktop = 2131296801;
        public static int im_desktop_show_24time = 2131296803;
        public static int lin_about = 2131296913;
        public static int lin_wallpapers = 2131297020;
        public static int lin_themes = 2131297017;
        public static int lin_help = 2131296975;
        public static int lin_set_home = 2131297013;
        public static int lin_social = 2131297015;
        public static int lin_rate = 2131296999;
        public static int lin_permission = 2131296997;
        public static int lin_general = 2131296954;
        public static int cb_general_auto_add_shortcuts = 2131296527;
        public static int hide_app_checkbox = 2131296743;
        public static int hide_app_icon = 2131296746;
        public static int hide_app_name = 2131296747;
        public static int hide_app_class_name = 2131296744;
        public static int hide_app_container = 2131296745;
        public static int activity_hide_apps_progress = 2131296350;
        public static int activity_hide_apps_recycler_view = 2131296351;
        public static int passlock_layout = 2131297155;
        public static int pattern_layout = 2131297158;
        public static int btn_forgot = 2131296468;
        public static int btn_hide = 2131296469;
        public static int app_icon = 2131296391;
        public static int icon_picker_frame = 2131296786;
        public static int app_title = 2131296399;
        public static int item_icon_pack_container = 2131296881;
        public static int item_icon_pack_name = 2131296882;
        public static int tvChild = 2131297414;
        public static int lean_item_app_icon = 2131296906;
        public static int progress_circular = 2131297179;
        public static int progress_bar = 2131297178;
        public static int remote_view_parent = 2131297211;
        public static int notificationItemLayout = 2131297100;
        public static int backup_item = 2131296422;
        public static int sw_gesture_dm = 2131297343;
        public static int desk_bg = 2131296604;
        public static int lin_iconsize = 2131296979;
        public static int tv_sub_gridsize = 2131297465;
        public static int tv_battery_note = 2131297427;
        public static int lin_batteryOpt = 2131296934;
        public static int lin__batteryOpt = 2131296912;
        public static int icon_picker_recycler_view = 2131296788;
        public static int menu_custom_icon_reset = 2131297057;
        public static int div_permission = 2131296634;
        public static int cb_desktop_show_leftpage = 2131296519;
        public static int lin_desktop_show_leftpage = 2131296940;
        public static int im_desktop_show_leftpage = 2131296804;
        public static int packageNameText = 2131297120;
        public static int package_icon = 2131297121;
        public static int icon_err = 2131296779;
        public static int wallpaper_1 = 2131297507;
        public static int wallpaper_2 = 2131297508;
        public static int im_about = 2131296793;
        public static int im_locker = 2131296833;
        public static int im_hideapps = 2131296827;
        public static int lin_general_two_line = 2131296959;
        public static int cb_general_two_line = 2131296530;
        public static int cb_desktop_showwidget = 2131296521;
        public static int lin_desktop_showwidget = 2131296942;
        public static int im_desktop_showwidget = 2131296806;
        public static int locker_divider = 2131297041;
        public static int recycler_lock_notifications = 2131297206;
        public static int ic_arrow_applock = 2131296769;
        public static int lin_applock = 2131296917;
        public static int applock_divider = 2131296401;
        public static int im_applock = 2131296795;
        public static int cb_desktop_showweather = 2131296520;
        public static int lin_desktop_showweather = 2131296941;
        public static int im_desktop_showweather = 2131296805;
        public static int divider_search = 2131296640;
        public static int lin_search = 2131297002;
        public static int im_search = 2131296837;
        public static int cb_general_transparent_navigation_bar = 2131296529;
        public static int page1 = 2131297125;
        public static int page2 = 2131297126;
        public static int wallpaper = 2131297506;
        public static int im_restart = 2131296836;
        public static int action_restore_backup = 2131296342;
        public static int action_new_backup = 2131296335;
        public static int local_backup_title = 2131297038;
        public static int icon_list_recycler_view = 2131296782;
        public static int icon_change = 2131296778;
        public static int icon_picker_container = 2131296784;
        public static int icon_picker_loading_container = 2131296787;
        public static int loading_progress_bar = 2131297036;
        public static int icon_picker_filter = 2131296785;
        public static int menu_unhide = 2131297059;
        public static int lin_gesture_double_tap_to_lock = 2131296963;
        public static int preview_container = 2131297174;
        public static int app_grid = 2131296390;
        public static int lean_item_app_icon_container = 2131296907;
        public static int tvParent = 2131297415;
        public static int im_batteryOpt = 2131296798;
        public static int im_clear_all_notification = 2131296799;
        public static int im_drawer = 2131296807;
        public static int im_gesture = 2131296818;
        public static int im_help = 2131296826;
        public static int im_home = 2131296828;
        public static int im_info_battery = 2131296830;
        public static int im_permission = 2131296834;
        public static int im_rate = 2131296835;
        public static int im_social = 2131296841;
        public static int im_thems = 2131296846;
        public static int im_weather = 2131296848;
        public static int intro_layout = 2131296875;
        public static int lin_general_notification = 2131296956;
        public static int lin_gesture_one_finger_down = 2131296969;
        public static int lin_gesture_two_finger_down = 2131296971;
    }

    public static final class layout {
        private layout() {}

        public static int fragment_display = 2131493005;
        public static int fragment_general = 2131493010;
        public static int fragment_gesture_new = 2131493011;
        public static int fragment_settings = 2131493021;
        public static int backup_item = 2131492963;
        public static int backup_menu = 2131492964;
        public static int lean_activity_hide_apps = 2131493087;
        public static int fragment_hidden_apps = 2131493014;
        public static int inclide_layout_permission = 2131493041;
        public static int service_overlay_applock = 2131493164;
        public static int activity_applock = 2131492894;
        public static int layout_parent_perm = 2131493079;
        public static int layout_child_perm = 2131493061;
        public static int lean_item_hide_app = 2131493092;
        public static int fragment_hide_apps = 2131493016;
        public static int lean_activity_icon_pack_list = 2131493088;
        public static int lean_item_icon_pack = 2131493093;
        public static int edit_dialog = 2131492991;
        public static int edit_dialog_item = 2131492992;
        public static int lean_activity_icon_picker = 2131493089;
        public static int lean_item_app_icon = 2131493091;
        public static int layout_splash_wallpaper = 2131493084;
        public static int layout_notification_compat = 2131493077;
        public static int lean_activity_timeout = 2131493090;
        public static int lock_notification_item = 2131493097;
        public static int lock_notification_item_dark = 2131493098;
        public static int lock_notification_header = 2131493095;
        public static int lock_notification_header_dark = 2131493096;
    }

    public static final class menu {
        private menu() {}

        public static int lean_menu_icon_picker = 2131558405;
        public static int app_hide_menu = 2131558401;
        public static int menu_lock = 2131558406;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_notification = 2131623940;
    }

    public static final class string {
        private string() {}

        public static int default_web_client_id = 2131820823;
        public static int derived_app_name = 2131820828;
        public static int firebase_database_url = 2131820960;
        public static int gcm_defaultSenderId = 2131821006;
        public static int google_api_key = 2131821043;
        public static int google_app_id = 2131821044;
        public static int google_crash_reporting_api_key = 2131821045;
        public static int google_storage_bucket = 2131821046;
        public static int project_id = 2131821431;
    }

    public static final class xml {
        private xml() {}

        public static int default_screen_1 = 2132017155;
        public static int device_admin = 2132017161;
    }
}

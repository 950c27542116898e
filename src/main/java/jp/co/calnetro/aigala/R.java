package jp.co.calnetro.aigala;

public final class R {
    private R() {}

    public static final class anim {
        public static final int anim_no = 2130771980;

        public static final int enter_from_bottom = 2130771997;

        public static final int exit_to_bottom = 2130771998;

        private anim() {}
    }

    public static final class color {
        public static final int black = 2131034145;

        public static final int color_accent = 2131034165;

        public static final int dark = 2131034194;

        public static final int gray = 2131034241;

        public static final int ic_launcher_background = 2131034244;

        public static final int pitch_black = 2131034327;

        public static final int pitch_black_50 = 2131034328;

        public static final int purple_200 = 2131034337;

        public static final int purple_500 = 2131034338;

        public static final int purple_700 = 2131034339;

        public static final int teal_200 = 2131034353;

        public static final int teal_700 = 2131034354;

        public static final int white = 2131034359;

        public static final int white_opaque = 2131034360;

        private color() {}
    }

    public static final class dimen {
        public static final int fab_margin = 2131099808;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_close = 2131165335;

        public static final int ic_launcher_background = 2131165336;

        public static final int ic_launcher_foreground = 2131165337;

        public static final int icon_back = 2131165342;

        public static final int round_outline = 2131165381;

        public static final int round_top_outline = 2131165382;

        private drawable() {}
    }

    public static final class font {
        public static final int my_roboto = 2131230720;

        public static final int roboto = 2131230721;

        public static final int roboto_black = 2131230722;

        private font() {}
    }

    public static final class id {
        public static final int action_settings = 2131296321;

        public static final int auth_webview = 2131296336;

        public static final int btn = 2131296356;

        public static final int header = 2131296457;

        public static final int line2 = 2131296484;

        public static final int posterOverlayDeleteButton = 2131296552;

        public static final int progress = 2131296553;

        public static final int webview = 2131296687;

        private id() {}
    }

    public static final class layout {
        public static final int activity_image_viewer = 2131492892;

        public static final int activity_main = 2131492893;

        public static final int activity_webauth = 2131492894;

        private layout() {}
    }

    public static final class menu {
        public static final int menu_main = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;

        public static final int ic_launcher_background = 2131623937;

        public static final int ic_launcher_foreground = 2131623938;

        public static final int ic_launcher_monochrome = 2131623939;

        public static final int ic_launcher_round = 2131623940;

        public static final int ic_shortcut_chats = 2131623941;

        public static final int ic_shortcut_search = 2131623942;

        public static final int notification = 2131623943;

        private mipmap() {}
    }

    public static final class string {
        public static final int action_settings = 2131820571;

        public static final int adjust_environment = 2131820572;

        public static final int api_end_point = 2131820574;

        public static final int app_center_secret = 2131820575;

        public static final int app_name = 2131820576;

        public static final int auth_host = 2131820578;

        public static final int auth_path = 2131820579;

        public static final int auth_provider = 2131820580;

        public static final int auth_scheme = 2131820581;

        public static final int auth_title = 2131820582;

        public static final int brand = 2131820584;

        public static final int default_web_client_id = 2131820639;

        public static final int entry_point = 2131820640;

        public static final int facebook_app_id = 2131820645;

        public static final int file_chooser = 2131820650;

        public static final int firebase_host1 = 2131820651;

        public static final int firebase_host2 = 2131820652;

        public static final int first_fragment_label = 2131820653;

        public static final int gcm_defaultSenderId = 2131820654;

        public static final int google_api_key = 2131820655;

        public static final int google_app_id = 2131820656;

        public static final int google_billing_error = 2131820657;

        public static final int google_billing_not_support_purchase = 2131820658;

        public static final int google_crash_reporting_api_key = 2131820659;

        public static final int google_storage_bucket = 2131820660;

        public static final int hello_first_fragment = 2131820661;

        public static final int hello_second_fragment = 2131820662;

        public static final int next = 2131820705;

        public static final int open_external_warning_message = 2131820706;

        public static final int previous = 2131820712;

        public static final int project_id = 2131820713;

        public static final int recharge_data_error = 2131820714;

        public static final int recharge_delay_error = 2131820715;

        public static final int recharge_delay_tip = 2131820716;

        public static final int remote_notification_channel_description = 2131820717;

        public static final int remote_notification_channel_name = 2131820718;

        public static final int request_permission_message = 2131820719;

        public static final int request_permission_message1 = 2131820720;

        public static final int request_permission_toast_message = 2131820721;

        public static final int request_permission_warning_message = 2131820722;

        public static final int request_storage_toast_message = 2131820723;

        public static final int second_fragment_label = 2131820725;

        public static final int sharing_chooser_subject = 2131820726;

        public static final int unread_msg_update_channel_description = 2131820728;

        public static final int unread_msg_update_channel_name = 2131820729;

        public static final int unread_msg_update_content_title = 2131820730;

        private string() {}
    }

    public static final class style {
        public static final int Theme_Auth = 2131886508;

        public static final int Theme_MyApplication = 2131886564;

        public static final int Theme_MyApplication_AlertDialog = 2131886565;

        public static final int Theme_MyApplication_AppBarOverlay = 2131886566;

        public static final int Theme_MyApplication_Base = 2131886567;

        public static final int Theme_MyApplication_DayNight = 2131886568;

        public static final int Theme_MyApplication_DayNight_AlertDialog = 2131886569;

        public static final int Theme_MyApplication_DayNight_Base = 2131886570;

        public static final int Theme_MyApplication_PopupOverlay = 2131886571;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;

        public static final int data_extraction_rules = 2132017154;

        public static final int network_security_config = 2132017157;

        public static final int provider_paths = 2132017158;

        private xml() {}
    }
}

package tr.com.zenmeria.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099720;
        public static int sz_notification_accent = 2131099756;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230842;
        public static int ic_launcher_foreground = 2131230843;
        public static int ic_launcher_monochrome = 2131230844;
        public static int ic_sc_create = 2131230845;
        public static int ic_sc_messages = 2131230846;
        public static int ic_sc_reels = 2131230847;
        public static int ic_sc_story = 2131230848;
        public static int ic_stat_zenmeria = 2131230849;
        public static int splash = 2131230864;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689510;
        public static int com_google_firebase_crashlytics_version_control_info = 2131689511;
        public static int custom_url_scheme = 2131689532;
        public static int gcm_defaultSenderId = 2131689545;
        public static int google_api_key = 2131689549;
        public static int google_app_id = 2131689550;
        public static int google_crash_reporting_api_key = 2131689551;
        public static int google_storage_bucket = 2131689552;
        public static int package_name = 2131689554;
        public static int project_id = 2131689555;
        public static int sc_create_long = 2131689556;
        public static int sc_create_short = 2131689557;
        public static int sc_messages_long = 2131689558;
        public static int sc_messages_short = 2131689559;
        public static int sc_reels_long = 2131689560;
        public static int sc_reels_short = 2131689561;
        public static int sc_story_long = 2131689562;
        public static int sc_story_short = 2131689563;
        public static int title_activity_main = 2131689566;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int shortcuts = 2131886083;
    }
}

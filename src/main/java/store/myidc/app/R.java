package store.myidc.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int site_url = 2131558445;
        public static int offline_title = 2131558441;
        public static int offline_message = 2131558439;
        public static int offline_retry = 2131558440;
        public static int download_started = 2131558438;
        public static int quit_confirm = 2131558443;
        public static int chooser_title = 2131558437;
        public static int permission_camera_needed = 2131558442;
        public static int camera_unavailable = 2131558436;
    }
    public static final class id {
        private id() {}
        public static int webView = 2131230902;
        public static int swipeRefresh = 2131230868;
        public static int progressBar = 2131230834;
        public static int offlineView = 2131230831;
        public static int btnRetry = 2131230785;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class color {
        private color() {}
        public static int brand_accent = 2131034145;
        public static int brand_primary = 2131034146;
        public static int brand_primary_dark = 2131034147;
        public static int ic_launcher_background = 2131034168;
        public static int text_dark = 2131034203;
        public static int text_muted = 2131034204;
        public static int white = 2131034207;
    }
    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 2131165291;
        public static int splash_background = 2131165290;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher = 2131492864;
    }
    public static final class style {
        private style() {}
        public static int Theme_Myidc = 2131624202;
        public static int Theme_Myidc_Splash = 2131624203;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}

package com.welvatra.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_accent = 0x7f020002;
        public static int brand_bg = 0x7f020003;
        public static int brand_border = 0x7f020004;
        public static int brand_fg = 0x7f020005;
        public static int brand_muted = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int btn_retry = 0x7f040000;
        public static int ic_kv_monogram = 0x7f04001c;
        public static int ic_launcher_background = 0x7f04001d;
        public static int ic_notification = 0x7f04001e;
        public static int progress_bar = 0x7f04002c;
        public static int splash_background = 0x7f04002d;

        private drawable() {}
    }

    public static final class id {
        public static int error_message = 0x7f05002f;
        public static int error_view = 0x7f050030;
        public static int fix_webview = 0x7f050031;
        public static int open_in_browser = 0x7f050041;
        public static int progress = 0x7f050042;
        public static int retry = 0x7f050043;
        public static int root = 0x7f050046;
        public static int splash = 0x7f050047;
        public static int web = 0x7f05005c;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        public static int activity_no_webview = 0x7f070001;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int channel_codes = 0x7f0a0009;
        public static int channel_codes_desc = 0x7f0a000a;
        public static int channel_orders = 0x7f0a000b;
        public static int channel_orders_desc = 0x7f0a000c;
        public static int channel_payments = 0x7f0a000d;
        public static int channel_payments_desc = 0x7f0a000e;
        public static int choose_file = 0x7f0a000f;
        public static int code_copied = 0x7f0a0010;
        public static int copy_code = 0x7f0a0023;
        public static int download_failed = 0x7f0a0024;
        public static int download_saved = 0x7f0a0025;
        public static int downloading = 0x7f0a0026;
        public static int exit_hint = 0x7f0a0027;
        public static int gcm_defaultSenderId = 0x7f0a0029;
        public static int google_api_key = 0x7f0a002a;
        public static int google_app_id = 0x7f0a002b;
        public static int google_crash_reporting_api_key = 0x7f0a002c;
        public static int google_storage_bucket = 0x7f0a002d;
        public static int no_app_for_link = 0x7f0a002e;
        public static int no_webview_browser = 0x7f0a002f;
        public static int no_webview_fix = 0x7f0a0030;
        public static int no_webview_message = 0x7f0a0031;
        public static int no_webview_title = 0x7f0a0032;
        public static int offline_message = 0x7f0a0033;
        public static int offline_no_network = 0x7f0a0034;
        public static int offline_title = 0x7f0a0035;
        public static int project_id = 0x7f0a0036;
        public static int push_code_body = 0x7f0a0037;
        public static int push_default_body = 0x7f0a0038;
        public static int push_default_title = 0x7f0a0039;
        public static int retry = 0x7f0a003a;
        public static int splash_tagline = 0x7f0a003b;
        public static int update_later = 0x7f0a003d;
        public static int update_message = 0x7f0a003e;
        public static int update_now = 0x7f0a003f;
        public static int update_title = 0x7f0a0040;
        public static int update_title_versioned = 0x7f0a0041;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;

        private xml() {}
    }
}

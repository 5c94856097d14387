package com.zenriro.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int change_source = 0x7f0c0003;
        public static int all_channels = 0x7f0c0000;
        public static int xtream_title = 0x7f0c0044;
        public static int m3u_title = 0x7f0c003c;
        public static int server_hint = 0x7f0c003f;
        public static int username_hint = 0x7f0c0043;
        public static int password_hint = 0x7f0c003d;
        public static int m3u_hint = 0x7f0c003b;
        public static int player_error = 0x7f0c003e;
        public static int back_hint = 0x7f0c0002;
        public static int source_title = 0x7f0c0041;
        public static int source_subtitle = 0x7f0c0040;
        public static int connect = 0x7f0c0004;
        public static int loading = 0x7f0c003a;
        public static int load_m3u = 0x7f0c0039;
    }

    public static final class color {
        private color() {}
        public static int background = 0x7f030005;
        public static int surface = 0x7f030014;
        public static int surface_elevated = 0x7f030015;
        public static int surface_focused = 0x7f030016;
        public static int accent = 0x7f030000;
        public static int accent_dim = 0x7f030001;
        public static int accent_soft = 0x7f030002;
        public static int text_primary = 0x7f030017;
        public static int text_secondary = 0x7f030018;
        public static int text_tertiary = 0x7f030019;
        public static int divider = 0x7f030006;
        public static int live_badge = 0x7f03000f;
        public static int warning = 0x7f03001a;
        public static int error = 0x7f030007;
        public static int rating_gold = 0x7f030012;
        public static int success = 0x7f030013;
    }

    public static final class drawable {
        private drawable() {}
        public static int screen_gradient = 0x7f050067;
        public static int focusable_card = 0x7f050053;
        public static int round_tile = 0x7f050066;
        public static int input_background = 0x7f050056;
        public static int channel_item = 0x7f050001;
        public static int preview_panel = 0x7f050065;
        public static int source_panel = 0x7f05006a;
        public static int sidebar_item = 0x7f050069;
        public static int settings_tile = 0x7f050068;
        public static int poster_card = 0x7f050064;
        public static int logo_badge = 0x7f050057;
        public static int utility_button = 0x7f05006c;
        public static int tv_banner = 0x7f05006b;
        public static int ic_parental_lock_open = 0x7f050055;
        public static int ic_parental_lock_closed = 0x7f050054;
        public static int app_icon = 0x7f050000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}

package com.business.goter;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f060022;
        public static int brand_navy = 0x7f060023;
        public static int colorAccent = 0x7f060032;
        public static int colorPrimary = 0x7f060033;
        public static int colorPrimaryDark = 0x7f060034;
        public static int ic_launcher_bg_custom = 0x7f060065;
        public static int white = 0x7f06030e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f080096;
        public static int ic_launcher_foreground = 0x7f080097;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 0x7f110210;
        public static int TzTheme = 0x7f1102ec;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;
    }
}

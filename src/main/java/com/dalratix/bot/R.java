package com.dalratix.bot;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f04000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground_logo = 0x7f06001b;
        public static int logo_facebook = 0x7f06001c;
        public static int logo_google = 0x7f06001d;
        public static int logo_mark = 0x7f06001e;
        public static int logo_whatsapp = 0x7f06001f;
        public static int dalratix_aqs = 0x7f060020;
        public static int icon_camera = 0x7f060021;
        public static int icon_image = 0x7f060022;
        public static int icon_paste = 0x7f060023;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int asset_statements = 0x7f0b0002;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DalratixBot = 0x7f0c0008;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int file_paths = 0x7f0e0002;

        private xml() {
        }
    }
}

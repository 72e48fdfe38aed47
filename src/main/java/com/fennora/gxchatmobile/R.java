package com.fennora.gxchatmobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_control_highlight = 0x7f05001d;
        public static int app_icon = 0x7f05001e;
        public static int app_on_primary = 0x7f05001f;
        public static int app_on_surface = 0x7f050020;
        public static int app_primary = 0x7f050021;
        public static int app_primary_variant = 0x7f050022;
        public static int app_secondary_variant = 0x7f050023;
        public static int app_surface = 0x7f050024;
        public static int app_text_highlight = 0x7f050025;
        public static int app_transparent = 0x7f050026;
        public static int black = 0x7f050037;
        public static int white = 0x7f050481;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_app_chevron_right = 0x7f0700c4;
        public static int ic_app_nav_chats = 0x7f0700c5;
        public static int ic_app_nav_contacts = 0x7f0700c6;
        public static int ic_app_nav_profile = 0x7f0700c7;
        public static int ic_app_nav_servers = 0x7f0700c8;
        public static int ic_app_nav_settings = 0x7f0700c9;
        public static int ic_launcher_background = 0x7f07010e;
        public static int ic_launcher_foreground = 0x7f07010f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GxChatMobile = 0x7f100270;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}

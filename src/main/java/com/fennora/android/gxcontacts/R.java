package com.fennora.android.gxcontacts;

/** {@code com.fennora.android.gxcontacts} resource ids. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int gxcontacts_module_name = 0x7f0f02fe;
    }

    public static final class color {
        private color() {}

        public static int gxcontacts_active_ring = 0x7f0500fd;
        public static int gxcontacts_avatar_bg = 0x7f0500fe;
        public static int gxcontacts_background = 0x7f0500ff;
        public static int gxcontacts_brand_primary = 0x7f050100;
        public static int gxcontacts_chat_list_hover = 0x7f050101;
        public static int gxcontacts_header_border = 0x7f050102;
        public static int gxcontacts_icon = 0x7f050103;
        public static int gxcontacts_list_divider = 0x7f050104;
        public static int gxcontacts_list_row_selected = 0x7f050105;
        public static int gxcontacts_muted = 0x7f050106;
        public static int gxcontacts_on_primary = 0x7f050107;
        public static int gxcontacts_search_field = 0x7f050108;
        public static int gxcontacts_search_focus_border = 0x7f050109;
        public static int gxcontacts_surface = 0x7f05010a;
        public static int gxcontacts_text_primary = 0x7f05010b;
        public static int gxcontacts_text_secondary = 0x7f05010c;
    }

    public static final class dimen {
        private dimen() {}

        public static int gxcontacts_list_search_radius = 0x7f0600ac;
    }

    public static final class drawable {
        private drawable() {}

        public static int gxcontacts_list_row_background = 0x7f0700bb;
        public static int gxcontacts_search_background = 0x7f0700bc;
        public static int ic_gxcontacts_search_24 = 0x7f07010c;
    }
}

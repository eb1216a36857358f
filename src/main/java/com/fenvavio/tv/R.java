package com.fenvavio.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int shed_mark = 0x7f050067;
        public static int banner = 0x7f050001;
        public static int ic_launcher_fg = 0x7f050059;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        private string() {}
    }

    public static final class color {
        public static int bg     = 0x7f030003;
        public static int accent = 0x7f030000;
        public static int icon_bg = 0x7f03000d;
        private color() {}
    }

    public static final class style {
        public static int Theme_Matchday = 0x7f0d002f;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }

    public static final class font {
        public static int barlow_condensed_bold     = 0x7f060000;
        public static int barlow_condensed_semibold = 0x7f060001;
        public static int inter_regular     = 0x7f060005;
        public static int inter_medium      = 0x7f060004;
        public static int inter_semibold    = 0x7f060006;
        public static int inter_bold        = 0x7f060002;
        public static int inter_extrabold   = 0x7f060003;
        private font() {}
    }
}

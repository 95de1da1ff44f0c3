package com.draritix.quran;

public final class R {
    public static final class id {
        public static final int widgetAyah = 0x7f040005;
        public static final int widgetRef = 0x7f040006;
        public static final int widgetWird = 0x7f040008;
        public static final int nName = 0x7f040003;
        public static final int nText = 0x7f040004;
        public static final int nBadge = 0x7f040001;
        public static final int nArc = 0x7f040000;
        public static final int widgetRoot = 0x7f040007;
        public static final int nBtn = 0x7f040002;
    }
    public static final class string {
        public static final int app_name = 0x7f080000;
        public static final int arc_desc = 0x7f080001;
        public static final int notif_prayer = 0x7f080004;
        public static final int notif_now = 0x7f080002;
        public static final int notif_open = 0x7f080003;
        public static final int widget_desc = 0x7f080005;
    }
    public static final class color {
        public static final int bg = 0x7f020000;
        public static final int ic_launcher_background = 0x7f020001;
        public static final int splash_bg = 0x7f020002;
        public static final int splash_green = 0x7f020003;
    }
    public static final class xml {
        public static final int file_paths = 0x7f0a0000;
        public static final int widget_info = 0x7f0a0001;
    }
    public static final class anim {
        public static final int fade_in = 0x7f010000;
        public static final int fade_out = 0x7f010001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f090000;
    }
    public static final class raw {
        public static final int adhan_1 = 0x7f070000;
        public static final int adhan_2 = 0x7f070001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
        public static final int ic_launcher_background = 0x7f060001;
        public static final int ic_launcher_foreground = 0x7f060002;
        public static final int ic_launcher_monochrome = 0x7f060003;
        public static final int ic_launcher_round = 0x7f060004;
    }
    public static final class layout {
        public static final int notif_prayer = 0x7f050000;
        public static final int widget = 0x7f050001;
    }
    public static final class drawable {
        public static final int basmala = 0x7f030000;
        public static final int launch_bg = 0x7f030001;
        public static final int notif_badge = 0x7f030002;
        public static final int notif_bg = 0x7f030003;
        public static final int splash_bg = 0x7f030004;
        public static final int splash_blank = 0x7f030005;
        public static final int splash_book_00 = 0x7f030006;
        public static final int splash_book_01 = 0x7f030007;
        public static final int splash_book_02 = 0x7f030008;
        public static final int splash_book_03 = 0x7f030009;
        public static final int splash_book_04 = 0x7f03000a;
        public static final int splash_book_05 = 0x7f03000b;
        public static final int splash_book_06 = 0x7f03000c;
        public static final int splash_book_07 = 0x7f03000d;
        public static final int splash_book_08 = 0x7f03000e;
        public static final int splash_book_09 = 0x7f03000f;
        public static final int splash_book_10 = 0x7f030010;
        public static final int splash_book_11 = 0x7f030011;
        public static final int splash_book_12 = 0x7f030012;
        public static final int splash_book_13 = 0x7f030013;
        public static final int splash_book_14 = 0x7f030014;
        public static final int splash_book_15 = 0x7f030015;
        public static final int splash_book_16 = 0x7f030016;
        public static final int splash_book_17 = 0x7f030017;
        public static final int splash_book_18 = 0x7f030018;
        public static final int splash_book_19 = 0x7f030019;
        public static final int splash_book_20 = 0x7f03001a;
        public static final int splash_book_21 = 0x7f03001b;
        public static final int splash_book_22 = 0x7f03001c;
        public static final int splash_book_23 = 0x7f03001d;
        public static final int splash_book_24 = 0x7f03001e;
        public static final int splash_book_25 = 0x7f03001f;
        public static final int splash_book_26 = 0x7f030020;
        public static final int splash_book_27 = 0x7f030021;
        public static final int splash_book_28 = 0x7f030022;
        public static final int splash_book_29 = 0x7f030023;
        public static final int splash_book_still = 0x7f030024;
        public static final int splash_field = 0x7f030025;
        public static final int splash_hero = 0x7f030026;
        public static final int splash_icon = 0x7f030027;
        public static final int widget_bg = 0x7f030028;
    }
}

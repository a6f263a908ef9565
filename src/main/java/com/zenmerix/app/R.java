package com.zenmerix.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f080050;
        public static int ic_launcher_background = 0x7f0800b2;
        public static int ic_launcher_foreground = 0x7f0800b3;
        public static int splash = 0x7f0800c2;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f100023;
        public static int package_name = 0x7f100094;
        public static int custom_url_scheme = 0x7f10003b;

        public static int bg_box = 0x7f100029;
        public static int color_white = 0x7f100038;
        public static int color_yellow = 0x7f100039;
        public static int color_cyan = 0x7f100036;
        public static int color_green = 0x7f100037;
        public static int bg_outline = 0x7f10002a;
        public static int off = 0x7f100091;
        public static int sub_size = 0x7f1000c3;
        public static int size_s = 0x7f1000b1;
        public static int size_m = 0x7f1000b0;
        public static int size_l = 0x7f1000af;
        public static int size_xl = 0x7f1000b2;
        public static int sub_color = 0x7f1000be;
        public static int sub_bg = 0x7f1000bd;
        public static int sub_mode_always = 0x7f1000c0;
        public static int sub_mode_foreign = 0x7f1000c1;
        public static int sub_mode_off = 0x7f1000c2;
        public static int audio_default = 0x7f100026;
        public static int lang_2 = 0x7f100077;
        public static int lang_1 = 0x7f100076;
        public static int rec_starting = 0x7f1000a5;
        public static int rec_row_off = 0x7f1000a3;
        public static int rec_record = 0x7f1000a1;
        public static int rec_stopped = 0x7f1000a7;
        public static int rec_stop = 0x7f1000a6;
        public static int loading = 0x7f100079;
        public static int attempt = 0x7f100024;
        public static int offline = 0x7f100092;
        public static int connection_lost = 0x7f10003a;
        public static int next = 0x7f10008a;
        public static int later = 0x7f100078;
        public static int waiting_network = 0x7f1000d6;
        public static int resumed = 0x7f1000aa;
        public static int playback_error = 0x7f100096;
        public static int settings_hint_touch = 0x7f1000ad;
        public static int options = 0x7f100093;
        public static int rec_channel = 0x7f10009c;
        public static int rec_notification = 0x7f10009f;
        public static int rec_notification_many = 0x7f1000a0;
        public static int rec_until = 0x7f1000a8;
        public static int rec_recording_until = 0x7f1000a2;
        public static int rec_conn_warning = 0x7f10009d;
        public static int pt_setting = 0x7f10009b;
        public static int pt_auto = 0x7f100099;
        public static int pt_off = 0x7f10009a;
        public static int afr_switched = 0x7f100021;
        public static int single_audio = 0x7f1000ae;
        public static int afr_setting = 0x7f100020;
        public static int afr_always = 0x7f10001b;
        public static int afr_premium = 0x7f10001d;
        public static int afr_seamless = 0x7f10001e;
        public static int sub_delay = 0x7f1000bf;
        public static int audio_delay = 0x7f100027;
        public static int format_stretch = 0x7f100074;
        public static int format_zoom = 0x7f100075;
        public static int picture_format = 0x7f100095;
        public static int format_fit = 0x7f100073;
        public static int tv_home_favorites = 0x7f1000d5;
        public static int sleep_warn = 0x7f1000b5;
        public static int sleep_timer = 0x7f1000b4;
        public static int sleep_set = 0x7f1000b3;
        public static int mv_pick_hint = 0x7f100086;
        public static int mv_pick = 0x7f100085;
        public static int mv_screen = 0x7f100089;
        public static int mv_premium = 0x7f100087;
        public static int mv_impossible = 0x7f10007e;
        public static int mv_leave = 0x7f100081;
        public static int audio_now = 0x7f100028;
        public static int subs_now = 0x7f1000c4;
        public static int rec_no_guide = 0x7f10009e;
        public static int mv_conn_warning = 0x7f10007a;
        public static int no_epg = 0x7f10008c;
        public static int now = 0x7f100090;
        public static int ts_off = 0x7f1000ce;
        public static int ts_back_to_live = 0x7f1000c7;
        public static int rec_row_on = 0x7f1000a4;
        public static int audio = 0x7f100025;
        public static int subtitles = 0x7f1000c5;
        public static int reconnecting = 0x7f1000a9;
        public static int sub_auto = 0x7f1000bc;
        public static int afr_off = 0x7f10001c;
        public static int afr_seamless_old = 0x7f10001f;
        public static int categories = 0x7f100032;
        public static int category_hint = 0x7f100033;
        public static int category_hint_touch = 0x7f100034;
        public static int channels = 0x7f100035;
        public static int favorite = 0x7f100070;
        public static int favorite_added = 0x7f100071;
        public static int favorite_removed = 0x7f100072;
        public static int mv_empty = 0x7f10007b;
        public static int mv_hint_touch = 0x7f10007c;
        public static int mv_hint_tv = 0x7f10007d;
        public static int mv_layout_2 = 0x7f10007f;
        public static int mv_layout_4 = 0x7f100080;
        public static int mv_limited = 0x7f100082;
        public static int mv_no_decoder = 0x7f100083;
        public static int mv_no_picture = 0x7f100084;
        public static int mv_row = 0x7f100088;
        public static int no_channel_number = 0x7f10008b;
        public static int no_previous = 0x7f10008d;
        public static int no_subs = 0x7f10008e;
        public static int player_settings = 0x7f100097;
        public static int previous_channel = 0x7f100098;
        public static int settings_hint = 0x7f1000ac;
        public static int still_watching = 0x7f1000b7;
        public static int still_watching_hint = 0x7f1000b8;
        public static int still_watching_hint_touch = 0x7f1000b9;
        public static int still_watching_stop = 0x7f1000ba;
        public static int stream_info = 0x7f1000bb;
        public static int title_activity_main = 0x7f1000c6;
        public static int ts_hint_touch = 0x7f1000c8;
        public static int ts_hint_tv = 0x7f1000c9;
        public static int ts_live = 0x7f1000ca;
        public static int ts_live_button = 0x7f1000cb;
        public static int ts_locked = 0x7f1000cc;
        public static int ts_no_space = 0x7f1000cd;
        public static int ts_pause_button = 0x7f1000cf;
        public static int ts_pause_now = 0x7f1000d0;
        public static int ts_premium = 0x7f1000d1;
        public static int ts_setting = 0x7f1000d2;
        public static int ts_trimmed = 0x7f1000d3;
        public static int ts_unavailable = 0x7f1000d4;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int config = 0x7f130000;
    }
}

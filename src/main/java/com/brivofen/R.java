package com.brivofen;

public final class R {

    private R() {}

    public static final class color {
        public static int canvas_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_vpn = 0x7f040000;

        private drawable() {}
    }

    public static final class font {
        public static int inter_bold = 0x7f050000;
        public static int inter_medium = 0x7f050001;
        public static int inter_regular = 0x7f050002;
        public static int inter_semibold = 0x7f050003;
        public static int jetbrains_mono_medium = 0x7f050004;
        public static int jetbrains_mono_semibold = 0x7f050005;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int connect_button_connecting = 0x7f0a000b;
        public static int connect_button_off = 0x7f0a000c;
        public static int connect_button_on = 0x7f0a000d;
        public static int connection_failed = 0x7f0a000e;
        public static int connection_kill_switch_hint = 0x7f0a000f;
        public static int connection_protected = 0x7f0a0010;
        public static int connection_ready = 0x7f0a0011;
        public static int connection_securing = 0x7f0a0012;
        public static int connection_subtitle_protected = 0x7f0a0013;
        public static int connection_subtitle_unprotected = 0x7f0a0014;
        public static int location_change = 0x7f0a001a;
        public static int location_search_hint = 0x7f0a001b;
        public static int location_section_all = 0x7f0a001c;
        public static int location_section_recommended = 0x7f0a001d;
        public static int location_smart = 0x7f0a001e;
        public static int location_smart_subtitle = 0x7f0a001f;
        public static int location_title = 0x7f0a0020;
        public static int login_button = 0x7f0a0021;
        public static int login_create_account = 0x7f0a0022;
        public static int login_email = 0x7f0a0023;
        public static int login_error = 0x7f0a0024;
        public static int login_forgot = 0x7f0a0025;
        public static int login_keep_signed_in = 0x7f0a0026;
        public static int login_new_here = 0x7f0a0027;
        public static int login_password = 0x7f0a0028;
        public static int login_subtitle = 0x7f0a0029;
        public static int login_title = 0x7f0a002a;
        public static int notification_channel_description = 0x7f0a0066;
        public static int notification_channel_name = 0x7f0a0067;
        public static int settings_kill_switch_body = 0x7f0a006b - 1;
        public static int settings_kill_switch_title = 0x7f0a006b;
        public static int settings_logout = 0x7f0a006c;
        public static int settings_open_vpn_settings = 0x7f0a006d;
        public static int settings_title = 0x7f0a006e;
        public static int settings_version = 0x7f0a006f;
        public static int stat_data_down = 0x7f0a0070;
        public static int stat_data_up = 0x7f0a0071;
        public static int stat_ip = 0x7f0a0072;
        public static int stat_ping = 0x7f0a0073;
        public static int stat_protocol = 0x7f0a0074;
        public static int stat_protocol_value = 0x7f0a0075;
        public static int vpn_permission_required = 0x7f0a0080 - 8;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;

        private xml() {}
    }

    public static final class style {
        public static int Theme_BrivoFen = 0x7f0b000a;

        private style() {}
    }
}

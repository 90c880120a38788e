package com.soldavan.tunerpro.android;

public final class R {
    private R() {}

    public static final class color {
        public static int background_card = 0x7f05001d;
        public static int background_primary = 0x7f050022;
        public static int background_secondary = 0x7f050023;
        public static int pitch_accurate = 0x7f0502ef;
        public static int pitch_flat_darkest = 0x7f0502f0;
        public static int pitch_flat_deep = 0x7f0502f1;
        public static int pitch_flat_light = 0x7f0502f2;
        public static int pitch_flat_medium = 0x7f0502f3;
        public static int pitch_sharp_darkest = 0x7f0502f4;
        public static int pitch_sharp_deep = 0x7f0502f5;
        public static int pitch_sharp_light = 0x7f0502f6;
        public static int pitch_sharp_medium = 0x7f0502f7;
        public static int status_error = 0x7f050306;
        public static int status_paused = 0x7f050307;
        public static int status_playing = 0x7f050308;
        public static int status_recording = 0x7f050309;
        public static int status_warning = 0x7f05030a;
        public static int text_disabled = 0x7f050311;
        public static int text_primary = 0x7f050312;
        public static int text_secondary = 0x7f050313;
        public static int text_tertiary = 0x7f050314;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int base_frequency = 0x7f10001e;
        public static int cancel = 0x7f10002c;
        public static int cents_unit = 0x7f10002d;
        public static int clear = 0x7f100031;
        public static int clear_recording = 0x7f100032;
        public static int coming_soon_tooltip = 0x7f100036;
        public static int confirm = 0x7f100037;
        public static int file = 0x7f100040;
        public static int files = 0x7f100041;
        public static int format_base_frequency_hz = 0x7f100042;
        public static int format_deviation_with_unit = 0x7f100043;
        public static int format_language = 0x7f100044;
        public static int format_tonality = 0x7f100045;
        public static int format_volume_threshold = 0x7f100046;
        public static int format_volume_value = 0x7f100047;
        public static int grant_permission = 0x7f100048;
        public static int high = 0x7f10004a;
        public static int key = 0x7f10004f;
        public static int lang_en_us = 0x7f100050;
        public static int lang_zh_cn = 0x7f100051;
        public static int language = 0x7f100052;
        public static int low = 0x7f100053;
        public static int main_toolbar_title = 0x7f10009c;
        public static int major = 0x7f10009d;
        public static int medium = 0x7f1000b4;
        public static int menu = 0x7f1000b5;
        public static int microphone_permission_required = 0x7f1000b6;
        public static int minor = 0x7f1000b7;
        public static int mode = 0x7f1000b8;
        public static int no_pitch_detected = 0x7f1000f8;
        public static int pitch_standard = 0x7f100101;
        public static int play_pause = 0x7f100102;
        public static int recording = 0x7f100105;
        public static int reset = 0x7f100106;
        public static int settings = 0x7f10010c;
        public static int settings_hint = 0x7f10010d;
        public static int settings_title = 0x7f10010e;
        public static int start_recording = 0x7f100111;
        public static int start_recording_desc = 0x7f100112;
        public static int stop_recording = 0x7f100114;
        public static int stop_recording_desc = 0x7f100115;
        public static int stopped = 0x7f100116;
        public static int temperament = 0x7f100119;
        public static int temperament_equal = 0x7f10011a;
        public static int temperament_just = 0x7f10011b;
        public static int temperament_pythagorean = 0x7f10011c;
        public static int threshold_tip = 0x7f10011e;
        public static int tonality = 0x7f10011f;
        public static int volume_prefix = 0x7f100122;
        public static int volume_threshold = 0x7f100123;

        private string() {}
    }

    public static final class style {
        public static int Theme_ViolinTuner = 0x7f110274;

        private style() {}
    }
}

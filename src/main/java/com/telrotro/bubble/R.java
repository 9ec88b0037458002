package com.telrotro.bubble;

/**
 * Auto-generated R class
 */
public final class R {

    public static final class drawable {
        public static int bg_bubble = 0x7f07007a;
        public static int bg_button_gradient = 0x7f07007b;
        public static int bg_button_primary = 0x7f07007c;
        public static int bg_button_secondary = 0x7f07007d;
        public static int bg_button_stop = 0x7f07007e;
        public static int bg_button_warning = 0x7f07007f;
        public static int bg_color_item = 0x7f070080;
        public static int bg_edittext = 0x7f070081;
        public static int bg_edittext_dark = 0x7f070082;
        public static int bg_header_gradient = 0x7f070083;
        public static int bg_icon_glow = 0x7f070084;
        public static int bg_pin_dialog = 0x7f070085;
        public static int bg_status_card = 0x7f070086;
        public static int bg_step_number = 0x7f070087;
        public static int bg_steps_card = 0x7f070088;
        public static int bg_unlock_button = 0x7f070089;
        public static int bg_unlock_icon = 0x7f07008a;
        public static int bubble_glow = 0x7f070093;
        public static int ic_arrow_back = 0x7f070099;
        public static int ic_bubble = 0x7f07009b;
        public static int ic_bubble_large = 0x7f07009c;
        public static int ic_check = 0x7f0700a3;
        public static int ic_close = 0x7f0700a6;
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_lock = 0x7f0700ac;
        public static int ic_lock_open = 0x7f0700ad;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack = 0x7f080069;
        public static int btnSavePin = 0x7f08006a;
        public static int btnSettings = 0x7f08006b;
        public static int btnSubmitPin = 0x7f08006c;
        public static int btnToggleBubble = 0x7f08006d;
        public static int btnUnlock = 0x7f08006e;
        public static int bubbleIcon = 0x7f08006f;
        public static int colorContainer = 0x7f080087;
        public static int etConfirmPin = 0x7f0800c4;
        public static int etPin = 0x7f0800c5;
        public static int etUnlockPin = 0x7f0800c6;
        public static int pinLayout = 0x7f080179;
        public static int radioDark = 0x7f080180;
        public static int radioGroupTheme = 0x7f080181;
        public static int radioLight = 0x7f080182;
        public static int radioSystem = 0x7f080183;
        public static int seekBarTimer = 0x7f0801a3;
        public static int statusSubtext = 0x7f0801c9;
        public static int statusText = 0x7f0801ca;
        public static int switchAutoLock = 0x7f0801d0;
        public static int switchPinLock = 0x7f0801d1;
        public static int switchShakeLock = 0x7f0801d2;
        public static int switchShakeToLock = 0x7f0801d3;
        public static int touchBlocker = 0x7f0801fc;
        public static int tvLockMessage = 0x7f080209;
        public static int tvTimerValue = 0x7f08020a;
        public static int unlockArea = 0x7f08020e;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int layout_bubble = 0x7f0b0030;
        public static int layout_lock_overlay = 0x7f0b0031;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_BubbleLock = 0x7f100058;
        public static int Theme_BubbleLock = 0x7f100266;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }

    private R() {}

    public static final class color {
        public static int accent_color = 0x7f050019;
        public static int accent_color_dark = 0x7f05001a;
        public static int accent_gradient_end = 0x7f05001b;
        public static int accent_gradient_start = 0x7f05001c;
        public static int active_color = 0x7f05001f;
        public static int background_dark = 0x7f050022;
        public static int black = 0x7f050027;
        public static int bubble_blue = 0x7f05002e;
        public static int bubble_cyan = 0x7f05002f;
        public static int bubble_glow = 0x7f050030;
        public static int bubble_green = 0x7f050031;
        public static int bubble_orange = 0x7f050032;
        public static int bubble_pink = 0x7f050033;
        public static int bubble_primary = 0x7f050034;
        public static int bubble_purple = 0x7f050035;
        public static int bubble_red = 0x7f050036;
        public static int bubble_teal = 0x7f050037;
        public static int card_background = 0x7f05003c;
        public static int error_color = 0x7f05006b;
        public static int inactive_color = 0x7f050072;
        public static int switch_thumb_color = 0x7f0503bc;
        public static int switch_track_color = 0x7f0503c3;
        public static int text_primary = 0x7f0503c4;
        public static int text_secondary = 0x7f0503c5;
        public static int text_tertiary = 0x7f0503c6;
        public static int warning_color = 0x7f0503c9;
        public static int white = 0x7f0503ca;

        private color() {}
    }
}

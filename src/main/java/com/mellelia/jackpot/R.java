package com.mellelia.jackpot;

/**
 * jackpotで独自に追加(ggps-base,support)したリソースの参照容易性のためのクラス
 */
public final class R {
    private R() {
    }
    public static final class attr {
        private attr() {
        }
        public static final int circleCrop = 0x7f02004c;
        public static final int imageAspectRatio = 0x7f02009d;
        public static final int imageAspectRatioAdjust = 0x7f02009e;
    }

    public static final class drawable {
        private drawable() {
        }
        public static final int common_full_open_on_phone = 0x7f060075;
    }

    public static final class id {
        private id() {
        }
        public static final int adjust_height = 0x7f07001b;
        public static final int adjust_width = 0x7f07001c;
        public static final int none = 0x7f07005f;
    }

    public static final class integer {
        private integer() {
        }
        public static final int google_play_services_version = 0x7f080004;
    }

    public static final class string {
        private string() {
        }
        public static final int bootup_stopped = 0x7f0b0020;
        public static final int common_google_play_services_enable_button = 0x7f0b0039;
        public static final int common_google_play_services_enable_text = 0x7f0b003a;
        public static final int common_google_play_services_enable_title = 0x7f0b003b;
        public static final int common_google_play_services_install_button = 0x7f0b003c;
        public static final int common_google_play_services_install_title = 0x7f0b003e;
        public static final int common_google_play_services_notification_ticker = 0x7f0b0040;
        public static final int common_google_play_services_unknown_issue = 0x7f0b0041;
        public static final int common_google_play_services_unsupported_text = 0x7f0b0042;
        public static final int common_google_play_services_update_button = 0x7f0b0043;
        public static final int common_google_play_services_update_text = 0x7f0b0044;
        public static final int common_google_play_services_update_title = 0x7f0b0045;
        public static final int common_google_play_services_updating_text = 0x7f0b0046;
        public static final int common_open_on_phone = 0x7f0b0048;
    }

    public static final class styleable {
        private styleable() {
        }
        public static final int[] LoadingImageView = {
                0x7f02004c,
                0x7f02009d,
                0x7f02009e,
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}

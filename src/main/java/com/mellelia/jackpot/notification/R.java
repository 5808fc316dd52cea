package com.mellelia.jackpot.notification;

/**
 * an R class.
 */
public final class R {
    /**
     * private constructer.
     */
    private R() {
    }

    /**
     * an R.styleable class.
     */
    public static final class styleable {
        /**
         * private constructer.
         */
        private styleable() {
        }

        public static final int[] LoadingImageView = new int[] {
            R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust };

        public static final int LoadingImageView_circleCrop = 0;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    };

    /**
     * an R.attr class.
     */
    public static final class attr {
        /**
         * private constructer.
         */
        private attr() {
        }

        public static final int circleCrop = 0x7f02004c;

        public static final int imageAspectRatio = 0x7f02009d;

        public static final int imageAspectRatioAdjust = 0x7f02009e;
    };

    /**
     * an R.drawable class.
     */
    public static final class drawable {
        /**
         * private constructer.
         */
        private drawable() {
        }

        public static final int common_full_open_on_phone = 0x7f060075;
    };

    /**
     * an R.id class.
     */
    public static final class id {
        /**
         * private constructer.
         */
        private id() {
        }

        public static final int adjust_height = 0x7f07001b;

        public static final int adjust_width = 0x7f07001c;

        public static final int none = 0x7f07005f;
    }

    /**
     * an R.integer class.
     */
    public static final class integer {
        /**
         * private constructer.
         */
        private integer() {
        }

        public static final int google_play_services_version = 0x7f080004;
    }

    /**
     * an R.string class.
     */
    public static final class string {
        /**
         * private constructer.
         */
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

        public static final int fcm_fallback_notification_channel_label = 0x7f0b004c;

        /**
         * Default notification channel ID for jackpot android notifications.
         */
        public static final int jackpot_default_notification_channel_id = 0x7f0b0054;
    }
}

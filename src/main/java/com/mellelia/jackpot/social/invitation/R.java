package com.mellelia.jackpot.social.invitation;

/**
 * このライブラリで使用される定数管理クラス。
 */
public final class R {
    // Private constructor for avoiding unexpected instantiation.
    private R() {
    }


    // •••••••••••••••••••••••••••••
    // xml
    // •••••••••••••••••••••••••••••

    /**
     * Android OS 7.0以上のバージョンの場合のFileProvider用のパス定義。
     */
    public static final class xml {
        // Private constructor for avoiding unexpected instantiation.
        private xml() {
        }

        public static final int paths = 2131623937;
    }
}

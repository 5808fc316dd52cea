/*
 * Maps battery states to the integer codes Unity's BatteryStatus uses; Full is 4 rather than its
 * position.
 */
package com.mellelia.jackpot;

/**
 * Battery status, numbered as Unity's BatteryStatus.
 */
public enum BatteryStatusKind {
    Unknown(0),
    Charging(1),
    Discharging(2),
    Full(4);

    private final int mKind;

    BatteryStatusKind(int kind) {
        mKind = kind;
    }

    public int getKindInt() {
        return mKind;
    }
}

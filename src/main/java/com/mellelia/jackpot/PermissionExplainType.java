package com.mellelia.jackpot;

/**
 * Why an explanation is needed before (or instead of) a permission request.
 */
public enum PermissionExplainType {
    Normal(0),
    AppFinish(1),
    OpenSettings(2);

    private final int mType;

    PermissionExplainType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}

package com.mellelia.jackpot;

/**
 * Result of PermissionRequest.startRequestPermission; implemented on the Unity side.
 */
public interface PermissionListener {
    void requestPermissionGranted();

    void requestPermissionDenied();

    /**
     * @param type PermissionExplainType.getType()
     */
    void requestPermissionNeedExplain(int type, String permission);
}

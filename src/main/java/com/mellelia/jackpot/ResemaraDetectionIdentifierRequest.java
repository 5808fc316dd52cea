package com.mellelia.jackpot;

import android.provider.Settings;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

/**
 * Makes the reroll-detection id: the device's ANDROID_ID, which stays the same across reinstalls
 * of the same signed app.
 */
public class ResemaraDetectionIdentifierRequest {
    private final Listener mListener;

    public ResemaraDetectionIdentifierRequest(Listener listener) {
        mListener = listener;
    }

    public void createResemaraDetectionId() {
        String id = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            mListener.onFailure("ANDROID_ID is not available");
        } else {
            mListener.onSuccess(id);
        }
    }
}

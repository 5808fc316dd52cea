package com.mellelia.jackpot;

/**
 * Result callback implemented on the Unity side.
 */
public interface Listener {
    void onSuccess(String result);

    void onFailure(String message);
}

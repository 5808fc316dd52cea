package com.mellelia.jackpot;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * Player that JackpotActivity uses when meta-data com.mellelia.jackpot.UseJackpotUnityPlayer is true.
 */
public class JackpotUnityPlayer extends UnityPlayer {
    public JackpotUnityPlayer(Context context) {
        super(context);
    }
}

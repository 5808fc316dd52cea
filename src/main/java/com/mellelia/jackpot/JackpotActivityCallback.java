/*
 * Forwards notification intents to Unity. onCreate checks the intent that launched the current
 * Unity activity and reports it as a launch. onNewIntent reports an intent delivered to the
 * running activity as a received notification. Both pass the intent's extras bundle on, and only
 * when the NotificationUtil.INTENT_KEY boolean extra is true.
 */
package com.mellelia.jackpot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mellelia.jackpot.notification.NotificationUtil;
import com.mellelia.jackpot.notification.UnityBridge;
import com.unity3d.player.UnityPlayer;

/**
 * Default extension class of JackpotActivity: hands notification launches and taps to Unity.
 */
public class JackpotActivityCallback {

    public static void onCreate(Bundle savedInstanceState) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = activity.getIntent();
        if (isNotificationIntent(intent)) {
            UnityBridge.onLaunchedWithNotification(intent.getExtras());
        }
    }

    public static void onNewIntent(Intent intent) {
        if (isNotificationIntent(intent)) {
            UnityBridge.onReceiveNotification(intent.getExtras());
        }
    }

    private static boolean isNotificationIntent(Intent intent) {
        // A missing extra reads as false, so ordinary launches and a null intent are ignored.
        return intent != null && intent.getBooleanExtra(NotificationUtil.INTENT_KEY, false);
    }

    private JackpotActivityCallback() {
    }
}

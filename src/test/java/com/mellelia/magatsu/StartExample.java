/*
 * Starts whatever activity the manifest marks as launcher, then calls static bridge methods and
 * prints their results and every recorded Unity message instead of asserting. The launch intent
 * carries notification extras, so startup takes the notification path. Output goes to standard out
 * for a person to read.
 */
package com.mellelia.magatsu;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.mellelia.jackpot.Listener;
import com.mellelia.jackpot.SignGenerator;
import com.mellelia.jackpot.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, as if
 * from a tapped notification, then plays the Unity scripts' part by calling a few static bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the chained putExtra then throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("jackpot_notification", true).putExtra("user_info", "stage:3");
        // Class.forName yields Class<?>, so this cast is unchecked; the annotation above silences
        // only that warning.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("started " + UnityPlayer.currentActivity);

        System.out.println("getOsVersion -> " + UnityBridge.getOsVersion());
        System.out.println("getDefaultLocaleString -> " + UnityBridge.getDefaultLocaleString());
        System.out.println("getInternalPersistentDirectoryPath -> "
                + UnityBridge.getInternalPersistentDirectoryPath());
        // Opened before use and closed after, so the generator is released before the remaining
        // calls.
        SignGenerator sign = SignGenerator.open();
        System.out.println("SignGenerator available -> " + sign.available() + ", sha256 -> " + sign.get(2));
        sign.close();
        System.out.println("isEnabledNotificationByUser -> "
                + com.mellelia.jackpot.notification.UnityBridge.isEnabledNotificationByUser());
        // Either callback prints, so success and failure both show up in the output.
        UnityBridge.getResemaraDetectionId(new Listener() {
            public void onSuccess(String result) {
                System.out.println("getResemaraDetectionId onSuccess -> " + result);
            }

            public void onFailure(String message) {
                System.out.println("getResemaraDetectionId onFailure -> " + message);
            }
        });
        // Walks everything recorded since launch, including messages sent by the bridge calls
        // above.
        for (String[] m : UnityPlayer.sentMessages) {
            System.out.println("UnitySendMessage(" + String.join(", ", m) + ")");
        }
    }
}

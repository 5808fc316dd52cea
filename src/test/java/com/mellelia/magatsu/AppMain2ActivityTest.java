/*
 * Checks that launching AppMain2Activity builds the Unity player view, tells Unity about the
 * notification extras, keeps objects under string keys, and forwards lifecycle steps to the class
 * registered in application meta-data. setUp resets the two static recorders and writes the
 * meta-data entry before any activity exists. The one test then drives the activity through
 * create, new intent, pause and stop, reading what the Unity player recorded and what Extension
 * logged.
 */
package com.mellelia.magatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher activity starts through the real classes. */
@RunWith(RobolectricTestRunner.class)
public class AppMain2ActivityTest {
    /**
     * Static because Extension's callbacks are static, so there is no instance to hold the log;
     * entries keep call order.
     */
    static final List<String> calls = new ArrayList<>();

    /** Extension class named in meta-data, as a game would add one. */
    public static class Extension {
        public static void onCreate(Bundle savedInstanceState) {
            calls.add("onCreate");
        }

        public static void onResume() {
            calls.add("onResume");
        }

        public static void onStop() {
            calls.add("onStop");
        }
    }

    @Before
    public void setUp() {
        // Both lists are static and would otherwise keep entries from an earlier test, which would
        // shift the indexes asserted below.
        calls.clear();
        UnityPlayer.sentMessages.clear();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Must run before the activity is built so it can find the entry when created; the key is
        // the nested class's binary name, com.mellelia.magatsu.AppMain2ActivityTest$Extension.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData
                .putString(Extension.class.getName(), "com.mellelia.jackpot.JackpotActivityProxy");
    }

    @Test
    public void startsWithCallbacksExtensionAndInstanceHolder() throws JSONException {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AppMain2Activity.class)
                .putExtra("jackpot_notification", true).putExtra("title", "hi");
        // setup() runs create, start, resume and makes the activity visible, so the launch message
        // exists before the first assertion.
        ActivityController<AppMain2Activity> controller =
                Robolectric.buildActivity(AppMain2Activity.class, launch).setup();
        AppMain2Activity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(UnityPlayer.class,
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass());
        // JackpotActivityCallback: the notification launch reaches Unity, then a tap while running.
        assertMessage(0, "OnLaunchedWithNotification", "hi");
        // Delivered to the already running activity; index 1 holds only if launch produced exactly
        // one message.
        controller.newIntent(new Intent().putExtra("jackpot_notification", true).putExtra("title", "tap"));
        assertMessage(1, "OnReceiveNotification", "tap");

        Object held = new Object();
        activity.set("held", held);
        assertSame(held, activity.get("held"));
        activity.remove("held");
        assertNull(activity.get("held"));

        // Equality fails on any extra or reordered Extension call.
        controller.pause().stop();
        assertEquals(Arrays.asList("onCreate", "onResume", "onStop"), calls);
    }

    /**
     * Each entry is {gameObject, method, message}, and the message must parse as JSON holding a
     * title.
     */
    private static void assertMessage(int i, String method, String title) throws JSONException {
        String[] m = UnityPlayer.sentMessages.get(i);
        assertEquals(Arrays.asList("NotificationReceiver", method), Arrays.asList(m[0], m[1]));
        assertEquals(title, new JSONObject(m[2]).getString("title"));
    }
}

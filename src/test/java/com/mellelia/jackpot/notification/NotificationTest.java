/*
 * Drives local notifications through UnityBridge, NotificationUtil, LocalNotificationReceiver and
 * TimerNotificationService inside a running AppMain2Activity, and checks that notification taps
 * reach Unity through UnityPlayer.sentMessages. Scheduling is read from the shadow AlarmManager,
 * and each alarm's saved intent is passed to the receiver by hand instead of waiting for the
 * alarm. Posted notifications are read back from the shadow NotificationManager by id.
 * NotificationUtil stores ids and per-id data through the context; a one-shot entry is removed
 * once posted, while a repeating one stays. The activity also shows the Play services dialog and
 * forwards intents carrying a gcm extra to MessageForwardingService.
 */
package com.mellelia.jackpot.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.MessageForwardingService;
import com.mellelia.magatsu.AppMain2Activity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications, notification launches to Unity, Play services check and push forwarding. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Paired by index with VALUES; together they become the user_info string "a:1,b:2".
     */
    private static final String[] KEYS = {"a", "b"};
    private static final String[] VALUES = {"1", "2"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<AppMain2Activity> controller;
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // The message list is static and shared by all tests, so it is emptied before the activity
        // starts and can add to it.
        UnityPlayer.sentMessages.clear();
        controller = Robolectric.buildActivity(AppMain2Activity.class).setup();
        activity = controller.get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The intent the alarm would deliver when it fires.
     */
    private Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Notification notification(int id) {
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void oneShotFiresAndPostsOnce() throws Exception {
        long now = System.currentTimeMillis();
        // A delay of 60 appears as a trigger about 60,000 ms later, so the delay is in seconds.
        assertTrue(UnityBridge.setLocalNotification(5, "Title", "Text", 60, null, null, KEYS, VALUES));
        assertArrayEquals(new String[] {"5"}, NotificationUtil.getNotificationIds(activity));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Allows 5 seconds of drift between reading now and scheduling.
        assertEquals(60_000, alarm.getTriggerAtMs() - now, 5_000);
        Intent fire = alarmIntent(alarm);
        assertEquals(LocalNotificationReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals(5, fire.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0));

        new LocalNotificationReceiver().onReceive(activity, fire);
        Notification n = notification(5);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getString(R.string.jackpot_default_notification_channel_id), n.getChannelId());
        assertEquals(activity.getString(R.string.fcm_fallback_notification_channel_label),
                nm.getNotificationChannel(n.getChannelId()).getName().toString());
        int icon = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("com.mellelia.jackpot.notification.small_icon");
        assertEquals(0x7f06009b, icon); // notification_icon.png, pinned in public.xml
        assertEquals(icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppMain2Activity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(NotificationUtil.INTENT_KEY, false));
        assertEquals(5, tap.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0));
        assertEquals("Title", tap.getStringExtra("title"));
        assertEquals("Text", tap.getStringExtra("message"));
        // Each key and value pair is joined as "key:value", and the pairs are separated by commas.
        assertEquals("a:1,b:2", tap.getStringExtra("user_info"));
        // one-shot: data and id gone once posted
        assertNull(NotificationUtil.getNotificationData(activity, 5));
        assertNull(NotificationUtil.getNotificationIds(activity));

        // An app with no meta-data at all gets the application icon.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = null;
        NotificationUtil.notify(activity, 4, "T", "M", null, null, "");
        assertEquals(0x7f060054, notification(4).getSmallIcon().getResId()); // app_icon.png
    }

    @Test
    public void tappedNotificationReachesUnity() throws Exception {
        // The user_info string is parsed back into a JSON object in the message sent to Unity.
        NotificationUtil.notify(activity, 7, "Title", "Text", null, null, "a:1,b:2");
        Intent tap = shadowOf(notification(7).contentIntent).getSavedIntent();
        // Emptied after the setup activity so that index 0 is the launch message.
        UnityPlayer.sentMessages.clear();

        // A cold launch with the tap intent sends OnLaunchedWithNotification to
        // NotificationReceiver, carrying the intent's extras as JSON.
        ActivityController<AppMain2Activity> launched = Robolectric.buildActivity(AppMain2Activity.class, tap).setup();
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("NotificationReceiver", sent[0]);
        assertEquals("OnLaunchedWithNotification", sent[1]);
        JSONObject json = new JSONObject(sent[2]);
        assertTrue(json.getBoolean(NotificationUtil.INTENT_KEY));
        assertEquals("Title", json.getString("title"));
        assertEquals("1", json.getJSONObject("user_info").getString("a"));
        assertEquals("2", json.getJSONObject("user_info").getString("b"));

        // The same intent delivered to a running activity sends OnReceiveNotification instead, as
        // the second message.
        launched.newIntent(tap);
        sent = UnityPlayer.sentMessages.get(1);
        assertEquals("OnReceiveNotification", sent[1]);
        assertEquals(7, new JSONObject(sent[2]).getInt(NotificationUtil.INTENT_KEY_NOTIFICATION_ID));
        assertTrue(UnityBridge.isEnabledNotificationByUser());
    }

    @Test
    public void playServicesCheckedAndIntentsForwarded() {
        // The dialog comes from the Play services check that ran when the activity was set up.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(activity.getString(R.string.common_google_play_services_unsupported_text,
                activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                shadowOf((AlertDialog) first).getMessage().toString());
        // Canceling the dialog and idling the main looper brings up a new dialog.
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        ((FirebaseMessagingActivity) activity).onActivityResult(20000, Activity.RESULT_CANCELED, null);
        assertNotSame(again, ShadowDialog.getLatestDialog());

        // An intent with a "gcm.k" extra is forwarded as a RECEIVE action to
        // MessageForwardingService, with its extras kept.
        controller.newIntent(new Intent().putExtra("gcm.k", "v"));
        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("v", forwarded.getStringExtra("gcm.k"));
    }

    @Test
    public void repeatIsWeeklyAndStaysAndTimerServicePostsIt() {
        long now = System.currentTimeMillis();
        assertTrue(UnityBridge.setLocalNotificationRepeatable(6, "R", "W", Calendar.MONDAY, 9, 30, null, null,
                KEYS, VALUES));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Seven days, so the alarm repeats weekly.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() < now + 7 * AlarmManager.INTERVAL_DAY
                + AlarmManager.INTERVAL_HOUR); // an hour of daylight saving
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        Intent fire = alarmIntent(alarm);
        new LocalNotificationReceiver().onReceive(activity, fire);
        assertEquals("R", notification(6).extras.getString(Notification.EXTRA_TITLE));
        // A repeating entry keeps its data after posting, so later firings can still post.
        assertNotNull(NotificationUtil.getNotificationData(activity, 6));

        // Clears what the receiver posted, so the text checked next can only come from the
        // service.
        nm.cancelAll();
        // Starts the service with the same fire intent, with flags 0 and start id 1.
        Robolectric.buildService(TimerNotificationService.class, fire).create().startCommand(0, 1);
        assertEquals("W", notification(6).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service leaves the id list as it was, holding only "6".
        assertArrayEquals(new String[] {"6"}, NotificationUtil.getNotificationIds(activity));
    }

    @Test
    public void cancelOneThenAllAndMissingDataPostsNothing() {
        UnityBridge.setLocalNotification(1, "A", "a", 60, null, null, KEYS, VALUES);
        UnityBridge.setLocalNotificationRepeatable(2, "B", "b", Calendar.FRIDAY, 20, 0, null, null, KEYS, VALUES);
        UnityBridge.setLocalNotification(3, "C", "c", 90, null, null, KEYS, VALUES);
        // Taken before the cancel so it can be replayed afterwards; once its id's data is removed,
        // the receiver posts nothing.
        Intent fireOne = alarmIntent(alarms.peekNextScheduledAlarm());

        UnityBridge.cancelLocalNotification(1);
        // Canceling one id removes only its alarm, leaving 2 of the 3.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertNull(NotificationUtil.getNotificationData(activity, 1));
        // Ids 2 and 3 stay in their order.
        assertArrayEquals(new String[] {"2", "3"}, NotificationUtil.getNotificationIds(activity));
        new LocalNotificationReceiver().onReceive(activity, fireOne);
        assertEquals(0, shadowOf(nm).size());

        UnityBridge.cancelAllLocalNotifications();
        // Alarms, the id list and the stored data all go, for both one-shot and repeating entries.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(NotificationUtil.getNotificationIds(activity));
        assertNull(NotificationUtil.getNotificationData(activity, 2));
    }

    @Test
    public void soundAndAttachmentOnlyFromExistingFiles() throws Exception {
        // The sound file only has to exist and stays empty; the image is a real 2×2 PNG so it can
        // be decoded.
        File sound = tmp.newFile("s.ogg");
        File image = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotificationUtil.notify(activity, 9, "T", "M", sound.getPath(), image.getPath(), "");
        Notification rich = notification(9);
        // With an existing image file the notification uses BigPictureStyle.
        assertEquals(Notification.BigPictureStyle.class.getName(), rich.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Uri.fromFile(sound), nm.getNotificationChannel(rich.getChannelId()).getSound());

        // Paths that don't exist give no picture style and leave the channel sound unchanged.
        NotificationUtil.notify(activity, 8, "T", "M", "/no/such.ogg", "/no/such.png", "");
        Notification plain = notification(8);
        assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
        // The channel still holds the sound from the earlier call, so a missing file doesn't
        // replace it.
        assertEquals(Uri.fromFile(sound), nm.getNotificationChannel(plain.getChannelId()).getSound());
    }

    @Test
    public void intentWithoutNotificationFlagSendsNothing() {
        // Without the notification flag extra neither a new intent nor a cold launch sends
        // anything to Unity, even when a title is present.
        controller.newIntent(new Intent(activity, AppMain2Activity.class).putExtra("title", "x"));
        Robolectric.buildActivity(AppMain2Activity.class, new Intent().putExtra("title", "x")).setup();
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }
}

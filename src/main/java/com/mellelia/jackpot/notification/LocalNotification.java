package com.mellelia.jackpot.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * Schedules and cancels local notifications with AlarmManager. The data is saved through
 * NotificationUtil, and the alarm's intent carries only the notification id.
 */
public class LocalNotification {

    /**
     * set a notification that fires once.
     * @param key notification id
     * @param title title
     * @param text text
     * @param time seconds from now
     * @param soundName sound file path
     * @param attachmentName attachment image file path
     * @param keys user info keys
     * @param values user info values
     * @return is success?
     */
    public static boolean setNotification(final int key, final String title, final String text, final int time,
                                          final String soundName, final String attachmentName,
                                          final String[] keys, final String[] values) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, time);
        return schedule(key, title, text, calendar, false, soundName, attachmentName, keys, values);
    }

    /**
     * set a notification that fires every week.
     * @param key notification id
     * @param title title
     * @param text text
     * @param dayOfWeek day of week as Calendar numbers it (SUNDAY 1 ... SATURDAY 7)
     * @param hour hour (0-23)
     * @param minutes minutes
     * @param soundName sound file path
     * @param attachmentName attachment image file path
     * @param keys user info keys
     * @param values user info values
     * @return is success?
     */
    public static boolean setLocalNotificationRepeatable(final int key, final String title, final String text,
                                                         final int dayOfWeek, final int hour, final int minutes,
                                                         final String soundName, final String attachmentName,
                                                         final String[] keys, final String[] values) {
        // The given time in this week; if it is not ahead any more, the same time next week.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return schedule(key, title, text, calendar, true, soundName, attachmentName, keys, values);
    }

    /**
     * cancel the alarm and the saved data of one notification.
     * @param key notification id
     */
    public static void cancel(final int key) {
        Context context = UnityPlayer.currentActivity;
        // The alarm's PendingIntent depends on the repeat flag, which the saved data holds.
        NotificationData data = NotificationUtil.getNotificationData(context, key);
        boolean isRepeat = data != null && data.isRepeat();
        Intent intent = NotificationUtil.getNotificationIntent(context, isRepeat);
        getAlarmManager(context).cancel(NotificationUtil.getPendingIntent(context, intent, key, isRepeat));
        NotificationUtil.removeNotificationData(context, key);
    }

    /**
     * cancel every saved notification.
     */
    public static void cancelAll() {
        String[] ids = NotificationUtil.getNotificationIds(UnityPlayer.currentActivity);
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            cancel(Integer.parseInt(id));
        }
    }

    /**
     * save the data and set the alarm at the calendar's time (weekly when isRepeat).
     */
    private static boolean schedule(final int key, final String title, final String text, final Calendar calendar,
                                    final boolean isRepeat, final String soundName, final String attachmentName,
                                    final String[] keys, final String[] values) {
        Context context = UnityPlayer.currentActivity;
        // Setting an id again replaces the earlier notification (and keeps the id listed once).
        cancel(key);
        if (!NotificationUtil.saveNotificationData(context, key, title, text, calendar.get(Calendar.DAY_OF_WEEK),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                soundName, attachmentName, isRepeat, keys, values)) {
            return false;
        }
        Intent intent = NotificationUtil.getNotificationIntent(context, isRepeat);
        intent.putExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, key);
        PendingIntent pendingIntent = NotificationUtil.getPendingIntent(context, intent, key, isRepeat);
        if (isRepeat) {
            getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else {
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        return true;
    }

    private static AlarmManager getAlarmManager(final Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}

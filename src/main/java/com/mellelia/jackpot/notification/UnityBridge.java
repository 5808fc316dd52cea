package com.mellelia.jackpot.notification;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * brige class to unity for push notification.
 */
public class UnityBridge {
    /**
     * NotificationReceiver On Launched With Notification.
     * @param extras bundle
     */
    public static void onLaunchedWithNotification(final Bundle extras) {
        // Sends the extras as a JSON string to the Unity GameObject "NotificationReceiver",
        // calling its OnLaunchedWithNotification method.
        UnityPlayer.UnitySendMessage("NotificationReceiver", "OnLaunchedWithNotification", getJsonString(extras));
    }

    /**
     * NotificationReceiver On Recieve Notification.
     * @param extras bundle
     */
    public static void onReceiveNotification(final Bundle extras) {
        // Same payload as onLaunchedWithNotification, sent to OnReceiveNotification instead.
        UnityPlayer.UnitySendMessage("NotificationReceiver", "OnReceiveNotification", getJsonString(extras));
    }

    /** op post notification mode. */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /** name of checkOpNoThrow. */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /**
     * confirm user setting for notification.
     * @return is enabled notification?
     */
    public static boolean isEnabledNotificationByUser() {
        // Before KITKAT no app-op check is made, and notifications are reported as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        // get current activity.
        final Activity currentActivity = UnityPlayer.currentActivity;

        ApplicationInfo appInfo = currentActivity.getApplicationInfo();
        String pkg = currentActivity.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        try {
            Class<?> appOpsClass = null;

            Object systemService = currentActivity.getSystemService(Context.APP_OPS_SERVICE);
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            // checkOpNoThrow and OP_POST_NOTIFICATION are reached through reflection. Any failure
            // on the way lands in the catch and reports notifications as enabled.
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);

            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // OP_POST_NOTIFICATION is a static field, so the argument passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);

            // Only MODE_ALLOWED counts as enabled; every other mode returns false.
            return ((Integer) checkOpNoThrowMethod.invoke(appOpsClass.cast(systemService), value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * set local notification.
     * @param key notification id.
     * @param title title.
     * @param text text.
     * @param time time.
     * @param soundName sound name
     * @param attachmentName attachment name
     * @param keys user info keys.
     * @param values user info values.
     * @return is success?
     */
    public static boolean setLocalNotification(final int key, final String title, final String text, final int time,
                                               String soundName, final String attachmentName, final String[] keys, final String[] values) {

        return LocalNotification.setNotification(key, title, text, time, soundName, attachmentName, keys, values);
    }

    /**
     * set local notification (repeatable api).
     * @param key notification id.
     * @param title title.
     * @param text text.
     * @param dayOfWeek day of week
     * @param hour hour
     * @param minutes minutes
     * @param soundName sound name
     * @param attachmentName attachment name
     * @param keys user info keys.
     * @param values user info values.
     * @return is success?
     */
    public static boolean setLocalNotificationRepeatable(final int key, final String title, final String text, final int dayOfWeek,
                                                         final int hour, final int minutes, String soundName, final String attachmentName,
                                                         final String[] keys, final String[] values) {

        return LocalNotification.setLocalNotificationRepeatable(key, title, text, dayOfWeek, hour, minutes, soundName, attachmentName, keys, values);
    }

    /**
     * cancel local notification by notification id.
     * @param key notification id
     */
    public static void cancelLocalNotification(final int key) {
        LocalNotification.cancel(key);
    }

    /**
     * cancel all local notification.
     */
    public static void cancelAllLocalNotifications() {
        LocalNotification.cancelAll();
    }

    /**
     * bundle data to json string
     * @param bundle bundle
     * @return json string
     */
    private static String getJsonString(final Bundle bundle) {
        // Every extra is copied into the JSON object. user_info "a:1,b:2" becomes the nested
        // object {"a":"1","b":"2"}. Pairs without ':' are skipped, and "t:12:30" keeps only
        // "t":"12". An empty user_info yields an empty object.
        JSONObject allJsonObject = new JSONObject();
        JSONObject userInfoJsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                if (NotificationUtil.INTENT_KEY_USER_INFO.equals(key)) {
                    // key 'user_info' data to json.
                    String[] userInfo = bundle.get(key).toString().split(",");
                    if (userInfo.length == 0) {
                        allJsonObject.put(key, "");
                    } else {
                        for (String str : userInfo) {
                            String[] values = str.split(":");
                            if (values.length < 2) {
                                continue;
                            }
                            userInfoJsonObject.put(values[0], values[1]);
                        }

                        allJsonObject.put(key, userInfoJsonObject);
                    }
                } else {
                    // Other extras are stored as they are. A value that JSONObject rejects drops
                    // only that key.
                    allJsonObject.put(key, bundle.get(key));
                }
            } catch (JSONException e) {
                // nothing to do.
            }
        }
        return allJsonObject.toString();
    }
}

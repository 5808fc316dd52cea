package com.mellelia.jackpot.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a local notification and posts it.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        post(context, intent);
    }

    /**
     * Posts the saved notification whose id the alarm intent carries. A one-shot's data is removed
     * once posted; a repeat's stays for the next week. Unknown ids are skipped.
     * @param context context
     * @param intent intent with INTENT_KEY_NOTIFICATION_ID
     */
    static void post(final Context context, final Intent intent) {
        int id = intent.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0);
        NotificationData data = NotificationUtil.getNotificationData(context, id);
        if (data == null) {
            return;
        }
        NotificationUtil.notify(context, id, data.getTitle(), data.getMessage(), data.getSoundName(),
                data.getAttachmentName(), data.getUserInfo());
        if (!data.isRepeat()) {
            NotificationUtil.removeNotificationData(context, id);
        }
    }
}

package com.mellelia.jackpot.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Posts a repeating local notification when its alarm starts this service (before Android O).
 */
public class TimerNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalNotificationReceiver.post(this, intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

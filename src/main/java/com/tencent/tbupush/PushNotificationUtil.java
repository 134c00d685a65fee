package com.tencent.tbupush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Local notifications by alarm: one alarm per notification type, whose broadcast reaches
 * TBUPushAlarmReceiver with the serialized NotifyObject, which is then posted.
 */
public class PushNotificationUtil {
    private static final String TAG = "PushNotificationUtil";
    private static final String ALARM_ACTION = "TIMER_ACTION";
    public static final String KEY_NOTIFY = "KEY_NOTIFY";
    private static final String CHANNEL_ID = "tbupush_local";
    private static final String CHANNEL_NAME = "Local notifications";

    public static void notifyByAlarm(Context context, Map<Integer, NotifyObject> notifyObjects) {
        for (NotifyObject notify : notifyObjects.values()) {
            try {
                Map<String, Serializable> extras = new HashMap<>();
                extras.put(KEY_NOTIFY, notify.serialize());
                AlarmTimerUtil.setAlarmTimer(context, notify.type, System.currentTimeMillis() + notify.firstTime,
                        ALARM_ACTION, extras);
            } catch (IOException e) {
                Log.e(TAG, "notifyByAlarm type " + notify.type + " failed: " + e);
            }
        }
    }

    /**
     * Posts the notification under its type as id; a tap opens its activity.
     */
    public static void notifyByAlarmByReceiver(Context context, NotifyObject notify) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, notify.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(context, notify.type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(notify.type, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notify.icon)
                .setContentTitle(notify.title)
                .setContentText(notify.content)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Cancels the alarms of the notifications TBUPushManager holds, and every posted notification.
     */
    public static void clearAllNotifyMsg(Context context) {
        for (int type : TBUPushManager.notifyObjectMap.keySet()) {
            AlarmTimerUtil.cancelAlarmTimer(context, ALARM_ACTION, type);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}

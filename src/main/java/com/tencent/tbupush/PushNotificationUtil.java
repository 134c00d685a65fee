/*
 * Schedules and posts local notifications keyed by NotifyObject.type. notifyByAlarm sets one alarm
 * per object and records its type in SharedPreferences, TBUPushAlarmReceiver receives the fired
 * payload, notifyByAlarmByReceiver posts a decoded object, and clearAllNotifyMsg cancels every
 * recorded alarm. The type is also the pending intent's request code and the notification id, so
 * two objects with the same type share one posted notification, and the later post replaces the
 * earlier.
 */
package com.tencent.tbupush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
    private static final String PREFERENCES_NAME = "tbupush";
    private static final String KEY_ALARM_IDS = "alarm_ids";

    /** The alarms outlive the process, so their ids are kept where a restarted game finds them. */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void notifyByAlarm(Context context, Map<Integer, NotifyObject> notifyObjects) {
        // Copied into a new HashSet because the set getStringSet returns must not be modified;
        // types from earlier calls stay so clearAllNotifyMsg can still cancel them.
        Set<String> alarmIds = new HashSet<>(preferences(context).getStringSet(KEY_ALARM_IDS, new HashSet<>()));
        for (NotifyObject notify : notifyObjects.values()) {
            try {
                Map<String, Serializable> extras = new HashMap<>();
                extras.put(KEY_NOTIFY, notify.serialize());
                // firstTime is an offset, so the trigger becomes absolute wall-clock milliseconds:
                // 60000 fires one minute after this call.
                AlarmTimerUtil.setAlarmTimer(context, notify.type, System.currentTimeMillis() + notify.firstTime,
                        ALARM_ACTION, extras);
                // Reached only when serialize and setAlarmTimer returned normally.
                alarmIds.add(String.valueOf(notify.type));
            } catch (IOException e) {
                // One failing notification is logged and skipped; the rest are still scheduled.
                Log.e(TAG, "notifyByAlarm type " + notify.type + " failed: " + e);
            }
        }
        // Types are stored as strings and parsed back with Integer.parseInt when clearing; apply
        // writes in the background.
        preferences(context).edit().putStringSet(KEY_ALARM_IDS, alarmIds).apply();
    }

    /**
     * Posts the notification under its type as id; a tap opens its activity.
     */
    public static void notifyByAlarmByReceiver(Context context, NotifyObject notify) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; creating a channel whose id already exists only updates its
        // name, so doing it on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK lets the tap start the activity from outside an existing task.
        Intent intent = new Intent(context, notify.activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One pending intent per type; FLAG_UPDATE_CURRENT refreshes an existing one, and API 31
        // requires a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent tap = PendingIntent.getActivity(context, notify.type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The type is the notification id; auto-cancel removes it once tapped.
        manager.notify(notify.type, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notify.icon)
                .setContentTitle(notify.title)
                .setContentText(notify.content)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Cancels the alarm of every notification set through notifyByAlarm, and every posted notification.
     */
    public static void clearAllNotifyMsg(Context context) {
        // Only types recorded in preferences are cancelled.
        for (String type : preferences(context).getStringSet(KEY_ALARM_IDS, new HashSet<>())) {
            AlarmTimerUtil.cancelAlarmTimer(context, ALARM_ACTION, Integer.parseInt(type));
        }
        // The record is removed after cancelling, so a second call finds nothing to cancel.
        preferences(context).edit().remove(KEY_ALARM_IDS).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}

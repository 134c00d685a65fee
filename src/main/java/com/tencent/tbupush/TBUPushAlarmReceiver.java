/*
 * Passes the fired alarm on to TBUPushAlarmService, copying only the serialized KEY_NOTIFY string,
 * which is null if the extra is absent.
 */
package com.tencent.tbupush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the TIMER_ACTION alarms and hands their KEY_NOTIFY payload to TBUPushAlarmService.
 */
public class TBUPushAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, TBUPushAlarmService.class)
                .putExtra(PushNotificationUtil.KEY_NOTIFY, intent.getStringExtra(PushNotificationUtil.KEY_NOTIFY));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background app must start it as a foreground service, which then has
            // to call startForeground promptly.
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}

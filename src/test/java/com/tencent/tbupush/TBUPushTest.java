/*
 * Tests local notifications. addLocalNotification parses a JSON spec and sets an RTC_WAKEUP alarm
 * DeltaMilliSecond ahead, whose PendingIntent targets TBUPushAlarmReceiver. The receiver leads to
 * TBUPushAlarmService starting, and that service posts the notification under its Type as the id,
 * with a content intent that opens MainActivity. clearAllLocalNotification must cancel both
 * pending alarms and posted notifications. Teardown resets TBUPushManager's static curContext and
 * notifyObjectMap, because static state would otherwise carry over into the next test.
 */
package com.tencent.tbupush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.TORVOZO.AppHost;
import com.TORVOZO.MainActivity;
import com.TORVOZO.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class TBUPushTest extends AppHost {
    /**
     * Type 3 becomes the notification id checked below, and 60000 ms is the delay the alarm time
     * is measured against.
     */
    private static final String NOTIFICATION = "{\"Type\":3,\"Title\":\"Castle\",\"Content\":\"Your castle is built\",\"DeltaMilliSecond\":60000}";
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void services() {
        // These are shadowed services, so alarms and notifications set through them can be
        // inspected with shadowOf.
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void forgetContext() {
        ReflectionHelpers.setStaticField(TBUPushManager.class, "curContext", null);
        TBUPushManager.notifyObjectMap.clear();
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /** Runs the service that was last asked to start, as Android would. */
    private TBUPushAlarmService startedService() {
        // Robolectric records startService calls without running them, so the test takes the next
        // recorded intent, checks its target and builds the service from it by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TBUPushAlarmService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(TBUPushAlarmService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void alarmPostsTheNotificationThatOpensTheScheduler() {
        long now = System.currentTimeMillis();
        TBUPushManager.addLocalNotification(activity, NOTIFICATION, R.drawable.app_icon);
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(1, scheduled().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm must fire about now plus 60000 ms; the 5000 ms slack covers the time between
        // reading the clock and scheduling.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);
        assertEquals(TBUPushAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        shadowOf(alarms).fireAlarm(alarm);
        // Idling the main looper runs the receiver's onReceive, which is what requests the service
        // taken next.
        shadowOf(Looper.getMainLooper()).idle();
        startedService();
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Castle", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your castle is built", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        TBUPushManager.clearAllLocalNotification(activity);
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void clearCancelsEveryAlarmAndMalformedJsonSchedulesNothing() {
        TBUPushManager.addLocalNotification(activity, NOTIFICATION, R.drawable.app_icon);
        // Changing ":3," to ":4," changes only the Type, so the second spec gets another id and
        // both alarms stay scheduled.
        TBUPushManager.addLocalNotification(activity, NOTIFICATION.replace(":3,", ":4,"), R.drawable.app_icon);
        assertEquals(2, scheduled().size());
        TBUPushManager.clearAllLocalNotification(activity);
        assertTrue(scheduled().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Truncated JSON must be rejected without throwing and without scheduling any alarm.
        TBUPushManager.addLocalNotification(activity, "{\"Type\":3,", R.drawable.app_icon);
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void pushServiceGoesForegroundThenDropsItsNotice() throws InterruptedException {
        TBUPushManager.startPushService(activity);
        TBUPushAlarmService service = startedService();
        assertEquals(TBUPushAlarmService.NOTICE_ID, shadowOf(service).getLastForegroundNotificationId());
        // The service leaves the foreground some time after starting, so the test waits for that
        // condition before asserting it.
        runWorkUntil(() -> shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        TBUPushManager.stopPushService(activity);
        assertEquals(TBUPushAlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cancelNoticeServiceDropsTheNoticeAndStops() throws InterruptedException {
        // Posting a notice under NOTICE_ID first gives the cancel service something to remove.
        notifications.notify(TBUPushAlarmService.NOTICE_ID, new Notification());
        TBUCancelNoticeService service = Robolectric.buildService(TBUCancelNoticeService.class).create().startCommand(0, 1).get();
        runWorkUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(TBUPushAlarmService.NOTICE_ID));
    }

    @Test
    public void alarmReceiverIsRegisteredOnceAndUnregisteringNothingOnlyLogs() {
        // Unregistering before any registration must not throw; it only logs a message starting
        // "unregisterReceiver failed" under the TBUPushManager tag.
        TBUPushManager.unregisterReceiver(activity);
        assertTrue(ShadowLog.getLogsForTag("TBUPushManager").stream()
                .anyMatch(log -> log.msg.startsWith("unregisterReceiver failed")));
        TBUPushManager.registerReceiver(activity);
        TBUPushManager.registerReceiver(activity);
        // After two register calls, the static alarmReceiver must appear exactly once among the
        // receivers for TIMER_ACTION.
        Object registered = ReflectionHelpers.getStaticField(TBUPushManager.class, "alarmReceiver");
        Intent alarm = new Intent("TIMER_ACTION");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarm).stream()
                .filter(receiver -> receiver == registered).count());
        TBUPushManager.unregisterReceiver(activity);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarm).contains(registered));
    }
}

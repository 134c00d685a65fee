/*
 * Tests LocalPushHelper, which schedules local notifications as WorkManager jobs tagged with
 * LocalPushWorker's class name. Tests move the main looper clock forward and then run the work
 * until a notification appears; they check the shown content, the message sent to Unity, where
 * tapping leads through FirebasePushActivity, the channel taken from the app's meta-data, date
 * checks, clearing and the enable flag. WorkManager is started before each test so that scheduling
 * has somewhere to go.
 */
package com.syrotro.gcloud.msdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.impl.workers.DiagnosticsWorker;

import com.TORVOZO.AppHost;
import com.TORVOZO.MainActivity;
import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;
import com.syrotro.gcloud.msdk.push.localpush.LocalPushWorker;
import com.tencent.policy.TMPolicyActivity;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LocalPushTest extends AppHost {
    private NotificationManager notifications;

    @Before
    public void startWork() {
        startWorkManager();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The time has minute resolution and the seconds are dropped, so the real wait is a little
     * under the minutes asked for; for example, at 10:15:40, 90 minutes gives hour "11" and min
     * "45", which is 89 min 20 s away.
     */
    private static MSDKLocalNotification inMinutes(int minutes) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, minutes);
        // The format yields a date, an hour and a minute separated by spaces; split turns them
        // into the three string fields.
        String[] time = new SimpleDateFormat("yyyyMMdd HH mm").format(when.getTime()).split(" ");
        MSDKLocalNotification notification = new MSDKLocalNotification();
        notification.date = time[0];
        notification.hour = time[1];
        notification.min = time[2];
        notification.title = "Energy";
        notification.content = "Your energy is full";
        notification.activity = TMPolicyActivity.class.getName();
        return notification;
    }

    private List<WorkInfo> work() throws Exception {
        // Only work with LocalPushWorker's tag is returned, which keeps unrelated requests out of
        // the checks.
        return WorkManager.getInstance(activity).getWorkInfosByTag(LocalPushWorker.class.getName()).get();
    }

    private void runWork(Duration delay) throws Exception {
        work();
        // The main looper is idled for the delay first so that delayed work becomes due, and then
        // work is run until a notification shows.
        shadowOf(Looper.getMainLooper()).idleFor(delay);
        runWorkUntil(() -> shadowOf(notifications).size() > 0);
    }

    @Test
    public void notificationComesAfterTheDelayAndOpensTheTarget() throws Exception {
        assertTrue(LocalPushHelper.AddLocalNotification(activity, inMinutes(90)));
        // After 88 minutes the job, due between 89 and 90 minutes, has not fired; 3 more minutes
        // bring the total to 91 and it fires.
        runWork(Duration.ofMinutes(88));
        assertEquals(0, shadowOf(notifications).size());
        runWork(Duration.ofMinutes(3));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));

        // The first message to Unity carries id 502 and the notification's content.
        String[] message = UnityPlayer.sentMessages.get(0);
        JSONObject ret = new JSONObject(message[2]);
        assertEquals(502, ret.getInt("id"));
        assertEquals("Your energy is full", ret.getString("notification"));

        // The content intent is started as FirebasePushActivity would be on a tap: it opens the
        // named target with the title as an extra and then finishes.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        FirebasePushActivity push = Robolectric.buildActivity(FirebasePushActivity.class, tap).setup().get();
        Intent started = shadowOf(push).getNextStartedActivity();
        assertEquals(TMPolicyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Energy", started.getStringExtra("title"));
        assertTrue(push.isFinishing());
        // Without a targetActivity extra, the tap falls back to MainActivity.
        tap.removeExtra("targetActivity");
        push = Robolectric.buildActivity(FirebasePushActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastTimeFiresAtOnce() throws Exception {
        // A time already past is still accepted and fires with no delay.
        assertTrue(LocalPushHelper.AddLocalNotification(activity, inMinutes(-30)));
        runWork(Duration.ZERO);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void eachNotificationOpensItsOwnFieldsOnTheConfiguredChannel() throws Exception {
        // The channel name and id are put in the app's meta-data, where the helper reads them when
        // it builds the notification.
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putString("LOCAL_PUSH_CHANNEL", "Rewards");
        app.metaData.putString("LOCAL_PUSH_CHANNEL_ID", "rewards");
        MSDKLocalNotification chest = inMinutes(-30);
        chest.title = "Chest";
        LocalPushHelper.AddLocalNotification(activity, inMinutes(-30));
        LocalPushHelper.AddLocalNotification(activity, chest);
        runWork(Duration.ZERO);
        // Waits for the second notification as well, since runWork stops after the first.
        runWorkUntil(() -> shadowOf(notifications).size() > 1);
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("Rewards", notifications.getNotificationChannel("rewards").getName());
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            assertEquals("rewards", shown.getChannelId());
            // Each tap intent carries its own title, so the two pending intents do not overwrite
            // each other's extras.
            assertEquals(shown.extras.getString(Notification.EXTRA_TITLE),
                    shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("title"));
        }
    }

    @Test
    public void shortOrImpossibleDatesAreRefused() throws Exception {
        MSDKLocalNotification notification = inMinutes(10);
        // A seven-digit date and a month of 13 are both refused, and neither leaves any tagged
        // work behind.
        notification.date = "2026121";
        assertFalse(LocalPushHelper.AddLocalNotification(activity, notification));
        notification.date = "20261332";
        assertFalse(LocalPushHelper.AddLocalNotification(activity, notification));
        assertTrue(work().isEmpty());
    }

    @Test
    public void clearingBeforeTheDelayStopsIt() throws Exception {
        LocalPushHelper.AddLocalNotification(activity, inMinutes(90));
        // An unrelated request with a one-day delay shows that clearing touches only the tagged
        // work.
        WorkRequest other = new OneTimeWorkRequest.Builder(DiagnosticsWorker.class).setInitialDelay(1, TimeUnit.DAYS).build();
        WorkManager.getInstance(activity).enqueue(other);
        work();
        LocalPushHelper.ClearLocalNotifications(activity);
        runWork(Duration.ofMinutes(91));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
        // The tagged job is cancelled before it ran, while the other request is still enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfoById(other.getId()).get().getState());
    }

    @Test
    public void enableFlagIsKept() {
        // The flag starts off and then follows each value that is set.
        assertFalse(LocalPushHelper.checkEnableLocalPush(activity));
        LocalPushHelper.enableLocalPush(activity, true);
        assertTrue(LocalPushHelper.checkEnableLocalPush(activity));
        LocalPushHelper.enableLocalPush(activity, false);
        assertFalse(LocalPushHelper.checkEnableLocalPush(activity));
    }
}

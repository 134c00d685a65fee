/*
 * Runs as the WorkManager job that LocalPushHelper enqueues and turns its input Data into a posted
 * system notification. The constructor keeps the first Context it sees in a static field and
 * reloads the channel id and name from manifest meta-data for every worker. doWork builds a tap
 * intent aimed at FirebasePushActivity carrying the push fields and the app's run state. It then
 * sets vibration, lights, icon and sound from the input, creates the channel on Android 8.0 and
 * later, and posts under an id taken from the work request. When MSDKPlatform reports a current
 * activity, the same data also goes to the plugin callback as a push result.
 */
package com.syrotro.gcloud.msdk.push.localpush;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.push.MSDKPushRet;
import com.syrotro.gcloud.msdk.push.AppInfo;
import com.syrotro.gcloud.msdk.push.FirebasePushActivity;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

public class LocalPushWorker extends Worker {
    /**
     * Manifest meta-data keys that getMetaData reads for the channel name and channel id.
     */
    private static final String LOCAL_PUSH_CHANNEL = "LOCAL_PUSH_CHANNEL";
    private static final String LOCAL_PUSH_CHANNEL_ID = "LOCAL_PUSH_CHANNEL_ID";
    /**
     * Static and overwritten by every constructor, so all workers in the process use the last
     * values loaded.
     */
    private static String CHANNELID = "MSDK-Firebase";
    private static String CHANNELIDSTR = "MSDK-Firebase";
    /**
     * Data keys from LIGHTS through CUSTOMCONTENT, plus ICONID and RINGRAWID, must match the keys
     * translateNotification writes.
     */
    private final String LIGHTS = "lights";
    private final String VIBRATE = "vibrate";
    private final String TITLE = "title";
    private final String CONTENT = "content";
    private final String ACTIVITY = "activity";
    private final String CUSTOMCONTENT = "customContent";
    /**
     * TARGETACTIVITY and PUSHFLAG are only intent extras for FirebasePushActivity, never Data
     * keys.
     */
    private final String TARGETACTIVITY = "targetActivity";
    private final String PUSHFLAG = "pushFlag";
    private final String ICONID = "iconId";
    private final String RINGRAWID = "ringRawId";

    /**
     * Holds the first Context passed to any worker; later constructors reuse it, and doWork passes
     * it to triggerNotification.
     */
    private static Context context = null;

    private NotificationManager notificationManager;

    public LocalPushWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        if (LocalPushWorker.context == null) {
            LocalPushWorker.context = context;
        }
        // The default "MSDK-Firebase" applies when a key is absent or the meta-data cannot be
        // read.
        CHANNELIDSTR = getMetaData(LocalPushWorker.context, LOCAL_PUSH_CHANNEL, "MSDK-Firebase");
        CHANNELID = getMetaData(LocalPushWorker.context, LOCAL_PUSH_CHANNEL_ID, "MSDK-Firebase");
        notificationManager = (NotificationManager) LocalPushWorker.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Any exception while building or posting becomes Result.failure, which WorkManager
            // does not retry.
            triggerNotification(context);
            return Result.success();
        } catch (Exception e) {
            MSDKLog.d("triggerNotification exception" + e.getMessage());
            return Result.failure();
        }
    }

    private void triggerNotification(Context context) {
        Intent intent = new Intent(context, FirebasePushActivity.class);
        // targetActivity is added only for a non-empty name, while the activity extra below is
        // always added, even when null.
        if (getInputData().getString(ACTIVITY) != null && getInputData().getString(ACTIVITY).length() > 0) {
            intent.putExtra(TARGETACTIVITY, getInputData().getString(ACTIVITY));
        }
        int appStatus = -1;//-1未运行、2前台、3后台
        if (AppInfo.isAppRunning(context, context.getPackageName())) {
            appStatus = AppInfo.isAppForeground(context, context.getPackageName()) ? 2 : 3;
        }
        intent.putExtra("appStatus", appStatus);
        intent.putExtra(PUSHFLAG, true);
        intent.putExtra(TITLE, getInputData().getString(TITLE));
        intent.putExtra(CONTENT, getInputData().getString(CONTENT));
        intent.putExtra(ACTIVITY, getInputData().getString(ACTIVITY));
        intent.putExtra(CUSTOMCONTENT, getInputData().getString(CUSTOMCONTENT));

        // Restricts the intent to this app's own package.
        intent.setPackage(context.getPackageName());

        // Each work request has its own request code, so each notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(getInputData().getString(TITLE))
                .setTicker(getInputData().getString(TITLE))
                .setContentText(getInputData().getString(CONTENT))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setChannelId(CHANNELID)
                .setContentIntent(pendingIntent);
        // Missing keys default to 1, so vibration and lights stay on; any other value, for example
        // 0 or 2, turns them off.
        int vibrate = getInputData().getInt(VIBRATE, 1);
        int lights = getInputData().getInt(LIGHTS, 1);
        int defaults = 0;
        if (vibrate == 1) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        if (lights == 1) {
            defaults |= NotificationCompat.DEFAULT_LIGHTS;
        }
        notificationBuilder.setDefaults(defaults);

        // Positive only when translateNotification resolved the drawable; the -1 default and a
        // failed lookup's 0 both fall to the app icon.
        if (getInputData().getInt(ICONID, -1) > 0) {
            notificationBuilder.setSmallIcon(getInputData().getInt(ICONID, -1));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getInputData().getInt(ICONID, -1)));
        } else {
            notificationBuilder.setSmallIcon(context.getApplicationInfo().icon);
            Bitmap bitmap;
            // From API 22 the launcher drawable is drawn onto a bitmap at its intrinsic size,
            // which also covers non-bitmap drawables that decodeResource cannot decode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Drawable d = context.getDrawable(context.getApplicationInfo().icon);
                bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
            }
            notificationBuilder.setLargeIcon(bitmap);
        }

        // 8.0 以下直接在通知上设置铃声，8.0 及以上通过渠道设置
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (getInputData().getString(RINGRAWID) != null && getInputData().getString(RINGRAWID).length() > 0) {
                notificationBuilder.setSound(Uri.parse(getInputData().getString(RINGRAWID)));
            }
        }
        Notification notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android keeps the sound and importance of a channel that already exists, so a later
            // notification with a different ring does not change the channel.
            createChannel();
        }
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(getApplicationContext());
        // The id comes from the work request, so each notification gets its own.
        int notifyId = getId().hashCode();
        managerCompat.notify(notifyId, notification);//即可触发消息

        // Depends only on MSDKPlatform having a current activity, not on appStatus, although
        // appStatus is passed along.
        if (MSDKPlatform.getActivityCur() != null) {
            //如果是已经处在前台，直接回调给客户端
            handleLocalCallback(appStatus);
        }
    }

    @TargetApi(26)
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNELID,
                CHANNELIDSTR,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        // Turns off launcher badges for notifications on this channel.
        channel.setShowBadge(false);
        // Empty when the helper resolved no sound, so the channel keeps its default sound.
        if (getInputData().getString(RINGRAWID).length() > 0) {
            try {
                // Reuses the channel's current audio attributes and changes only the sound URI.
                channel.setSound(Uri.parse(getInputData().getString(RINGRAWID)), channel.getAudioAttributes());
            } catch (Exception e) {
                MSDKLog.e("createChannel exception: " + e.getMessage());
            }
        }
        notificationManager.createNotificationChannel(channel);
    }

    private static String getMetaData(Context context, String keyName, String defValue) {
        String value = defValue;
        ApplicationInfo applicationInfo = null;
        try {
            if (context != null) {
                // GET_META_DATA is needed, or metaData is not filled in.
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    // metaData is null when the manifest has no meta-data; the resulting exception
                    // is caught and the default is kept.
                    Object object = applicationInfo.metaData.get(keyName);
                    if (object != null) {
                        // toString also turns numeric meta-data values into strings.
                        value = object.toString();
                    }
                }
            }
        } catch (Exception e) {
            MSDKLog.e("getMetaData exception: " + e.getMessage());
        }
        return value;
    }

    /**
     * Reports the fired notification to the plugin layer as a push result.
     */
    private void handleLocalCallback(int appStatus) {
        String extraStr = "";
        try {
            JSONObject extra = new JSONObject();
            extra.put(TITLE, getInputData().getString(TITLE));
            extra.put(CONTENT, getInputData().getString(CONTENT));
            extra.put(ACTIVITY, getInputData().getString(ACTIVITY));
            extra.put(CUSTOMCONTENT, getInputData().getString(CUSTOMCONTENT));
            // JSONObject.put with a null value stores no key, so if all four fields are null this
            // yields "{}".
            extraStr = extra.toString();
        } catch (Exception e) {
            MSDKLog.e("handleLocalCallback exception: " + e.getMessage());
        }
        MSDKPushRet ret = new MSDKPushRet(0);
        ret.notification = getInputData().getString(CONTENT);
        // Carries appStatus: -1 for not running, 2 for foreground, 3 for background.
        ret.type = appStatus;
        ret.methodNameID = 518;
        // extraJson is left unset when no field made it into the JSON.
        if (!extraStr.equals("{}")) {
            ret.extraJson = extraStr;
        }
        IT.onPluginRetCallback(502, ret, IT.createSequenceId());
    }


}

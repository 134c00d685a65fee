/*
 * Schedules one-shot local notifications through WorkManager and keeps an on/off preference for
 * them. AddLocalNotification first turns the notification's date, hour and minute into a delay in
 * whole minutes via checkNotificationTime. It then flattens the notification's fields into a
 * WorkManager Data bundle via translateNotification, resolving sound and icon resource names to
 * ids. Finally it enqueues a LocalPushWorker that posts the notification after that delay.
 * ClearLocalNotifications cancels that work, and the enable flag is only stored and read here;
 * AddLocalNotification does not consult it.
 */
package com.syrotro.gcloud.msdk.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;
import com.syrotro.gcloud.msdk.push.localpush.LocalPushWorker;
import com.syrotro.gcloud.msdk.tools.FileUtils;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LocalPushHelper {
    /**
     * Preference key shared by checkEnableLocalPush and enableLocalPush.
     */
    private final static String enableLocalPushKey = "enable_local_push";
    /**
     * 添加一个新的本地推送
     * @param notification	推送的实例对象
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean AddLocalNotification(Context context, MSDKLocalNotification notification) {
        // first tells whether the date and time parsed; second is the delay in minutes, 0 when the
        // target has already passed.
        Pair<Boolean, Long> info = checkNotificationTime(notification);
        if (!info.first) {
            MSDKLog.e("cannot addLocalNotification because time wrong, date" + notification.date + ", hour:" + notification.hour + ", min" + notification.min);
            return false;
        }
        // Every path that returns true carries a non-null delay, so this unboxing cannot meet
        // null.
        long delay = info.second;
        Data dataInfo = translateNotification(context, notification);
        // true only means the request was handed to WorkManager; the notification itself is posted
        // later by the worker.
        AddLocalPushRequest(context, dataInfo, delay);
        return true;
    }

    public  static boolean checkEnableLocalPush(Context context){
        // Falls back to false when the flag has never been written.
        return FileUtils.getSharePreferenceBooleanByKey(enableLocalPushKey,false);
    }

    public static void enableLocalPush(Context context, boolean switchFl){
        MSDKLog.d("firebase enableLocalPush: " +switchFl);
        FileUtils.setSharePreference(enableLocalPushKey,switchFl,false);
    }

    private static void AddLocalPushRequest(Context context, Data dataInfo,long delay) {
        // The delay is in minutes to match checkNotificationTime; WorkManager treats it as a
        // minimum, so the notification can arrive later than the target.
        WorkRequest request = new OneTimeWorkRequest.Builder(LocalPushWorker.class)
                .setInputData(dataInfo)
                .setInitialDelay(delay, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Validates the date and time strings and counts whole minutes from now to the target; for
     * example, a target of 10:30 checked at 09:00 the same day yields (true, 90).
     */
    private static Pair<Boolean, Long>  checkNotificationTime(MSDKLocalNotification notification) {
        // A null date becomes "", which makes the substring below throw, so the method returns
        // false.
        String date = notification.date != null? notification.date:"";
        // Missing or empty hour and minute default to "00", so a bare date targets midnight.
        String hhString = (notification.hour != null && !notification.hour.isEmpty())?notification.hour:"00";
        String mmString = (notification.min != null && !notification.min.isEmpty())?notification.min:"00";
        long delay;
        // Both this and the target are truncated to whole minutes, so seconds are dropped from the
        // delay.
        long nowTime = System.currentTimeMillis()/(1000 * 60); //current time in minutes

        String dateStr = "";
        try{
            // Only the first 8 characters are used and anything after them is ignored; a shorter
            // string throws and is caught below.
            dateStr = date.substring(0, 8);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            // Strict parsing rejects impossible values such as month 13 or day 32; the parsed Date
            // is discarded, as this step only validates.
            simpleDateFormat.setLenient(false);
            simpleDateFormat.parse(dateStr);

        } catch (Exception e) {
            MSDKLog.e("LocalPushManager parse notification date exception: " + e.getMessage());
            // second is null here, unlike the other false returns; the caller reads second only
            // when first is true.
            return new Pair<>(false, null);
        }
        // Only length is checked here; simpleFormat below stays lenient, so a two-character
        // out-of-range value such as hour 25 rolls into the next day instead of failing.
        if(hhString.length() > 2 || mmString.length() > 2) {
            return new Pair<>(false, 0L);
        }
        String targetTime = dateStr + " " + hhString + ":" + mmString;
        // Parsed in the device's default time zone, so the target is local wall-clock time.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
        try {
            Date date1 = simpleFormat.parse(targetTime);
            long targetTimes = date1.getTime()/(1000 * 60);//target time in minutes
            if (targetTimes < nowTime) { //target time already passed, fire without delay
                return new Pair<>(true, 0L);
            }
            delay = targetTimes - nowTime;//delay until target time
        } catch (Exception e) {
            MSDKLog.e("check notify time exception : " + e.getMessage());
            // Reached for non-numeric parts, such as hour "ab", which make the parse throw.
            return new Pair<>(false, 0L);
        }
        return new Pair<>(true, delay);
    }

    /**
     * Flattens the notification into the Data that LocalPushWorker reads back under the same keys.
     */
    private static Data translateNotification(Context context, MSDKLocalNotification notification) {
        String ringRawId = "";
        // ringRawId stays "" unless ring is non-zero and a raw name is given; the worker treats ""
        // as no custom sound.
        if (notification.ring != 0 && notification.ringRaw != null && notification.ringRaw.length() > 0)  {
            try {
                // getIdentifier returns 0 when no raw resource has that name, so only a positive
                // id produces a URI.
                int sound = context.getResources().getIdentifier(notification.ringRaw, "raw", context.getPackageName());
                if (sound > 0) {
                    ringRawId = Uri.parse("android.resource://"+context.getPackageName()+"/"+sound).toString();
                }
            } catch (Exception e) {
                MSDKLog.e("set notification ring resource exception: " + e.getMessage());
            }
        }
        // -1 means no custom icon; a failed lookup below yields 0, and the worker falls back to
        // the app icon for any value that is not positive.
        int iconId = -1;
        if (notification.iconType == 1 && !IT.isEmpty(notification.iconRes)) {
            try {
                iconId = context.getResources().getIdentifier(notification.iconRes, "drawable", context.getPackageName());
            } catch (Exception e) {
                MSDKLog.e("set notification iconRes exception: " + e.getMessage());
            }
        }

        // WorkManager caps serialized Data at 10 KB, so a very long title, content or
        // customContent makes build throw.
        return new Data.Builder()
                .putString("title", notification.title)
                .putString("content", notification.content)
                .putInt("ring", notification.ring)
                .putInt("vibrate", notification.vibrate)
                .putInt("lights", notification.lights)
                .putString("ringRawId", ringRawId)

                .putInt("iconType", notification.iconType)
                .putInt("iconId", iconId)

                .putString("hour", notification.hour)
                .putString("min", notification.min)
                .putString("activity", notification.activity)
                .putString("intent", notification.intent)
                .putString("customContent", notification.customContent)
                .build();
    }

    /**
     * 清除所有的本地推送
     */
    public static  void ClearLocalNotifications(Context context) {
        // WorkManager tags each request with its worker's class name, so only local pushes go.
        WorkManager.getInstance(context).cancelAllWorkByTag(LocalPushWorker.class.getName());
    }
}

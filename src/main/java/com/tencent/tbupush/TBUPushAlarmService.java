/*
 * Service that keeps the push machinery running and relays notifications handed to it. On creation
 * it creates a high-importance channel on Android 8.0+ and enters the foreground under NOTICE_ID.
 * A second later a worker thread drops the foreground state and cancels that notification. Each
 * start reads a serialized notification from the KEY_NOTIFY extra, rebuilds it with
 * NotifyObject.from and forwards it to PushNotificationUtil.notifyByAlarmByReceiver. When the
 * service is destroyed, it asks TBUPushManager to start it again with the saved application
 * context.
 */
package com.tencent.tbupush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class TBUPushAlarmService extends Service {
	private static final String TAG = "TBUPushAlarmService";
	public static final int NOTICE_ID = 100;
	
    private static final int ONE_MINUTE = 60 * 1000;
    private static final int PENDING_REQUEST = 0;
    
    /**
     * Must equal the channel created in showNotification, because getNotification tags its
     * notification with this id on Android 8.0+.
     */
    private String channelId = "serviceid";
    
    private String channelName =  "servicename";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "TBUPushAlarmService onCreate======");
		super.onCreate();
        // Doing this in onCreate enters the foreground once per instance, which meets the Android
        // 8.0+ rule that a service launched through startForegroundService must call
        // startForeground soon after starting.
        showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 系统重启粘性服务时 intent 可能为 null
		String notificationJson = intent != null ? intent.getStringExtra(PushNotificationUtil.KEY_NOTIFY) : null;
		Log.d(TAG, "onStartCommand NotificationJson======" + notificationJson);
		// Blank or whitespace-only payloads are skipped, so no empty object is parsed.
		if (notificationJson != null && notificationJson.trim().length() != 0) {
			try {
				NotifyObject notifyObject = NotifyObject.from(notificationJson);
				Log.d(TAG, "onStartCommand NotifyObject content: " + notifyObject.content + " icon: " + notifyObject.icon);
				PushNotificationUtil.notifyByAlarmByReceiver(this, notifyObject);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Enters the foreground with a titled notification, then starts TBUCancelNoticeService, which
	 * cancels the NOTICE_ID notification a second later; below API 18 a blank Notification is used
	 * and no helper service is started.
	 */
	void tbuStartForeground() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle("KeepAppAlive");
			builder.setContentText("TBUPushAlarmService is runing...");
			Notification notification = builder.build();
			startForeground(NOTICE_ID, notification);
			// 开启一个内部服务,并关闭
			Intent cancelNoticeIntent = new Intent(this, TBUCancelNoticeService.class);
			startService(cancelNoticeIntent);
		} else {
			startForeground(NOTICE_ID, new Notification());
		}
	}

	void startAlarmReceiver() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent broadcast = PendingIntent.getBroadcast(this, PENDING_REQUEST, new Intent(this, TBUPushAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		// Counts time spent asleep. For example, elapsedRealtime 5,000 gives a trigger at 65,000.
		// The request code is always PENDING_REQUEST, so each call replaces the previous alarm.
		long triggerTime = SystemClock.elapsedRealtime() + ONE_MINUTE;
		// From KitKat, set is inexact, so delivery may come some time after the minute has passed.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, broadcast);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "TBUPushAlarmService onDestroy======");
        // Restarts with the saved application context; if setContext never stored one, getContext
        // is null and startPushService does nothing.
        TBUPushManager.startPushService(TBUPushManager.getContext());
	}

    private void showNotification() {
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// 8.0
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // 推送渠道，重要级别为高
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // On Android 8.0+ the channel must exist before startForeground posts a notification
            // tagged with it.
            nm.createNotificationChannel(channel);
        }   
     
        startForeground(NOTICE_ID, getNotification());
        // Runs after startForeground has already been called, so the foreground requirement is met
        // before the notification is removed a second later.
        stopNotification();
    }
    
    /**
     * Android 8.0+ variant of showNotification that uses its own low-importance channel and builds
     * the notification directly against that channel id; below 8.0 it does nothing.
     */
    private void showNotification2() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel("package_name",
                    "My Background Service",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // 创建通知 要用package_name
            Notification notification = new Notification.Builder(this, "package_name")
                    .setWhen(System.currentTimeMillis())
                    .setContentText("IM服务正在运行")
                    .build();

            // 设为前台服务
            startForeground(NOTICE_ID, notification);
            stopNotification();
        }
    }
    
    /**
     * The sleep runs on a new thread so the caller, here onCreate, is not blocked;
     * stopForeground(true) removes the notification as well, and the explicit cancel also clears
     * it if it is still posted.
     */
    void stopNotification() {
        // 延时一秒后取消前台状态和通知
        new Thread(new Runnable() {

            @Override
            public void run() {
                SystemClock.sleep(1000);
                stopForeground(true);
                NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mManager.cancel(NOTICE_ID);
            }
        }).start();
    }
    
    /**
     * On Android 8.0+ the notification is bound to channelId, which showNotification creates
     * before calling this.
     */
    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("通知的标题")
                .setContentText("通知的内容");
        // 8.0适配
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId(channelId);
        }
        Notification notification = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            notification = builder.build();
        }
        return notification;
    }
}

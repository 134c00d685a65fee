/*
 * Restarts the push service, then after one second on a worker thread leaves the foreground,
 * cancels the notification posted under TBUPushAlarmService.NOTICE_ID and stops itself. It does
 * this only above API 18; on older versions it just returns the default result.
 */
package com.tencent.tbupush;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class TBUCancelNoticeService extends Service {

	private static final String TAG = "TBUCancelNoticeService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "TBUCancelNoticeService onCreate======");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			TBUPushManager.startPushService(TBUPushManager.getContext());
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 延时一秒后取消前台状态和通知，并停止自身
					SystemClock.sleep(1000);
					stopForeground(true);
					NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// The id matches the one TBUPushAlarmService uses with startForeground, so
					// that service's notification is the one removed.
					manager.cancel(TBUPushAlarmService.NOTICE_ID);
					TBUCancelNoticeService.this.stopSelf();
				}
			}).start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Schedules and cancels one-shot broadcast alarms that fire at a wall-clock time. Each alarm is
 * keyed by an integer alarm id and an action string. setAlarmTimer builds a broadcast intent from
 * the action and extras, wraps it in a PendingIntent whose request code is the alarm id, and hands
 * it to AlarmManager through the most exact API the running Android version offers.
 * cancelAlarmTimer rebuilds a matching intent so the system can find and drop that PendingIntent.
 * To match, both methods must agree on the action, the id and, from Android 8.0, the receiver
 * component.
 */
package com.tencent.tbupush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.Map;

public class AlarmTimerUtil {
	private static final String TAG = "TBUPushAlarmTimerUtil";
	/**
	 * 设置定时广播
	 * 
	 * @param context
	 *            上下文
	 * @param alarmId
	 *            定时器的ID
	 * @param firstTime
	 *            定时的时间毫秒数
	 * @param action
	 *            定时的行为
	 * @param extras
	 *            Intent传递的参数
	 */
	public static void setAlarmTimer(Context context, int alarmId, long firstTime, String action, Map<String, Serializable> extras) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addFlags(0x01000000);// 包含后台运行状态
		
        // From Android 8.0, manifest receivers mostly miss implicit broadcasts, so the intent
        // names its receiver class explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName componentName = new ComponentName(context, "com.tencent.tbupush.TBUPushAlarmReceiver");
            intent.setComponent(componentName);
        }

		// Extras take no part in PendingIntent matching, so cancelAlarmTimer can find this alarm
		// without them.
		if (extras != null) {
			for(String key : extras.keySet()) {
				intent.putExtra(key, extras.get(key));
			}
		}
		// FLAG_UPDATE_CURRENT：如果描述的PendingIntent已经存在，则保留它并将其extra数据替换为新Intent中的数据。
		// FLAG_IMMUTABLE：Flag指示创建的待定意图不可变。需要打开此标志来阻止第三方可变性
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Every branch below treats firstTime as epoch milliseconds (RTC_WAKEUP or
		// AlarmClockInfo), so callers must pass an absolute time, not a delay.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, "setAlarmTimer alarmId ======" + alarmId + " firstTime: " + firstTime);
		// 6.0之后
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle still fires while the device is in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The same PendingIntent is used both for the alarm clock info and for the operation
			// that fires.
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(firstTime, pendingIntent), pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 精确定时，到时唤醒设备
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);
        }
        else {
            // Before KitKat, set is already exact.
            alarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);
        }
	}

	/**
	 * 取消定时器
	 * 
	 * @param context
	 *            上下文
	 * @param action
	 *            定时的行为
	 * @param alarmId
	 *            定时的ID
	 */
	public static void cancelAlarmTimer(Context context, String action, int alarmId) {
		Intent intent = new Intent();
		intent.setAction(action);
		// The component takes part in matching, so it is named as setAlarmTimer names it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setComponent(new ComponentName(context, "com.tencent.tbupush.TBUPushAlarmReceiver"));
		}
		
		// FLAG_IMMUTABLE：创建的待定意图不可变
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// If nothing is scheduled under this id and action, cancel has no effect.
		alarmManager.cancel(pendingIntent); // 取消警报
	}
}

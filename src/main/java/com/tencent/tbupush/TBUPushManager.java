/*
 * Static entry point for the push library. It keeps one application context, starts and stops
 * TBUPushAlarmService, registers a dynamic receiver for the TIMER_ACTION broadcast, and turns a
 * JSON description into a NotifyObject that it hands to PushNotificationUtil. The first non-null
 * context passed to setContext, startPushService or registerReceiver is stored for the rest of the
 * process. Both services read it back through getContext to restart TBUPushAlarmService.
 */
package com.tencent.tbupush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class TBUPushManager {

    private static final String TAG = "TBUPushManager";
	/**
	 * Written only by setContext, and only once; later contexts never replace it.
	 */
	private static Context curContext = null;
	private static volatile Queue<Long> timeQueue  =  new ConcurrentLinkedQueue<Long>();
	/**
	 * Shared, publicly writable map; addLocalNotification empties it on every call, so after a
	 * call it holds exactly one entry keyed by Type.
	 */
	public static Map<Integer, NotifyObject> notifyObjectMap = new HashMap<Integer, NotifyObject>();
    private static final String ALARM_ACTION = "TIMER_ACTION";
    /**
     * One shared instance, so unregisterReceiver passes the same object that registerReceiver
     * registered.
     */
    private static TBUPushAlarmReceiver alarmReceiver = new TBUPushAlarmReceiver();
    
    private TBUPushManager()  {}  

    public static Context getContext() {
    	return curContext;
    }
    
    public static void setContext(Context context) {
    	if (null == curContext && context !=null) {
    		// Keeps the application context rather than the caller's, so an Activity passed in is
    		// not retained past its lifetime.
    		curContext = context.getApplicationContext();
    	}
    }
    
    public static void startPushService(Context context) {
    	if (null != context) {
    		setContext(context);
    		Log.d(TAG, context.getPackageName() + "call start Push Service");
    		try {
                Intent serviceIntent = new Intent(context.getApplicationContext(), TBUPushAlarmService.class);
                // On 8.0+, startForegroundService requires TBUPushAlarmService to call
                // startForeground promptly, which its onCreate does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 安卓8.0使用这个方法
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
			} catch (Throwable e) {
				// Any failure to start is only logged, so the caller gets no signal that the
				// service is not running.
				Log.d(TAG, "startPushService failed with error: " + e.getMessage());
			}
    	}
    }
    
    public static void stopPushService(Context context) {
    	if (null != context) {
    		Log.d(TAG, context.getPackageName() + " call stop Push Service");
    		try {
    			Intent serviceIntent = new Intent(context.getApplicationContext(), TBUPushAlarmService.class);
    			context.stopService(serviceIntent);
			} catch (Throwable e) {
				Log.d(TAG, "stopPushService failed with error: " + e.getMessage());
			}
    	}
    }
    
    /**
    * 注册定时广播接收器，仅在尚未保存 Context 时注册
    * @param context
    */
    public static void registerReceiver(Context context) {
    	// Registration happens only if no context was saved yet: calling startPushService first
    	// stores one, and this call then registers nothing.
    	if (null != context && null == curContext) {
    		setContext(context);
    		Log.d(TAG, context.getPackageName() + "call registerReceiver");
    		try {
    			IntentFilter filter = new IntentFilter(ALARM_ACTION);
    			context.registerReceiver(alarmReceiver , filter);
			} catch (Throwable e) {
				Log.d(TAG, "registerReceiver failed with error: " + e.getMessage());
			}
    	}
    }
    
    public static void unregisterReceiver(Context context) {
    	if (null != context) {
    		Log.d(TAG, context.getPackageName() + "call unregisterReceiver");
    		try {
    			// Unregistering a receiver that was never registered throws
    			// IllegalArgumentException, which is caught here and only logged.
    			context.unregisterReceiver(alarmReceiver);
    		} catch (Throwable e) {
                Log.d(TAG, "unregisterReceiver failed with error: " + e.getMessage());
            }
    	}
    }
   
    
    /**
     * 增加本地通知
     * 
     * @param context
     * @param localNotificationJson
     * @param icon
     */
    public static void addLocalNotification(Context context, String localNotificationJson, int icon) {
    	Log.d(TAG, "localNotificationJson======" + localNotificationJson);
        try {
            // Missing keys fall back to defaults through the opt getters; for example
            // {"Title":"Hi"} gives type 0, empty content and firstTime 0.
            JSONObject jsonObject = new JSONObject(localNotificationJson);
            int type = jsonObject.optInt("Type");
            String title = jsonObject.optString("Title");
            String content = jsonObject.optString("Content");
            // DeltaMilliSecond is stored as firstTime unchanged; this method adds no current time
            // to it.
            long firstTime = jsonObject.optLong("DeltaMilliSecond");
            Log.d(TAG, "localNotificationJson content ======" + content + " firstTime: " + firstTime);
            NotifyObject notify = new NotifyObject();
            notify.type = type;
            notify.title = title;
            notify.content = content;
            notify.firstTime = firstTime;
            // The context's own runtime class is stored as the activity class, so callers are
            // expected to pass an Activity; the unchecked cast does not verify this here.
            notify.activityClass = (Class<? extends Activity>) context.getClass();
            notify.icon = icon;
            // Clearing before the put means only the latest notification is passed on; calls with
            // Type 1 and then Type 2 leave only the Type 2 entry.
            notifyObjectMap.clear();
            notifyObjectMap.put(notify.type, notify);
            PushNotificationUtil.notifyByAlarm(context, notifyObjectMap);
        } catch (JSONException e) {
            // Malformed JSON is only printed, and nothing is handed to PushNotificationUtil.
            e.printStackTrace();
        }
    }

    public static void clearAllLocalNotification(Context context) {
    	if (null != context) {
    		Log.d(TAG, context.getPackageName() + " clear all Push Message");
    		try {
    			// Any failure while clearing is caught and only logged, so it never reaches the
    			// caller.
    			PushNotificationUtil.clearAllNotifyMsg(context);
			} catch (Throwable e) {
				Log.d(TAG, "clearAllLocalNotification failed with error: " + e.getMessage());
			}
    	}
    }  

    /**
     * 最多存储500个标签
     */
    public static final int MAX_TAG_SIZE = 500;

    /**
     * 标签长度最长50位
     */
    public static final int MAX_TAG_LENGTH = 50;

	private static boolean registerFlag = false;

	/**
	 * 请求的类型
	 */
    public static final int OPERATION_REQ_REGISTER = 100;
	public static final int OPERATION_REQ_UNREGISTER = 101;

    public static Map<String, Long> lastSuccessRegisterMap = new HashMap<String, Long>();
    
    public static final int OPERATION_SUCCESS = 0;
    
    public static final int OPERATION_FAIL = 1;
    
}

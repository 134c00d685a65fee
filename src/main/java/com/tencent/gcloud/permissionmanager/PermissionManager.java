/*
 * Bridges Android runtime-permission calls to a native library. A static block loads the library
 * and creates the single Instance. Init must then be called with the activity: it stores the
 * activity, creates a Handler on the calling thread and calls nativeCreate. The static check,
 * request, rationale and settings methods all read Instance.mActivity, and check results reach
 * native code through nativeCheckPermissionsResult, posted on the handler once one exists. Answers
 * to permission requests reach native code only when the activity passes its
 * onRequestPermissionsResult on to this object.
 */
package com.tencent.gcloud.permissionmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

	private static final String TAG = "PermissionManager";
    /**
     * Makes Init run only once, so a later call with a different activity is ignored.
     */
    private boolean  hasInit = false;
    private Activity mActivity = null;
	/**
	 * Stays null until Init runs, and checkPermission uses that null to decide how to deliver its
	 * result.
	 */
	public	Handler	mHandler = null;
    public	static PermissionManager Instance		=	null;

    private PermissionManager() {
	}

    static {
        // If loading fails, only an error is logged and Instance is still created, so each native
        // method then throws UnsatisfiedLinkError when called.
        try {
			System.loadLibrary("permission_manager");
        } catch (Throwable e) {
			Log.e(TAG, "loadLibrary libPermissionManager.so error=" + e);
		}
        Instance = new PermissionManager();
    }

    public void Init(Activity activity) {
        if (hasInit) {
            return;
        }
        hasInit = true;
        Instance.mActivity = activity;
        // new Handler() binds to the Looper of the calling thread, so Init must run on a thread
        // that has one. Check results are later posted to that thread.
        mHandler = new Handler();
        // Called only after the activity and handler are set, so the native side can start using
        // the static methods at once.
        nativeCreate();

        if (Looper.getMainLooper().isCurrentThread()) {
            Log.e(TAG, "--------------------is MainThread---------------------");
        } else {
            Log.e(TAG, "--------------------not MainThread---------------------");
        }
    }

	/**
	 * Returns PERMISSION_DENIED when the activity or permission is null or the check throws. Below
	 * API 23 every permission reports as granted.
	 */
	private static int innerCheckPermission(String permission) {
		Log.i(TAG, "innerCheckPermission Permission: " + permission);
		int result = PackageManager.PERMISSION_DENIED;
		try {
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Log.e(TAG, "CheckPermission Android:"+Build.VERSION.SDK_INT);
				return PackageManager.PERMISSION_GRANTED;
			}
			if (null != Instance.mActivity && permission != null) {
				// Returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
				result = ContextCompat.checkSelfPermission(Instance.mActivity, permission);
				Log.i(TAG, "innerCheckPermission Permission finish: " + permission + " result: " + result);
			} else {
				Log.e(TAG, "CheckPermission context or permission is null");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The check runs synchronously on the caller's thread, and only the native callback may be
	 * deferred. Without Init there is no handler, so the callback fires at once on the caller's
	 * thread.
	 */
	public static void checkPermission(final String permission, final int requestCode) {
		Log.i(TAG, "checkPermission Permission: " + permission + " requestCode: " + requestCode);
		// Declared final so the posted Runnable can capture it.
		final  int  result = innerCheckPermission(permission);
		if (null == Instance.mHandler) {
			Log.e(TAG, "checkPermission error,please call init in OnCreate");
			Instance.nativeCheckPermissionsResult(requestCode, permission, result);
		}
		else {
			if (Looper.getMainLooper().isCurrentThread()) {
				Log.e(TAG, "--------------------is MainThread---------------------");
			} else {
				Log.e(TAG, "--------------------not MainThread---------------------");
			}
			if (Instance.mHandler.getLooper().isCurrentThread()) {
				Log.e(TAG, "--------------------is mHandler---------------------");
			} else {
				Log.e(TAG, "--------------------not mHandler---------------------");
			}
			// Deliver the result on the handler's thread
			Instance.mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "nativeCheckPermissionsResult");
					Instance.nativeCheckPermissionsResult(requestCode, permission, result);
				}
			});
		}
	}

	/**
	 * Below API 23 it returns without any native callback. Otherwise the answer arrives later
	 * through the activity's onRequestPermissionsResult, carrying the same requestCode.
	 */
	public static void requestPermission(String permission, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.e(TAG, "CheckPermission can not be used. Android:"+Build.VERSION.SDK_INT);
			return;
		}
		if (null != Instance.mActivity && permission != null) {
			ActivityCompat.requestPermissions(Instance.mActivity, new String[] {permission}, requestCode);
		} else {
			Log.e(TAG, "RequestPermission failed activity or permissions is null");
		}
	}

	/**
	 * Opens the system details screen for this app; the package uri chooses which app is shown.
	 */
	public static void startSettingActivity() {
		Activity activity = Instance.mActivity;
		if (null == activity) {
			Log.e(TAG, "startSettingActivity context is null");
			return;
		}
		Intent intent = new  Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		try	{
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "StartSettingActivity failed");
		}
	}

	/**
	 * Also returns false when Init has not stored an activity, which a caller cannot tell apart
	 * from a normal false answer.
	 */
	public static boolean shouldShowRequestPermissionRationale(String permission) {
		if (null == Instance.mActivity) {
			Log.e(TAG ,"shouldShowRequestPermissionRationale Instance or mActivity is null");
			return false;
		}
		boolean result = ActivityCompat.shouldShowRequestPermissionRationale(Instance.mActivity, permission);
		Log.i(TAG ,"shouldShowRequestPermissionRationale result:"+result);
		return result;
	}

    /**
     * Only the first permission and its first result go to native code, so a request for several
     * permissions reports just the first one. Throwables from the native call are caught so they
     * do not escape into the activity callback.
     */
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantResults) {

        if (null != permissions && permissions.length > 0 && grantResults.length > 0) {
			Log.i(TAG, "GCloud onRequestPermissionsResult requestCode:" + requestcode + " permission:" + permissions[0] + " grantResult:" + grantResults[0]);
			try {
				Log.e(TAG, "nativeRequestPermissionsResult");
				nativeRequestPermissionsResult(requestcode, permissions[0], grantResults[0]);
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
        } else {
            Log.e(TAG, "GCloud onRequestPermissionsResult: permission is empty");
        }
    }

	/**
	 * These are implemented in the permission_manager library loaded by the static block.
	 */
	private native void		nativeCreate();
	private native void 	nativeCheckPermissionsResult(int reqCode, String permission,  int result);
	private native void		nativeRequestPermissionsResult(int reqCode, String permission,  int grantResult);
}

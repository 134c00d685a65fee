/*
 * Extends the Android P handling for devices where the platform reports no cutout. When a secure
 * setting marks the notch as enabled, the safe area is the screen minus the status bar height
 * along the long side, chosen by the display rotation. Cutouts reported by the platform, pre-P
 * releases and disabled notches all go through the inherited paths.
 */
package com.unity3d.player.notch;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class HuaweiPNotch extends AndroidPNotch {

    @Override
    public final String getNotchName() {
        return "Huawei_Android_P";
    }

    @Override
    public final Rect getSafeInsets(Context context, WindowInsets insets) {
        // A non-null cutout means the platform data is used as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || getDisplayCutout(insets) != null)
            return super.getSafeInsets(context, insets);
        if (hasNotch(context)) {
            int[] screenSize = getScreenSize(context);
            // Width and height are the short and long sides, so the rotation alone decides which
            // axis loses the status bar.
            int width = Math.min(screenSize[0] , screenSize[1]);
            int height = Math.max(screenSize[0] , screenSize[1]);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            Log.v("NOTCH_huawei_P", "getRotation = " + rotation);

            //Rect（left，top，right，bottom）
            //状态栏高度从竖屏的底边或横屏的右边减去，未知方向时返回空矩形
            Rect safeInsets = new Rect(0, 0, 0, 0);
            switch (rotation) {
                case Surface.ROTATION_0:
                    // For example, 1080x2340 with an 80-pixel status bar gives Rect(0, 0, 1080,
                    // 2260), and rotation 90 gives Rect(0, 0, 2260, 1080).
                    safeInsets.set(0, 0, width, height - getStatusBarHeight(context));
                    break;
                case Surface.ROTATION_90:
                    safeInsets.set(0, 0, height - getStatusBarHeight(context), width);
                    break;
                case Surface.ROTATION_180:
                    safeInsets.set(0, 0, width, height - getStatusBarHeight(context));
                    break;
                case Surface.ROTATION_270:
                    safeInsets.set(0, 0, height - getStatusBarHeight(context), width);
                    break;
                default:
                    Log.e("NOTCH_huawei_P", "getRotation is error.");
                    break;
            }
            return safeInsets;
        }
        // With no cutout and the notch off, the parent chain ends in the full-screen rectangle.
        return super.getSafeInsets(context, insets);
    }

    @Override
    public final boolean hasNotch(Context context) {
        // A missing setting reads as 0, so only an explicit 1 counts as a notch.
        return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1;
    }
}

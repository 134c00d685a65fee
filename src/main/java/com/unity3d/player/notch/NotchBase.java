/*
 * Shared base for the notch strategies. It measures the real display size, reads the framework
 * status bar height, and by default treats the whole screen as safe and reports no notch.
 * Subclasses override the safe area and the notch check while reusing the screen size, which stays
 * final.
 */
package com.unity3d.player.notch;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.display.NotchScreen;

public abstract class NotchBase implements NotchScreen {

    private static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics on API 17+ include areas covered by system bars, while older releases fall
        // back to the app-visible metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 可以显示出全面屏手机的高度实际值
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the dimen was not found, so the height stays 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public final int[] getScreenSize(Context context) {
        int[] ret = new int[] {0, 0};
        DisplayMetrics dm = getDisplayMetrics(context);
        // Index 0 is width and index 1 is height, in pixels and for the current rotation.
        ret[0] = dm.widthPixels;
        ret[1] = dm.heightPixels;
        return ret;
    }

    @Override
    public Rect getSafeInsets(Context context, WindowInsets insets) {
        int[] screenSize = getScreenSize(context);
        return new Rect(0, 0, screenSize[0], screenSize[1]);
    }

    public boolean hasNotch(Context context) {
        return false;
    }
}

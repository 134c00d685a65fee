/*
 * Reports display-cutout geometry from the platform cutout API on Android P and later. On older
 * releases, or when the insets carry no cutout, it falls back to NotchBase. Safe insets become a
 * safe-area rectangle by subtracting each edge from the real screen size.
 */
package com.unity3d.player.notch;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.List;

public class AndroidPNotch extends NotchBase {

    /**
     * Returns null for null insets instead of throwing.
     */
    public static DisplayCutout getDisplayCutout(WindowInsets insets) {
        return insets != null ? insets.getDisplayCutout() : null;
    }

    @Override
    public String getNotchName() {
        return "Android_P";
    }

    @Override
    public final List getBoundingRects(Context context, WindowInsets insets) {
        DisplayCutout cutout;
        // Null both below P and when there is no cutout.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (cutout = getDisplayCutout(insets)) == null ? null : cutout.getBoundingRects();
    }

    @Override
    public Rect getSafeInsets(Context context, WindowInsets insets) {
        DisplayCutout cutout;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (cutout = getDisplayCutout(insets)) == null) return super.getSafeInsets(context, insets);
        int top =  cutout.getSafeInsetTop();
        int bottom =  cutout.getSafeInsetBottom();
        int left =  cutout.getSafeInsetLeft();
        int right =  cutout.getSafeInsetRight();
        int[] screenSize = getScreenSize(context);
        // For example, a 1080x2340 screen with a top inset of 80 gives Rect(0, 80, 1080, 2340).
        return new Rect(left, top, screenSize[0] - right, screenSize[1] - bottom);
    }
}

/*
 * Fallback that reports no cutout rectangles, while screen size and the full-screen safe area come
 * from NotchBase.
 */
package com.unity3d.player.notch;

import android.content.Context;
import android.view.WindowInsets;

import java.util.List;

public final class NoNotchSupport extends NotchBase {

    @Override
    public final String getNotchName() {
        return "notsupport";
    }

    @Override
    public final List getBoundingRects(Context context, WindowInsets insets) {
        return null;
    }
}

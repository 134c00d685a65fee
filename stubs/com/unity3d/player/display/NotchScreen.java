// Stand-in for Unity's NotchScreen interface (the Unity engine is not part of this project): the
// members that the notch classes in com.unity3d.player.notch implement.
package com.unity3d.player.display;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

public interface NotchScreen {
    String getNotchName();

    List getBoundingRects(Context context, WindowInsets insets);

    Rect getSafeInsets(Context context, WindowInsets insets);

    int[] getScreenSize(Context context);
}

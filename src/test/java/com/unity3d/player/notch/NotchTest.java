/*
 * Tests three notch strategies against a cutout whose top inset is 80 px. AndroidPNotch reads the
 * bounds and the safe area from WindowInsets. HuaweiPNotch falls back to a secure setting and the
 * status bar when no insets are given. NoNotchSupport ignores cutouts. A safe area is a Rect in
 * screen pixels, and the screen size comes from NoNotchSupport.getScreenSize.
 */
package com.unity3d.player.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

import com.TORVOZO.AppHost;

import java.util.Arrays;

import org.junit.Test;

public class NotchTest extends AppHost {
    /**
     * The notch spans x 100 to 220 and is 80 px high, matching the 80 px top inset.
     */
    private static final Rect NOTCH = new Rect(100, 0, 220, 80);
    private static final WindowInsets CUTOUT = new WindowInsets.Builder()
            .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, NOTCH, null, null)).build();

    private int[] screen() {
        return new NoNotchSupport().getScreenSize(activity);
    }

    @Test
    public void androidPReadsTheCutout() {
        AndroidPNotch notch = new AndroidPNotch();
        assertEquals("Android_P", notch.getNotchName());
        assertEquals(Arrays.asList(NOTCH), notch.getBoundingRects(activity, CUTOUT));
        // The safe area starts below the 80 px inset and reaches the full screen width and height;
        // with null insets it is the whole screen.
        assertEquals(new Rect(0, 80, screen()[0], screen()[1]), notch.getSafeInsets(activity, CUTOUT));
        assertNull(notch.getBoundingRects(activity, null));
        assertEquals(new Rect(0, 0, screen()[0], screen()[1]), notch.getSafeInsets(activity, null));
    }

    @Test
    public void huaweiWithoutCutoutTakesTheStatusBarByRotation() {
        HuaweiPNotch notch = new HuaweiPNotch();
        assertEquals("Huawei_Android_P", notch.getNotchName());
        int shortSide = Math.min(screen()[0], screen()[1]);
        int longSide = Math.max(screen()[0], screen()[1]);
        assertFalse(notch.hasNotch(activity));
        assertEquals(new Rect(0, 0, screen()[0], screen()[1]), notch.getSafeInsets(activity, null));

        // Setting display_notch_status to 1 in secure settings is what makes hasNotch true.
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        assertTrue(notch.hasNotch(activity));
        int bar = NotchBase.getStatusBarHeight(activity);
        // With no insets, the status bar comes off the long side in portrait. Example: a 1080x1920
        // screen with a 60 px bar gives (0, 0, 1080, 1860).
        assertEquals(new Rect(0, 0, shortSide, longSide - bar), notch.getSafeInsets(activity, null));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // At ROTATION_90 the long side is the width, so the bar comes off the right edge instead.
        assertEquals(new Rect(0, 0, longSide - bar, shortSide), notch.getSafeInsets(activity, null));
        // Supplied cutout insets take precedence over the status-bar fallback.
        assertEquals(new Rect(0, 80, screen()[0], screen()[1]), notch.getSafeInsets(activity, CUTOUT));
    }

    @Test
    public void noNotchSupportAnswersTheWholeScreen() {
        NoNotchSupport notch = new NoNotchSupport();
        assertEquals("notsupport", notch.getNotchName());
        // NoNotchSupport reports no bounding rects even when the insets carry a cutout.
        assertNull(notch.getBoundingRects(activity, CUTOUT));
        assertFalse(notch.hasNotch(activity));
        assertEquals(new Rect(0, 0, screen()[0], screen()[1]), notch.getSafeInsets(activity, CUTOUT));
    }
}

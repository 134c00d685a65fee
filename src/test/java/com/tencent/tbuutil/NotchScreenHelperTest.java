/*
 * Tests the notch probe, which chooses its check by manufacturer. One maker is checked by a system
 * property, another by a package-manager feature, and any other by the window's display cutout.
 * The first answer and its height are cached in the static fields hasExecuteNotch and notchHeight.
 * Teardown and the mid-test forgetProbe calls clear that cache so the next probe runs again.
 */
package com.tencent.tbuutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.TORVOZO.AppHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

public class NotchScreenHelperTest extends AppHost {
    @After
    public void forgetProbe() {
        ReflectionHelpers.setStaticField(NotchScreenHelper.class, "hasExecuteNotch", false);
        ReflectionHelpers.setStaticField(NotchScreenHelper.class, "notchHeight", 0);
    }

    /** Gives the window a display cutout with the given top inset, as the system would. */
    public static void cutout(Activity activity, int top) {
        // Builds a cutout with only a top inset of the given height and a bounding rect across the
        // top, then plants it as the view root's last window insets.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, top, 0, 0), null, new Rect(100, 0, 220, top), null, null);
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets",
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
    }

    private int statusBar() {
        // Looks up the platform's status bar height by resource name in the "android" package; it
        // is the expected fallback height.
        return activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    }

    @Test
    public void xiaomiByMiuiPropertyAndTheFirstAnswerIsKept() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(NotchScreenHelper.hasNotch(activity));
        // The property path reports a fixed height, which the test expects to be 45.
        assertEquals(45, NotchScreenHelper.getNotchHeight());
        // Turning the property off changes nothing, because the first answer is cached.
        ShadowSystemProperties.override("ro.miui.notch", "0");
        assertTrue(NotchScreenHelper.hasNotch(activity));
    }

    @Test
    public void oppoBySystemFeatureWithTheStatusBarHeight() {
        ShadowBuild.setManufacturer("OPPO");
        // Without the feature the probe answers no; forgetProbe clears that cached answer before
        // the feature is set.
        assertFalse(NotchScreenHelper.hasNotch(activity));
        forgetProbe();
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchScreenHelper.hasNotch(activity));
        assertEquals(statusBar(), NotchScreenHelper.getNotchHeight());
    }

    @Test
    public void otherMakersByTheDisplayCutout() {
        ShadowBuild.setManufacturer("Google");
        assertFalse(NotchScreenHelper.hasNotch(activity));
        forgetProbe();
        cutout(activity, 80);
        assertTrue(NotchScreenHelper.hasNotch(activity));
        assertEquals(80, NotchScreenHelper.getNotchHeight());
    }

    @Test
    public void statusBarHeightIsTheLargerOfCutoutAndStatusBar() {
        // With no cutout, the status bar height is used. A cutout of bar+50 wins over it, while
        // bar-10 loses, so the larger of the two is always returned.
        assertEquals(statusBar(), NotchScreenHelper.getStatusBarHeight(activity));
        cutout(activity, statusBar() + 50);
        assertEquals(statusBar() + 50, NotchScreenHelper.getStatusBarHeight(activity));
        cutout(activity, statusBar() - 10);
        assertEquals(statusBar(), NotchScreenHelper.getStatusBarHeight(activity));
    }
}

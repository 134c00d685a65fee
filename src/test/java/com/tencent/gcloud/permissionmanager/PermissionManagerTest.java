/*
 * Tests the static PermissionManager bridge: results of check and request are written to native
 * code, which the tests read in captured output as lines of request code, permission and result.
 * Check results are posted to the manager's handler and appear only when the main looper runs,
 * unless the manager has no activity or handler. Rationale and opening the app settings page are
 * also covered.
 */
package com.tencent.gcloud.permissionmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.TORVOZO.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class PermissionManagerTest extends AppHost {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void checkResultReachesNativeOnTheHandlersThread() {
        // The line is absent until the main looper runs, because the result is posted; -1 is
        // PERMISSION_DENIED.
        PermissionManager.checkPermission(CAMERA, 7);
        assertFalse(stdout().contains("check reqCode=7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stdout().contains("check reqCode=7 permission=" + CAMERA + " result=-1"));

        // After the grant the same check reports 0, PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionManager.checkPermission(CAMERA, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stdout().contains("check reqCode=8 permission=" + CAMERA + " result=0"));
    }

    @Test
    public void withoutInitTheResultGoesAtOnce() {
        // With the activity and handler cleared, the result is written straight away on the
        // calling thread and the permission counts as denied.
        ReflectionHelpers.setField(PermissionManager.Instance, "mActivity", null);
        PermissionManager.Instance.mHandler = null;
        PermissionManager.checkPermission(CAMERA, 9);
        assertTrue(stdout().contains("check reqCode=9 permission=" + CAMERA + " result=-1"));
    }

    @Test
    public void requestAsksForThatPermissionAndTheFirstResultGoesOn() {
        // The request code is handed to the activity unchanged, with only the one permission.
        PermissionManager.requestPermission(CAMERA, 5);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        assertEquals(5, request.requestCode);

        // Only the first permission and its result are passed on; RECORD_AUDIO never shows up in
        // the output.
        activity.onRequestPermissionsResult(5, new String[] {CAMERA, Manifest.permission.RECORD_AUDIO}, new int[] {0, -1});
        assertTrue(stdout().contains("request reqCode=5 permission=" + CAMERA + " result=0"));
        assertFalse(stdout().contains(Manifest.permission.RECORD_AUDIO));
        // A result with empty arrays reports nothing.
        activity.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertFalse(stdout().contains("reqCode=6"));
    }

    @Test
    public void rationaleAnswersAndSettingsOpenThisAppsPage() {
        // The rationale answer follows whatever the package manager says for that permission.
        assertFalse(PermissionManager.shouldShowRequestPermissionRationale(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionManager.shouldShowRequestPermissionRationale(CAMERA));

        PermissionManager.startSettingActivity();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent opens the app details page for this package's own URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.TORVOZO"), settings.getData());
    }
}

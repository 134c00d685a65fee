/*
 * Checks that launching the app makes its activity UnityPlayer.currentActivity and that captured
 * output shows the permission manager being created.
 */
package com.TORVOZO;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class StartTest extends AppHost {
    @Test
    public void launchMakesTheGameActivityCurrentAndStartsNativePermissions() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(stdout(), stdout().contains("permission_manager: created"));
    }
}

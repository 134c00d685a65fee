/*
 * Checks SystemProperties.get against Robolectric's overridden properties: a set key returns its
 * value with or without a default, and a missing key returns the default, or an empty string when
 * none is given.
 */
package com.unity3d.player.sysprops;

import static org.junit.Assert.assertEquals;

import com.TORVOZO.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

public class SystemPropertiesTest extends AppHost {
    @Test
    public void getWithAndWithoutDefault() {
        ShadowSystemProperties.override("ro.game.channel", "store");
        assertEquals("store", SystemProperties.get("ro.game.channel"));
        assertEquals("store", SystemProperties.get("ro.game.channel", "none"));
        assertEquals("none", SystemProperties.get("ro.game.missing", "none"));
        assertEquals("", SystemProperties.get("ro.game.missing"));
    }
}

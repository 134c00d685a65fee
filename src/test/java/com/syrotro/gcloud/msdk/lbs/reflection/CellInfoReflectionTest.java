/*
 * Tests the reflection wrappers for telephony cell classes against real 5G NR objects built with
 * Robolectric. The getters must hand back the very identity and signal-strength objects held by
 * the cell, and read its MCC, MNC, TAC and NCI; for objects that lack those methods they return
 * null or Integer.MAX_VALUE instead of throwing. The neighbouring-cell lookup gives null on this
 * SDK level.
 */
package com.syrotro.gcloud.msdk.lbs.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;

import com.TORVOZO.AppHost;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;

public class CellInfoReflectionTest extends AppHost {
    @Test
    public void readsAndroidsOwnNrCell() {
        // Concrete values are set for every field so that each getter below can be checked against
        // a known number.
        CellIdentityNr identity = CellIdentityNrBuilder.newBuilder()
                .setMcc("460").setMnc("01").setTac(4321).setNci(12345678901L).build();
        CellSignalStrengthNr signal = CellSignalStrengthNrBuilder.newBuilder().build();
        CellInfoNr cell = CellInfoNrBuilder.newBuilder().setCellIdentity(identity).setCellSignalStrength(signal).build();

        Object found = CellInfoReflection.getCellIdentity(cell);
        // assertSame proves the wrapper returns the cell's own objects rather than copies.
        assertSame(identity, found);
        assertSame(signal, CellInfoReflection.getCellSignalStrength(cell));
        assertTrue(CellIdentityNrReflection.instanceOf(found.getClass()));
        assertEquals("460", CellIdentityNrReflection.getMccString(found));
        assertEquals("01", CellIdentityNrReflection.getMncString(found));
        // The int TAC and the long NCI come back exactly; 12345678901 is larger than an int can
        // hold, so the long value survives intact.
        assertEquals(4321, CellIdentityNrReflection.getTac(found));
        assertEquals(12345678901L, CellIdentityNrReflection.getNci(found));
        // instanceOf matches CellInfo itself but not its subclass CellInfoNr.
        assertTrue(CellInfoReflection.instanceOf(CellInfo.class));
        assertFalse(CellInfoReflection.instanceOf(CellInfoNr.class));
    }

    @Test
    public void objectsWithoutTheMethodsGiveTheFallbacks() {
        // A String has none of the cell methods, so every call takes its fallback path.
        Object other = "not a cell";
        assertNull(CellInfoReflection.getCellIdentity(other));
        assertNull(CellInfoReflection.getCellSignalStrength(other));
        assertNull(CellIdentityNrReflection.getMccString(other));
        // Integer.MAX_VALUE is the fallback for both the int and the long getter.
        assertEquals(Integer.MAX_VALUE, CellIdentityNrReflection.getTac(other));
        assertEquals(Integer.MAX_VALUE, CellIdentityNrReflection.getNci(other));
        assertFalse(CellIdentityNrReflection.instanceOf(String.class));
    }

    @Test
    public void neighboringCellsAreGoneOnThisSdk() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Both a real manager and a null manager give null.
        assertNull(TelephonyManagerReflection.getNeighboringCellInfo(telephony));
        assertNull(TelephonyManagerReflection.getNeighboringCellInfo(null));
    }
}

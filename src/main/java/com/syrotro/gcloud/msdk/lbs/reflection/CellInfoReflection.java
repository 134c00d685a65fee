/*
 * Reads a cell info object by reflection. It returns the object's identity untyped and its signal
 * strength as a CellSignalStrength, and gives null on any exception. instanceOf compares a class
 * with android.telephony.CellInfo, looked up by name, so it matches that exact class only.
 */
package com.syrotro.gcloud.msdk.lbs.reflection;

import android.telephony.CellSignalStrength;

import java.lang.reflect.Method;

public class CellInfoReflection {
    /**
     * The value getTac returns when it fails.
     */
    public static final int UNAVAILABLE = Integer.MAX_VALUE;

    public static final int UNKNOWN_RSSI = 99;

    public static final int UNKNOWN_CID = -1;

    public static boolean instanceOf(Class clz) {
        boolean res = false;
        try {
            Class testClass = Class.forName("android.telephony.CellInfo");
            if (clz == testClass)
                res = true;
        } catch (Exception ex) {
        }
        return res;
    }

    public static Object getCellIdentity(Object cellInfo) {
        // A null argument throws at getClass, and the exception is swallowed, so the result is
        // null.
        Object ret = null;
        try {
            Method method = cellInfo.getClass().getMethod("getCellIdentity");
            if (method != null) {
                // The identity comes back as an Object, so its fields are read through helpers
                // such as CellIdentityNrReflection.
                Object obj = method.invoke(cellInfo);
                if (obj != null) {
                    ret = obj;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static CellSignalStrength getCellSignalStrength(Object cellInfo) {
        CellSignalStrength ret = null;
        try {
            Method method = cellInfo.getClass().getMethod("getCellSignalStrength");
            if (method != null) {
                Object obj = method.invoke(cellInfo);
                // A result of any other type is dropped and null is returned.
                if (obj instanceof CellSignalStrength) {
                    ret = (CellSignalStrength) obj;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }
}

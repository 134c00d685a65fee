/*
 * Calls getNeighboringCellInfo on a TelephonyManager by reflection. It returns the resulting list,
 * or null when the manager is null, the method is missing or throws, or the result is not a List.
 */
package com.syrotro.gcloud.msdk.lbs.reflection;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.List;

public class TelephonyManagerReflection {
    public static List<NeighboringCellInfo> getNeighboringCellInfo(TelephonyManager telephonyManager) {
        List<NeighboringCellInfo> ret = null;
        if(null != telephonyManager) {
            try {
                Method method = telephonyManager.getClass().getMethod("getNeighboringCellInfo");
                if (method != null) {
                    Object obj = method.invoke(telephonyManager);
                    if (obj != null && obj instanceof List<?>) {
                        // Only the outer List type is checked before this unchecked cast; the
                        // element types are not inspected.
                        ret = (List<NeighboringCellInfo>) obj;
                    }
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }
}

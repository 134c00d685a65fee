/*
 * Reads fields of a 5G NR cell identity through reflection, so callers can hold it as a plain
 * Object. instanceOf compares a class with android.telephony.CellIdentityNr, which is looked up by
 * name. It is true only for that exact class, not for subclasses. Each getter looks up a public
 * no-argument method by name on the object's runtime class and invokes it. Any exception,
 * including one from a null argument, a missing method or a throwing call, is swallowed and gives
 * the getter's fallback value.
 */
package com.syrotro.gcloud.msdk.lbs.reflection;

import java.lang.reflect.Method;

public class CellIdentityNrReflection {
    public static boolean instanceOf(Class clz) {
        boolean res = false;
        try {
            // If the class cannot be loaded on this device, the exception is caught and the result
            // stays false.
            Class testClass = Class.forName("android.telephony.CellIdentityNr");
            if (clz == testClass)
                res = true;
        } catch (Exception ex) {
        }
        return res;
    }

    public static String getMccString(Object cellIdentityNr) {
        String ret = null;
        try {
            // getMethod finds public methods only, inherited ones included; a null argument throws
            // here and the getter returns null.
            Method method = cellIdentityNr.getClass().getMethod("getMccString");
            if (method != null) {
                Object obj = method.invoke(cellIdentityNr);
                if (obj instanceof String) {
                    ret = (String) obj;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static String getMncString(Object cellIdentityNr) {
        String ret = null;
        try {
            Method method = cellIdentityNr.getClass().getMethod("getMncString");
            if (method != null) {
                Object obj = method.invoke(cellIdentityNr);
                if (obj instanceof String) {
                    ret = (String) obj;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static int getTac(Object cellIdentityNr) {
        // Integer.MAX_VALUE is returned when the call fails or the result is not an Integer; an
        // int return arrives boxed as an Integer and is unboxed by the cast.
        int ret = Integer.MAX_VALUE;
        try {
            Method method = cellIdentityNr.getClass().getMethod("getTac");
            if (method != null) {
                Object obj = method.invoke(cellIdentityNr);
                if (obj instanceof Integer) {
                    ret = (int) obj;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static long getNci(Object cellIdentityNr) {
        // The fallback is Integer.MAX_VALUE widened to long, so a failed read gives 2147483647,
        // not Long.MAX_VALUE.
        long ret = Integer.MAX_VALUE;
        try {
            Method method = cellIdentityNr.getClass().getMethod("getNci");
            if (method != null) {
                Object obj = method.invoke(cellIdentityNr);
                if (obj instanceof Long) {
                    ret = (long) obj;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }
}

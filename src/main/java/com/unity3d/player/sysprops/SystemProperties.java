/*
 * Reads Android system properties through the non-public android.os.SystemProperties.get(String,
 * String) method, found by reflection. The class and the method are looked up once and cached in
 * static fields.
 */
package com.unity3d.player.sysprops;

import java.lang.reflect.Method;

public final class SystemProperties {

    private static Method getMethod;
    private static Class propertiesClass;

    public static String get(String key) {
        return get(key, null);
    }

    public static String get(String key, String defaultValue) {
        String val = null;
        try {
            if (propertiesClass == null) {
                propertiesClass = Class.forName("android.os.SystemProperties");
            }
            if (getMethod == null) {
                getMethod = propertiesClass.getMethod("get", String.class, String.class);
            }
            // Any failure, including a failed lookup, leaves val null, so in that case null is
            // returned rather than defaultValue.
            val = (String) getMethod.invoke(null, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
}

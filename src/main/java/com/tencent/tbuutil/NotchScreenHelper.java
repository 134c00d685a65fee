/*
 * Detects whether the device screen has a notch or display cutout and stores its height in pixels
 * in shared static state. hasNotch picks a probe from the lowercased manufacturer string. The
 * probes use reflection on hidden system classes, a system feature flag, framework resources, or
 * the platform DisplayCutout API as the default. The result is cached after the first call that
 * finishes. A probe that finds a notch sets notchHeight, often from getStatusBarHeight with a
 * fixed fallback, so getNotchHeight only reflects a notch after hasNotch has run. Several paths
 * cast the Context to Activity, so callers should pass an Activity.
 */
package com.tencent.tbuutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class NotchScreenHelper {
    /**
     * Once set it is never reset, so later calls return the cached answer even if passed a
     * different context.
     */
    private static boolean hasExecuteNotch = false;
    private static boolean isNotch = false;
    /**
     * Stays 0 when no probe finds a notch.
     */
    private static int notchHeight = 0;
    private static String LogTag = "NotchScreenHelper";

    /**
     * These pixel fallbacks are used only when getStatusBarHeight returns 0.
     */
    private static final int SAMSUNG_NOTCH = 82;
    private static final int OPPO_NOTCH = 80;
    private static final int VIVO_NOTCH = 32;
    private static final int VIVO_FILLET = 8;
    /**
     * Passed as the feature id argument to the reflected isFeatureSupport call.
     */
    private static final int NOTCH_IN_SCREEN_VIVO = 0x00000020;
    private static final int ROUNDED_IN_SCREEN_VIVO = 0x00000008;

    public static boolean hasNotch(Context context) {
        if (!hasExecuteNotch) {
            isNotch = false;
            // Lowercasing lets the switch match its lowercase literals whatever the case of the
            // reported manufacturer.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            Log.i(LogTag, "manufacturer:" + manufacturer);
            switch (manufacturer) {
                case "huawei":
                case "honour":
                    isNotch = hasNotchAtHuawei(context);
                    break;
                case "xiaomi":
                    isNotch = hasNotchAtXiaoMi(context);
                    break;
                case "oppo":
                    isNotch = hasNotchAtOPPO(context);
                    break;
                case "vivo":
                    isNotch = hasNotchAtVivo(context);
                    break;
                case "smartisan":
                    isNotch = hasNotchSamsung(context);
                    break;
                default:
                    isNotch = isOtherBrandHasNotch(context);
                    break;
            }
            // Probes that catch their own exceptions always reach this line. If the default or
            // system-feature path throws, for example on a non-Activity context, the cache flag
            // stays false and the next call probes again.
            hasExecuteNotch = true;
        }
        return isNotch;
    }


    /**
     * Returns 0 before hasNotch has run or when no notch was found.
     */
    public static int getNotchHeight() {
        return notchHeight;
    }

    /**
     * 判断xiaomi是否有刘海屏
     */
    private static boolean hasNotchAtXiaoMi(Context context) {
        boolean ret = false;
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            try {
                // SystemProperties.get is static, so the class object passed as the receiver is
                // ignored. Any reflection failure, including a null result reaching compareTo, is
                // caught and logged before ret is assigned, so the method returns false.
                Class<?> aClass = context.getClassLoader().loadClass("android.os.SystemProperties");
                Method get = aClass.getMethod("get", String.class);
                ret = ((String) get.invoke(aClass, "ro.miui.notch")).compareTo("1") == 0;
                if (ret) {
                    // The default height is kept only if the framework has no notch_height
                    // dimension resource.
                    notchHeight = 45;//set default
                    int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                    if (resourceId > 0) {
                        notchHeight = context.getResources().getDimensionPixelSize(resourceId);
                    }
                }
            } catch (Exception e) {
                Log.e(LogTag, e.toString());
            }
        }
        return ret;
    }

    /**
     * 判断华为是否有刘海屏
     */
    private static boolean hasNotchAtHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            // Both reflected methods are static. Only a two-element array from getNotchSize
            // replaces the default height, and its element at index 1 is used.
            @SuppressLint("PrivateApi") Class<?> HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
            if (ret) {
                notchHeight = 45;//set default
                Method getNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] array = (int[]) getNotchSize.invoke(HwNotchSizeUtil);
                if (array != null && array.length == 2) {
                    notchHeight = array[1];
                }
            }
        } catch (Exception e) {
            Log.e(LogTag, e.toString());
        }

        return ret;
    }

    /**
     * 判断OPPO是否有刘海屏
     */
    private static boolean hasNotchAtOPPO(Context context) {
        // A plain package-manager feature query needs no reflection, so this probe has no try
        // block.
        boolean ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        if (ret) {
            notchHeight = getStatusBarHeight(context);
            notchHeight = notchHeight > 0 ? notchHeight : OPPO_NOTCH;
        }
        return ret;
    }

    /**
     * 判断vivo是否有刘海屏
     */
    private static boolean hasNotchAtVivo(Context context) {
        boolean ret = false;

        try {
            ClassLoader classLoader = context.getClassLoader();
            @SuppressLint("PrivateApi") Class<?> FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (Boolean) get.invoke(FtFeature, NOTCH_IN_SCREEN_VIVO);
            if (ret) {
                notchHeight = getStatusBarHeight(context);
                notchHeight = notchHeight > 0 ? notchHeight : VIVO_NOTCH;
            }
        } catch (Exception e) {
            Log.e(LogTag, e.toString());
        }

        return ret;
    }

    /**
     * 判断samsung是否有刘海屏
     */
    private static boolean hasNotchSamsung(Context context) {
        boolean ret = false;
        String config_mainBuiltInDisplayCutout = null;
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                Resources resources = context.getResources();
                // A non-empty framework cutout string is taken as proof of a notch. A missing
                // resource leaves the string null and the result false.
                int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
                if (resourceId > 0) {
                    config_mainBuiltInDisplayCutout = resources.getString(resourceId);
                }
                if (config_mainBuiltInDisplayCutout != null && !TextUtils.isEmpty(config_mainBuiltInDisplayCutout)) {
                    ret = true;
                }
                if (ret) {
                    notchHeight = getStatusBarHeight(context);
                    notchHeight = notchHeight > 0 ? notchHeight : SAMSUNG_NOTCH;
                }
            } catch (Exception e) {
                Log.e(LogTag, "Can not update hasDisplayCutout. " + e.toString());
            }
        }
        return ret;
    }

    /**
     * On API 28 and above it starts from the cutout's safe top inset, which needs an Activity
     * whose window is attached; otherwise the insets are null and it starts at 0. It then takes
     * the larger of that and the system status_bar_height dimension. Example: inset 80 and
     * dimension 63 give 80; no cutout and dimension 63 give 63. It returns 0 only when both are
     * missing, which triggers the callers' fallbacks.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    statusBarHeight = displayCutout.getSafeInsetTop();
                    // This logs the notchHeight field, not the inset value just read.
                    Log.d(LogTag, "displayCutout notchHeight : " + notchHeight);
                }
            }
        }
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int systemStatusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            if (statusBarHeight < systemStatusBarHeight) {
                statusBarHeight = systemStatusBarHeight;
            }
        }
        Log.d(LogTag, "statusBarHeight : " + statusBarHeight);
        return statusBarHeight;
    }

    /**
     * Throws ClassCastException if a non-null context is not an Activity.
     */
    private static boolean isOtherBrandHasNotch(Context context) {
        if (context == null || ((Activity) context).getWindow() == null) {
            return false;
        }

        // getRootWindowInsets needs API 23 and DisplayCutout needs API 28, and insets are null
        // before the view is attached; each of these cases reports no notch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        WindowInsets windowInsets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return false;
        }

        List<Rect> rects = displayCutout.getBoundingRects();

        boolean ret = false;
        if (rects != null && rects.size() > 0) {
            ret = true;
            // Here the height is the safe top inset alone, without the status-bar maximum used by
            // the other probes.
            notchHeight = displayCutout.getSafeInsetTop();
        }

        return ret;
    }


    public enum AndroidPhoneType {
        NONE,
        HuaWei,
        XiaoMi,
        OPPO,
        VIVO
    }

    /**
     * Matches keywords anywhere in the uppercased model string, in the order below, so the first
     * keyword found wins and a string containing none gives NONE.
     */
    private static AndroidPhoneType GetAndroidPhoneType(String phoneModel) {
        AndroidPhoneType phoneType = AndroidPhoneType.NONE;

        String phoneUpperModel = phoneModel.toUpperCase();
        Log.i(LogTag, "phoneUpperModel:" + phoneUpperModel);
        if (phoneUpperModel.contains("HUAWEI")) {
            phoneType = AndroidPhoneType.HuaWei;
        } else if (phoneUpperModel.contains("XIAOMI")) {
            phoneType = AndroidPhoneType.XiaoMi;
        } else if (phoneUpperModel.contains("OPPO")) {
            phoneType = AndroidPhoneType.OPPO;
        } else if (phoneUpperModel.contains("VIVO")) {
            phoneType = AndroidPhoneType.VIVO;
        }
        Log.i(LogTag, "type:" + phoneType);
        return phoneType;
    }

    private static String GetModel() {
        String phoneModel = Build.MODEL;
        Log.i(LogTag, phoneModel);
        return phoneModel;
    }

    private static String GetManufacturer() {
        String phoneManufacturer = Build.MANUFACTURER;
        Log.i(LogTag, phoneManufacturer);
        return phoneManufacturer;
    }

}

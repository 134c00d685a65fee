/*
 * Finds the running game engine's main Activity by reflection, then uses its application context
 * to start a crash-report SDK whose classes are also reached only by reflection. setGameType
 * chooses which engine probe findActivity runs. With no type set, findActivity tries each probe in
 * turn, and does so only once. The Activity and the Context are kept in static weak references, so
 * they are reused across calls but this class never keeps them alive. initCrashReport checks its
 * inputs on the calling thread, then runs the SDK's initCrashReport on the Activity's UI thread,
 * or on a new thread when no Activity is found.
 */
package com.dravovik.crashsight.proguard;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 统一的Android游戏上报SDK的Agent类.
 */
public class CrashSightAgent {

    private static final String TAG = "[CrashSight-GameAgent]";

    /**
     * Holds the application context, not the Activity. initCrashReport sets it, and rebuilds it
     * when it is null or the garbage collector has cleared it.
     */
    private static WeakReference<Context> contextRef;
    /**
     * Cache for findActivity. A cleared reference makes the next call probe again.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Package prefix for the reflected SDK classes. The SDK class names are built by appending to
     * it.
     */
    private static String basePackage = "com.dravovik.crashsight";
    /**
     * Set on the first probe chain that runs with no type set, so that chain runs only once. After
     * that, an unset type with no cached Activity yields null.
     */
    private static boolean triedFallback;
    /**
     * Stays 0 until setGameType is called, and 0 selects the default branch in findActivity. Other
     * values match the GameType constants.
     */
    private static int gameType;

    /**
     * 获取Unity3D主Activity
     *
     * @return Unity3D主Activity
     */
    private static Activity findUnityActivity() {
        try {
            // The null receiver reads a static field. Reflect returns null instead of throwing
            // when the class or field is absent.
            Object playerInstance = Reflect.getField("com.unity3d.player.UnityPlayer",
                    "currentActivity", null);
            if (playerInstance != null && playerInstance instanceof Activity) {
                return (Activity) playerInstance;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get activity of Unity.");
        }
        return null;
    }

    /**
     * 获取Cocos主Activity
     *
     * @return Cocos主Activity
     */
    private static Activity findCocosActivity() {
        try {
            // getContext takes no arguments, so null params and an empty type list look up and
            // invoke the no-argument overload.
            Object mainActivity = Reflect.invokeStaticMethod(
                    "org.cocos2dx.lib.Cocos2dxActivity",
                    "getContext", null);
            if (mainActivity != null && mainActivity instanceof Activity) {
                return (Activity) mainActivity;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get activity of Cocos.");
        }
        return null;
    }

    /**
     * 获取UE 4主Activity
     *
     * @return UE 4主Activity
     */
    private static Activity findUe4Activity() {
        try {
            // Same no-argument static lookup as the Cocos probe, against the ue4 GameActivity
            // class.
            Object appInstance = Reflect.invokeStaticMethod(
                    "com.epicgames.ue4.GameActivity",
                    "Get", null);
            if (appInstance != null && appInstance instanceof Activity) {
                return (Activity) appInstance;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get activity of Unreal.");
        }
        return null;
    }

    /**
     * 获取Unreal主Activity
     *
     * @return Unreal主Activity
     */
    private static Activity findUnrealActivity() {
        try {
            Object appInstance = Reflect.invokeStaticMethod(
                    "com.epicgames.unreal.GameActivity",
                    "Get", null);
            if (appInstance != null && appInstance instanceof Activity) {
                return (Activity) appInstance;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get activity of Unreal.");
        }
        return null;
    }

    /**
     * 依据游戏引擎类型，获取相应的主Activity
     *
     * @return 主Activity
     */
    private static Activity findActivity() {
        // Probes only when there is no cached Activity or the cached one has been collected;
        // otherwise the cached Activity is returned below.
        if (activityRef == null || activityRef.get() == null) {
            Activity acty = null;
            switch (gameType) {
                case GameType.COCOS :
                    acty = findCocosActivity();
                    break;
                case GameType.UNITY3D :
                    acty = findUnityActivity();
                    break;
                case GameType.UNREAL :
                    Log.w(TAG, "trying :com.epicgames.ue4.GameActivity");
                    acty = findUe4Activity();
                    break;
                case GameType.UNREAL4 :
                    Log.w(TAG, "trying :com.epicgames.unreal.GameActivity");
                    acty = findUnrealActivity();
                    break;
                default:
                    Log.w(TAG, "Game type has not been set.");
                    // Tries the probes in the order ue4, unreal, Unity, Cocos and stops at the
                    // first non-null result. The flag is set before probing, so a chain that finds
                    // nothing is not repeated.
                    if (!triedFallback) {
                        triedFallback = true;
                        Log.w(TAG, "Trying :com.epicgames.ue4.GameActivity");
                        acty = findUe4Activity();
                        if (acty == null) {
                            Log.w(TAG, "Trying :com.epicgames.unreal.GameActivity");
                            acty = findUnrealActivity();
                        }
                        if (acty == null) {
                            Log.w(TAG, "Trying :com.unity3d.player.UnityPlayer");
                            acty = findUnityActivity();
                        }
                        if (acty == null) {
                            Log.w(TAG, "Trying :org.cocos2dx.lib.Cocos2dxActivity");
                            acty = findCocosActivity();
                        }
                    }
                    break;
            }
            // A null result leaves any old, cleared reference in place, so the get below returns
            // null.
            if (acty != null) {
                activityRef = new WeakReference(acty);
            }
        }
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * 设置游戏引擎的类型，可以为Cocos，Unity3D, Unreal中3种类型.
     *
     * @param type 游戏引擎的类型
     */
    public static void setGameType(int type) {
        // Takes effect on the next findActivity call that has to probe. An Activity that is
        // already cached is not replaced.
        gameType = type;
    }

    /**
     * 初始化异常上报SDK，有Activity时在UI线程中执行，否则在新线程中执行.
     *
     * @param appId       应用的唯一标识
     * @param isDebugMode 是否开启Debug调试
     * @param strategy    自定义的初始化策略，可为null
     * @return 是否已开始初始化
     */
    public static boolean initCrashReport(final String appId,
                                          final boolean isDebugMode, final Object strategy) {
        // The Context comes from whichever engine Activity findActivity finds. If there is no
        // Activity and no cached context, the null check below ends the call.
        if (contextRef == null || contextRef.get() == null) {
            Activity activity = findActivity();
            if (activity != null) {
                contextRef = new WeakReference(activity.getApplicationContext());
            }
        }
        Context context = contextRef != null ? contextRef.get() : null;

        if (context == null) {
            Log.w(TAG, "initCrashReport: Context is null. crashSight initialize terminated.");
            return false;
        }
        // Rejects a null or zero-length appId before any work is scheduled.
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "initCrashReport: Please input appId when initCrashReport.");
            return false;
        }

        // Runs later, on the UI thread or a new thread. Reflection failures inside it are printed
        // and swallowed, so they never reach the caller of initCrashReport.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A null basePackage falls back to the default, giving names such as
                // com.dravovik.crashsight.crashreport.CrashReport.
                if (basePackage == null) {
                    basePackage = "com.dravovik.crashsight";
                }
                String packPrefix = basePackage + ".";
                boolean called = false;
                if (strategy != null) {
                    Class<?> userStrategyClass = null;
                    try {
                        // With the default prefix this loads
                        // com.dravovik.crashsight.crashreport.CrashReport$UserStrategy, the nested
                        // class whose type selects the four-argument overload.
                        userStrategyClass = Class.forName(packPrefix
                                + "crashreport.CrashReport$UserStrategy");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (userStrategyClass != null) {
                        // isDebugMode is boxed into the Object array, and Method.invoke unboxes it
                        // to match boolean.class. strategy must be an instance of
                        // userStrategyClass, or the invocation fails inside Reflect.
                        Reflect.invokeStaticMethod(packPrefix + "crashreport.CrashReport",
                                "initCrashReport",
                                new Object[] {context,
                                        appId, isDebugMode, strategy},
                                Context.class, String.class, boolean.class, userStrategyClass);
                        // Set as soon as the strategy class loads, whatever the outcome of the
                        // reflective call, so the three-argument call below is then skipped.
                        called = true;
                    }
                }
                // Reached when strategy is null or its class cannot be loaded. In that case the
                // strategy is not passed on.
                if (!called) {
                    Reflect.invokeStaticMethod(packPrefix + "crashreport.CrashReport",
                            "initCrashReport",
                            new Object[] {context, appId, isDebugMode},
                            Context.class, String.class, boolean.class);
                }
            }
        };
        // Picks the thread: the engine Activity's UI thread when one is found, otherwise a new
        // background thread.
        Activity activity = findActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            new Thread(r).start();
        }
        // True means initialization was scheduled, not that the SDK call succeeded.
        return true;
    }

    /**
     * Values accepted by setGameType. 0, which is the field's default, and any other number fall
     * to the default probe chain.
     */
    static final class GameType {

        static final int COCOS = 1;
        static final int UNITY3D = 2;
        static final int UNREAL = 3;
        static final int UNREAL4 = 4;
    }

    /**
     * Reflection helpers that print the exceptions they catch and return null instead of throwing
     * them.
     */
    static final class Reflect {

        private static Object getField(String className, String fieldName, Object receiver) {
            try {
                // getDeclaredField finds only fields declared on this exact class, not inherited
                // ones. setAccessible allows non-public fields to be read.
                Class<?> classID = Class.forName(className);
                Field field = classID.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(receiver);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }

        private static Object invokeStaticMethod(String className, String methodName,
                                                 Object[] params, Class<?>... types) {
            try {
                Class<?> classID = Class.forName(className);
                // types must match the declared parameter list exactly, with primitives given as
                // boolean.class and so on. Invoking with a null target works only for a static
                // method.
                Method methodID = classID.getDeclaredMethod(methodName, types);
                methodID.setAccessible(true);
                return methodID.invoke(null, params);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}

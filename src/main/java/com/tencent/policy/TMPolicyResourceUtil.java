/*
 * Looks up app resources by name rather than through generated R constants. Each getter asks
 * Resources.getIdentifier for a name of one resource type in the app's own package, and returns 0
 * when the name is unknown or the context is null. The styleable helpers read fields of the
 * package's R$styleable class by reflection, because styleable is not a type that getIdentifier
 * resolves.
 */
package com.tencent.policy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class TMPolicyResourceUtil {
    public static int getLayoutId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "layout",
                context.getPackageName());
    }

    public static int getStringId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "string",
                context.getPackageName());
    }

    public static int getDrawableId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "drawable",
                context.getPackageName());

    }

    public static int getStyleId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "style",
                context.getPackageName());

    }

    public static int getId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "id",
                context.getPackageName());

    }

    public static int getArrayId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "array",
                context.getPackageName());

    }

    /**
     * Returns null rather than throwing when the name is unknown or the context is null; it uses
     * the theme-less Resources.getDrawable(int).
     */
    public static Drawable getDrawable(Context context, String id) {
        if (context != null) {
            Resources resources = context.getResources();
            int drawableId = getDrawableId(context, id);
            if (drawableId != 0) {
                return resources.getDrawable(drawableId);
            }
        }
        return null;
    }

    public static int getColorId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "color",
                context.getPackageName());
    }

    public static int getDimenId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "dimen",
                context.getPackageName());
    }

    public static int getAnimId(Context context, String id) {
        return context == null ? 0 : context.getResources().getIdentifier(id, "anim",
                context.getPackageName());
    }

    /**
     * The class name is built from getPackageName, so the lookup finds only an R class that lives
     * in that package. Any failure, such as a missing field or a field of another type, is logged
     * and yields null.
     */
    public static int[] getStyleableIntArray(Context context, String id) {
        if (context == null) {
            return null;
        }
        try {
            return (int[]) Class.forName(context.getPackageName() + ".R$styleable").getDeclaredField(id).get(null);
        } catch (Throwable e) {
            Log.d("TMPolicyActivity", e.getMessage());
            return null;
        }
    }

    /**
     * Reads an int index field of R$styleable, unboxed from the Integer that Field.get returns.
     * Failures give 0, which is also a valid index, so callers cannot tell a failure from index 0.
     */
    public static int getStyleableIntArrayIndex(Context context, String id) {
        if (context == null) {
            return 0;
        }
        try {
            return (Integer) Class.forName(context.getPackageName() + ".R$styleable").getDeclaredField(id).get(null);
        } catch (Throwable e) {
            Log.d("TMPolicyActivity", e.getMessage());
            return 0;
        }
    }
}

/*
 * Static helpers over theme attributes. resolveThemeAttr gives a resource id. The colour readers
 * go through readColor, which reads one attribute from a context's theme and always recycles the
 * TypedArray. Wrapping a context with getThemedContext first lets the colour readers use a style,
 * such as the toolbar's, instead of the activity theme.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads values from the current theme and from a style such as the toolbar's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when it is not set. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed because of the true flag. A value given directly, rather than as
        // a resource, has no resource id and gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of a themed context: the toolbar's foreground. */
    public static int getThemeColor(Context themed) {
        // When the themed context sets no primary text colour, the fixed fallback here is used.
        return readColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The secondary (dimmer) text colour of a themed context, or fallback when it has none. */
    public static int getDimmedColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            a.recycle();
        }
    }

    /** The colour a theme attribute holds, or 0 when it is not set. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }
}

/*
 * Reads two values from the app's ApplicationInfo: the theme resource id declared for the whole
 * application, and the app's label loaded through the package manager and turned into a String.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;

/** The app's own theme, and the name that share texts fall back to. */
public final class AppColors {
    private AppColors() {
    }

    /** The theme the app declares in its manifest. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The name to share when nothing is playing: the label of the app that owns the theme. */
    public static String getColorName(Context context, int themeId) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

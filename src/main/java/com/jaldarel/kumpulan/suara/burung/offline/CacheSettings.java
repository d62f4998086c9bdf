/*
 * Holds the two cache flags in package-private statics that start as true and are read through
 * static getters, and checks the external storage state. The flags live only in memory, so every
 * process start begins with both on unless code in the package changes them.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.Environment;

/** The audio cache's settings: whether storage is there, and the two flags the screens read. */
public class CacheSettings {
    /** Downloaded files are kept; when off, a screen unmarks every downloaded entry as it reconciles its cache. */
    static boolean cacheEnabled = true;
    /** Queued downloads are started again when a screen reconciles its cache. */
    static boolean autoDownloadEnabled = true;

    /** The cache lives on external storage, so it can only be used while that is mounted. */
    public static boolean isStorageAvailable() {
        // Any state other than MEDIA_MOUNTED counts as unavailable, read-only mounts included.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}

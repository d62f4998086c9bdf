/*
 * The states a playlist manager reports for each step. Loading ends as FRESH, STALE, NOT_FOUND, an
 * error or a cancel. Expanding ends as done, an error or a cancel, and saving ends as done or an
 * error.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** Where a playlist manager is with a screen's playlist file: loading, expanding or saving it. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

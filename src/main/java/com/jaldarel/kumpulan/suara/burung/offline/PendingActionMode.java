/*
 * Integer codes for when an interstitial runs the action queued behind it. The class only holds
 * these codes and can't be instantiated.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

/** When an interstitial runs the action that waits behind it. */
final class PendingActionMode {
    /** When the ad is closed. */
    static final int ON_CLOSE = 0;
    /** When the ad is closed or fails. */
    static final int ON_CLOSE_OR_FAIL = 1;
    /** Before the ad is shown. */
    static final int BEFORE_AD = 2;
    /** As soon as the ad is shown. */
    static final int AFTER_SHOW = 3;

    private PendingActionMode() {
    }
}

/*
 * Records on the monotonic elapsedRealtime clock when the last interstitial finished; lastAdDoneAt
 * stays 0 until onAdDone first runs.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.SystemClock;

/** Remembers when the last interstitial was done with. */
final class AdTracker {
    static long lastAdDoneAt;

    private AdTracker() {
    }

    static void onAdDone() {
        lastAdDoneAt = SystemClock.elapsedRealtime();
    }
}

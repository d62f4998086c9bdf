/*
 * Keeps only an initialized flag; requestBanner and resume do nothing.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network's SDK, which is not rebuilt here. It never has an ad: banners stay
 * empty and an interstitial has nothing to show.
 */
public final class AdNetwork {
    private static boolean initialized;

    private AdNetwork() {
    }

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Asks for a banner in the container; there is no ad, so the container stays empty. */
    public static void requestBanner(Activity activity, ViewGroup container) {
    }

    /** Refreshes the banners; there are none. */
    public static void resume() {
    }
}

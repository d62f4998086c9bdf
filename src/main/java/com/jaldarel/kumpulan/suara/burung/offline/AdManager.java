package com.jaldarel.kumpulan.suara.burung.offline;

/** The app's wrapper around the ad network. */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
        AdNetwork.initialize();
    }
}

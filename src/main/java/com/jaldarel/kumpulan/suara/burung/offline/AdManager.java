package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/** The app's wrapper around the ad network. */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
        AdNetwork.initialize();
    }

    /** Asks for a banner in a screen's ad container. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            AdNetwork.requestBanner(activity, container);
        }
    }

    /** Lets the ad network refresh its banners when a screen comes back. */
    public static void resume() {
        AdNetwork.resume();
    }
}

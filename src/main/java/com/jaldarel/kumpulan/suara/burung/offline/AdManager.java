/*
 * Wraps the ad network behind static calls: initialize starts it, loadAd asks for a banner in a
 * screen's container, and resume passes on a screen's return. getInterstitial builds one shared
 * interstitial on its first call and returns that same object on every later call.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/** The app's wrapper around the ad network. */
public final class AdManager {
    private static InterstitialHelperBase interstitial;

    private AdManager() {
    }

    public static void initialize() {
        AdNetwork.initialize();
    }

    /** The interstitial shown between dashboard entries, created on first use. */
    static InterstitialHelperBase getInterstitial(Context context) {
        if (interstitial == null) {
            // Set before registerReceiver and the constructor run, and the application context is
            // used so the static field does not keep the calling activity alive.
            InterstitialHelperBase.appContext = context.getApplicationContext();
            InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
            interstitial = new AdNetworkInterstitial(PendingActionMode.ON_CLOSE_OR_FAIL);
        }
        return interstitial;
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

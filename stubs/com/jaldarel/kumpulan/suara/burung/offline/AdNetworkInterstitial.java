/*
 * Never ready, available or shown; getState returns the pendingActionMode given to the
 * constructor.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt here. It never has an ad to
 * show, so the action behind it runs by the pending-action rules of InterstitialHelperBase.
 */
public class AdNetworkInterstitial extends InterstitialHelperBase {
    private final int pendingActionMode;

    public AdNetworkInterstitial(int pendingActionMode) {
        this.pendingActionMode = pendingActionMode;
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return pendingActionMode;
    }
}

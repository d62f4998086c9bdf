/*
 * Turns a dashboard choice, given as a fully qualified class name, into navigation. openEntry
 * waits for the interstitial's show callback, then open resolves the name by reflection. A class
 * that is an Activity subclass is started; any other class that is found goes to Market143874's
 * runIntent instead.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/** Base of the dashboard: opens the entry that the user chose, a screen or the store link. */
public abstract class DashboardActivity extends AndromoActivity {

    /** Opens the entry named by its class once the interstitial lets it through. */
    protected void openEntry(final String className) {
        AdManager.getInterstitial(this).show(this, new Runnable() {
            @Override
            public void run() {
                open(className);
            }
        });
    }

    /** Opens an activity of the app, or the store link. */
    private void open(String className) {
        Class<?> entry;
        try {
            // A name with no matching class shows a short toast and opens nothing.
            entry = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Toast.makeText(this, R.string.entry_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Activity.class.isAssignableFrom(entry)) {
            startActivity(new Intent(this, entry));
        } else {
            new Market143874().runIntent(this);
        }
    }
}

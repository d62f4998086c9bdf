/*
 * Application entry point, which sets up the process before any activity runs. During base-context
 * attachment it installs multidex. In onCreate it disables leak watching, caches the app's
 * resources and context in static fields, and then initializes the app's core singletons and ads
 * in a fixed order.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    /**
     * Static, so any class can read it once onCreate has run; it stays null before then.
     */
    private static Resources resources;

    private static Context appContext;

    private RefWatcher watcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load before startup code uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the disabled watcher, so no reference tracking runs.
        watcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();
        // Reading the instances forces the singletons to initialize at startup.
        AppCore core1 = AppCore.Holder.INSTANCE;
        AppCore core2 = AppCore.Holder.INSTANCE;
        AppCore core3 = AppCore.Holder.INSTANCE;
        AppCore core4 = AppCore.Holder.INSTANCE;
        // Ads are initialized after the AppCore instance has been read and before AppSupport is
        // read.
        AdManager.initialize();
        AppSupport support1 = AppSupport.Holder.INSTANCE;
        AppSupport support2 = AppSupport.Holder.INSTANCE;
    }

}

package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's Application base class, which no package registry
 * serves. It registers for no notifications; AndromoApplication only needs an Application to extend.
 */
public class AirBopApplication extends Application {
}

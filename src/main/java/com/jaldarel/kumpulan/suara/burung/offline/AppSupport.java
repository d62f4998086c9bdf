package com.jaldarel.kumpulan.suara.burung.offline;

/** The app-wide support singleton; AndromoApplication reads it at start-up to create it early. */
public final class AppSupport {
    private AppSupport() {
    }

    /**
     * Holder-idiom singleton: INSTANCE is built once, when Holder's class is first initialized by
     * the JVM.
     */
    static class Holder {
        static final AppSupport INSTANCE = new AppSupport();
    }
}

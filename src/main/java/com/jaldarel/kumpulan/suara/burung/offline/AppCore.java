package com.jaldarel.kumpulan.suara.burung.offline;

/** The app-wide core singleton; AndromoApplication reads it at start-up to create it early. */
public final class AppCore {
    private AppCore() {
    }

    /**
     * Lazy singleton: the JVM runs Holder's class initialization once, on first access, and that
     * creates INSTANCE.
     */
    static class Holder {
        static final AppCore INSTANCE = new AppCore();
    }
}
